package app.cloud.sync;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Streams one sync response into PhotoRecords. Only records that end up with both a file name and
 * a download URL are returned.
 */
public class RecordsParser {
    private PhotoRecord currentRecord;
    private String json = "";
    private List<PhotoRecord> records = new ArrayList<PhotoRecord>();

    /**
     * Inside fields, filenameEnc must come before resOriginalRes, because readResource drops the
     * URL and size while the record has no file name yet.
     */
    private void readFields(JsonReader jsonReader) throws IOException {
        String nextName;
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            nextName = jsonReader.nextName();
            if ("filenameEnc".equals(nextName)) {
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    if ("value".equals(jsonReader.nextName())) {
                        if (currentRecord!=null) {
                            String fileName = jsonReader.nextString();
                            if (fileName != null) {
                                currentRecord.setFileName(fileName);
                            }
                        }
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
            } else if ("resOriginalRes".equals(nextName)) {
                readResource(jsonReader);
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
    }

    private void readResource(JsonReader jsonReader) throws IOException {
        String nextName;
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            if ("value".equals(jsonReader.nextName())) {
                jsonReader.beginObject();
                while (jsonReader.hasNext()) {
                    nextName = jsonReader.nextName();
                    if ("downloadURL".equals(nextName)) {
                        String downloadURL = jsonReader.nextString();
                        // This check is why field order in the JSON matters.
                        if (currentRecord != null && currentRecord.getFileName() != null) {
                            if (downloadURL != null) {
                                currentRecord.setUrl(downloadURL);
                            }
                        }
                    } else if (nextName.equals("size")) {
                        long fileSize = jsonReader.nextLong();
                        if (currentRecord != null && currentRecord.getFileName() != null) {
                            currentRecord.setFileSize(fileSize);
                        }
                    } else {
                        jsonReader.skipValue();
                    }
                }
                jsonReader.endObject();
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
    }

    private void readRecord(JsonReader jsonReader) throws IOException {
        String name;
        jsonReader.beginObject();
        currentRecord = new PhotoRecord();
        while (jsonReader.hasNext()) {
            name = jsonReader.nextName();
            if ("fields".equals(name)) {
                readFields(jsonReader);
            } else if ("created".equals(name)) {
                long createdTime = readTimestamp(jsonReader);
                // Timestamps are applied only after fields has made the record valid, so a created
                // or modified block that comes before fields is lost. A Long.MIN_VALUE result
                // means the block had no timestamp key.
                if (currentRecord != null && currentRecord.isValid() && createdTime > Long.MIN_VALUE) {
                    currentRecord.setCreatedTime(createdTime);
                }
            } else if ("modified".equals(name)) {
                long modifyTime = readTimestamp(jsonReader);
                if (currentRecord != null && currentRecord.isValid() && modifyTime > Long.MIN_VALUE) {
                    currentRecord.setModifyTime(modifyTime);
                }
            } else {
                jsonReader.skipValue();
            }
        }
        // Only records with both a file name and a download URL are kept
        if (currentRecord != null && currentRecord.isValid()) {
            records.add(currentRecord);
        }
        // Reset after each record so a record already in the list is never written to again.
        currentRecord = null;
        jsonReader.endObject();
    }

    private void readRecordArray(JsonReader jsonReader) throws IOException {
        jsonReader.beginArray();
        while (jsonReader.hasNext()) {
            readRecord(jsonReader);
        }
        jsonReader.endArray();
    }

    /**
     * Returns Long.MIN_VALUE when the object has no timestamp key, and callers treat that as
     * absent. Other keys are skipped.
     */
    private long readTimestamp(JsonReader jsonReader) throws IOException {
        long timestamp = Long.MIN_VALUE;
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            if ("timestamp".equals(jsonReader.nextName())) {
                timestamp = jsonReader.nextLong();
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        return timestamp;
    }

    /**
     * Each call appends to the same list, so without setJson in between the records repeat. With
     * null or empty JSON nothing is parsed and the list is returned as it is. If an IOException is
     * thrown, records read before it stay in the list.
     */
    public List<PhotoRecord> parse() throws IOException {
        if (json != null && !json.isEmpty()) {
            JsonReader jsonReader = new JsonReader(new StringReader(json));
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                if ("records".equals(jsonReader.nextName())) {
                    readRecordArray(jsonReader);
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
            jsonReader.close();
        }
        return records;
    }

    /**
     * This also empties any list returned by an earlier parse, since parse always hands out this
     * same list.
     */
    public void setJson(String json) {
        this.json = json;
        records.clear();
    }
}
