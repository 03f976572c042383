package app.calllog;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import backup.action.FileHelper;

import com.quadato.datamigration.data.exception.CallLogException;
import com.quadato.datamigration.util.DeviceIdUtils;
import com.quadato.datamigration.util.FileUtils2;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CallLogImporter {
    private int totalCount = -1;
    private ArrayList<String> uuids = new ArrayList<String>();
    private HashMap<String, Long> contactIds = new HashMap<String, Long>();
    private ArrayList<String> dates = new ArrayList<String>();
    private ArrayList<String> numbers = new ArrayList<String>();
    /**
     * "date|number" of each existing row, so a duplicate must match both on the same row.
     */
    private Set<String> dateNumbers = new HashSet<String>();
    private Context context;
    private BufferedReader reader;
    private ContentResolver resolver;
    private ArrayList<ContentProviderOperation> operations;
    private Set<String> columnNames = new HashSet<String>();

    private String filePath;
    private FileHelper fileHelper;
    private CallLogEntry entry;

    public CallLogImporter(Context context, String filePath, FileHelper fileHelper) throws IOException {
        this.context = context;
        resolver = context.getContentResolver();
        operations = new ArrayList<ContentProviderOperation>();
        if (filePath == null) {
            MzLog.debug("filePath must not be null.");
            return;
        }
        this.filePath = filePath;
        this.fileHelper = fileHelper;
        this.reader = fileHelper.openReader(new File(filePath));

        if (SystemUtils.isFlymeOs()) {
            loadColumnNames();
        }
    }

    private boolean insertEntry(CallLogEntry entry) {
        if (entry == null) return false;

        ContentValues cv = new ContentValues();
        cv.put(CallLog.Calls.NUMBER, entry.getNumber());
        cv.put(CallLog.Calls.NUMBER_PRESENTATION, entry.getPresentation());
        cv.put(CallLog.Calls.DATE, entry.getDate());
        cv.put(CallLog.Calls.DURATION, entry.getDuration());
        cv.put(CallLog.Calls.TYPE, entry.getType());
        cv.put(CallLog.Calls.NEW, entry.isNew());
        if (!TextUtils.isEmpty(entry.getName()))
            cv.put(CallLog.Calls.CACHED_NAME, entry.getName());
        cv.put(CallLog.Calls.COUNTRY_ISO, entry.getCountryIso());
        cv.put(CallLog.Calls.IS_READ, entry.getIsRead());
        if (!TextUtils.isEmpty(entry.getGeocodedLocation()))
            cv.put(CallLog.Calls.GEOCODED_LOCATION, entry.getGeocodedLocation());
        cv.put("normalized_number", entry.getNormalizedNumber());
        cv.put("formatted_number", entry.getFormattedNumber());
        if (SystemUtils.isFlymeOs()) {
            if (entry.getRejectType() != 0)
                cv.put("rejecttype", entry.getRejectType());
            if (entry.getCallType() != 0)
                cv.put("calltype", entry.getCallType());
            if (!TextUtils.isEmpty(entry.getExtType()))
                cv.put("ext_type", entry.getExtType());
            if (entry.getDataUsage() != 0)
                cv.put("data_usage", entry.getDataUsage());
            if (entry.getNetType() != 0)
                cv.put("net_type",entry.getNetType());
            if(entry.getSpeedDialDelete() != 0)
                cv.put("speed_dial_delete", entry.getSpeedDialDelete());
            if(!TextUtils.isEmpty(entry.getUuid()))
                cv.put("uuid", entry.getUuid());
            if (!TextUtils.isEmpty(entry.getRecordUuid()))
                cv.put("record_uuid", entry.getRecordUuid());

            if (!TextUtils.isEmpty(entry.getImsi()))
                cv.put("imsi", entry.getImsi());

            if(entry.getSimId() != -1 && DeviceIdUtils.isFlymeDevice(context))
                cv.put("simid", entry.getSimId());

            for(CallLogEntry.ExtendedField f : entry.getExtendedFields()) {
                switch (f.getType()) {
                case 0:
                    continue;
                case 1:
                    cv.put(f.getName(), Long.parseLong(f.getValue()));
                    break;
                case 2:
                    cv.put(f.getName(), Float.parseFloat(f.getValue()));
                    break;
                case 3:
                    cv.put(f.getName(), f.getValue());
                    break;
                case 4:
                    cv.put(f.getName(), f.getValue().getBytes());
                    break;
                }

            }
        }

        try {
            return commit(cv);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private long lookupContactId(String callNumber) {
        long id = 0;
        if (TextUtils.isEmpty(callNumber)) return id;
        // lookup a given phone number to know which contact it belongs to.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(callNumber));
        Cursor cursor = resolver.query(lookupUri, new String[] {ContactsContract.PhoneLookup._ID}, null, null, null);
        if (cursor == null) return id;
        try {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return id;
    }

    private void loadColumnNames() {
        Cursor cursor = null;
        try {
            cursor = resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            if (cursor != null) {
                Collections.addAll(columnNames, cursor.getColumnNames());
            }
        } catch (Exception e) {
            MzLog.error("get calllog ColumnNames failed!", e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean isDuplicate(String uuid, String date, String number) {
        // No early return when no UUID is cached: rows without a UUID are still matched, by date
        // and number of one same row rather than by two independent lists.
        if (TextUtils.isEmpty(uuid) || "null".equalsIgnoreCase(uuid)) {
            if (dateNumbers.contains(date + "|" + number)) {
                MzLog.debug("isDuplicateCallLog");
                return true;
            }
        } else {
            if(uuids.contains(uuid)) {
                return true;
            }
        }
        return false;
    }

    private boolean isDuplicateByDate(String number,String date) {
        // The number used to be compared with a result nobody read, so any existing call at the
        // same time hid this one; now date and number must match on the same row.
        if (dateNumbers.contains(date + "|" + number)) {
            MzLog.debug("isDuplicateCallLog");
            return true;
        }
        return false;
    }

    private void quickGetCount() throws CallLogException {
        if (filePath == null) {
            throw new CallLogException("cannot quick get count : mFilePath == null");
        }
        BufferedReader r = null;
        try {
            r = fileHelper.openReader(new File(filePath));
            totalCount = 0;
            boolean isFoundStart = false;
            while (true) {
                String currentString = r.readLine();
                if (currentString == null) {
                    break;
                }
                currentString = currentString.toUpperCase().trim();
                if ("BEGIN:CALLLOG".equals(currentString)) {
                    MzLog.debug("quickGetCount start  "+currentString);
                    isFoundStart = true;
                } else if ("END:CALLLOG".equals(currentString)) {
                    MzLog.debug("quickGetCount end  "+currentString);
                    MzLog.debug("found="+isFoundStart);
                    if (isFoundStart) {
                        totalCount++;
                        isFoundStart = false;
                    }

                }
            }
        } catch (IOException e) {
            totalCount = -1;
            MzLog.error("throw exception : ", e);
        } finally {
            fileHelper.closeQuietly(r);
        }
    }

    private boolean expectLine(String expected) throws IOException, CallLogException {
        String currentString = fileHelper.readNonBlankLine(reader);

        MzLog.debug("readCallLog rawString : "+currentString);
        if (currentString == null) {
            return false;
        }
        if (expected.equalsIgnoreCase(currentString)) {
            return true;
        }

        return false;
    }

    private boolean commit(ContentValues item) {
        MzLog.debugSimple(">>>>>>>commit to db calllog ContentValues is " + item);
        if(SystemUtils.isFlymeOs()) {
            if ((isDuplicate(item.getAsString("uuid"), item.getAsString(CallLog.Calls.DATE), item.getAsString(CallLog.Calls.NUMBER)) || !FileUtils2.isInRange(Integer.parseInt(item.get(CallLog.Calls.TYPE).toString()), 1, 6))) {
                return false;
            }
        } else {
            if (isDuplicateByDate(item.getAsString(CallLog.Calls.NUMBER),item.getAsString(CallLog.Calls.DATE))) {
                return false;
            }
        }

        if (SystemUtils.isFlymeOs()) {
            String number = item.getAsString(CallLog.Calls.NUMBER);
            long contactId = 0;
            if (contactIds.get(number) != null) {
                contactId = contactIds.get(number).longValue();
            } else {
                contactId = lookupContactId(number);
                contactIds.put(number, contactId);
            }
            item.put("contactsid",contactId);
        }
        dateNumbers.add(item.getAsString(CallLog.Calls.DATE) + "|" + item.getAsString(CallLog.Calls.NUMBER));
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CallLog.Calls.CONTENT_URI);
        builder.withValues(item);
        operations.add(builder.build());
        try {
            if (operations.size() % 100 == 0) {
                resolver.applyBatch(CallLog.AUTHORITY, operations);
                operations.clear();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            operations.clear();
            return false;
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            operations.clear();
            return false;
        }

        return true;
    }

    public void loadExistingLogs() {
        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{
            "uuid",CallLog.Calls.DATE,CallLog.Calls.NUMBER
        }, null, null,null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String uuid = cursor.getString(0);
                        String date = cursor.getString(1);
                        String number = cursor.getString(2);
                        dateNumbers.add(date + "|" + number);

                        if(!TextUtils.isEmpty(uuid)) {
                            uuids.add(uuid);
                        }
                        if(!TextUtils.isEmpty(date)) {
                            dates.add(date);
                        }
                        if(!TextUtils.isEmpty(number)) {
                            numbers.add(number);
                        }
                    }

                }

            } finally {
                cursor.close();
            }
        }
    }

    public void loadExistingNumbers() {
        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE}, null, null,null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {

                        String number = cursor.getString(0);
                        String date = cursor.getString(1);
                        dateNumbers.add(date + "|" + number);
                        if(!TextUtils.isEmpty(number)) {
                            numbers.add(number);
                        }
                        if(!TextUtils.isEmpty(date)) {
                            dates.add(date);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    public void finish() {
        try {
            fileHelper.closeQuietly(reader);
            MzLog.debug("mOperations size = " + operations.size());
            resolver.applyBatch(CallLog.AUTHORITY, operations);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } finally {
            contactIds.clear();
            dateNumbers.clear();
            dates.clear();
            uuids.clear();
            numbers.clear();
            operations.clear();
        }
    }

    public int getTotalCount() {

        if (totalCount == -1) {
            try {
                quickGetCount();
            } catch (CallLogException e) {
                MzLog.error("throw Exception",e);
            }
        }
        return totalCount;
    }

    public boolean parse() throws IOException, CallLogException {
        MzLog.debug("parse");

        if (!expectLine("BEGIN:CALLLOG")) {
            return false;
        }

        entry = new CallLogEntry();
        try {
            parseVersion();
            parseBody();
        } catch (CallLogException | RuntimeException e) {
            // One malformed call (a bad number field, a broken line) used to end the whole
            // restore; it is skipped up to its END:CALLLOG and the calls after it are still read.
            MzLog.error("skip a malformed call log entry", e);
            String line;
            while ((line = fileHelper.readNonBlankLine(reader)) != null) {
                if ("END:CALLLOG".equalsIgnoreCase(line.trim())) {
                    return true;
                }
            }
            return false;
        }

        if (!expectLine("END:CALLLOG")) {
            return false;
        }

        return true;
    }

    public void parseBody() throws IOException, CallLogException {
        if (!expectLine("BEGIN:LOGBODY")) {
            throw new CallLogException("parseBody: no BEGIN:LOGBODY found !");
        }

        String currentString = null;
        while (true) {
            currentString = fileHelper.readNonBlankLine(reader);
            if (null == currentString) {
                return;
            }
            MzLog.debugSimple(">>>>parsebody : "+currentString);
            String[] line = currentString.split(":",2);
            if (line.length != 2) {
                throw new CallLogException("parseBody: not a standard prop!");
            }

            String property = line[0];
            // The writer puts a missing text value down as "null"; it is restored as no value, not
            // as the text "null".
            String value = "null".equals(line[1]) ? null : line[1];

            if ("X-NUMBER".equalsIgnoreCase(property)) {
                entry.setNumber(value);
            } else if ("X-PRESENTATION".equalsIgnoreCase(property)) {
                entry.setPresentation(value);
            } else if ("X-DATE".equalsIgnoreCase(property)) {
                entry.setDate(Long.valueOf(value));
            } else if ("X-DURATION".equalsIgnoreCase(property)) {
                entry.setDuration(Integer.valueOf(value));
            } else if ("X-TYPE".equalsIgnoreCase(property)) {
                entry.setType(Integer.valueOf(value));
            } else if ("X-NEW".equalsIgnoreCase(property)) {
                entry.setIsNew(Integer.valueOf(value));
            } else if ("X-NAME".equalsIgnoreCase(property)) {
                entry.setName(value);
            } else if ("X-COUNTRYISO".equalsIgnoreCase(property)) {
                entry.setCountryIso(value);
            } else if ("X-ISREAD".equalsIgnoreCase(property)) {
                entry.setIsRead(Integer.valueOf(value));
            } else if ("X-GEOCODED_LOCATION".equalsIgnoreCase(property)) {
                entry.setGeocodedLocation(value);
            } else if ("X-NORMALIZED_NUMBER".equalsIgnoreCase(property)) {
                entry.setNormalizedNumber(value);
            } else if ("X-FORMATTED_NUMBER".equalsIgnoreCase(property)) {
                entry.setFormattedNumber(value);
            } else if("X-REJECTTYPE".equalsIgnoreCase(property)) {
                entry.setRejectType(Integer.valueOf(value));
            } else if("X-UUID".equalsIgnoreCase(property)) {
                entry.setUuid(value);
            } else if("X-CALLTYPE".equalsIgnoreCase(property)) {
                entry.setCallType(Integer.valueOf(value));
            } else if("X-EXTTYPE".equalsIgnoreCase(property)) {
                entry.setExtType(value);
            } else if("X-DATAUSAGE".equalsIgnoreCase(property)) {
                entry.setDataUsage(Integer.valueOf(value));
            } else if("X-NETTYPE".equalsIgnoreCase(property)) {
                entry.setNetType(Integer.valueOf(value));
            } else if("X-SPEEDDIALDELETE".equalsIgnoreCase(property)) {
                entry.setSpeedDialDelete(Integer.valueOf(value));
            } else if("X-RECORD_UUID".equalsIgnoreCase(property)) {
                entry.setRecordUuid(value);
            } else if("X-SIMID".equalsIgnoreCase(property)) {
                entry.setSimId(Integer.parseInt(value));
            } else if("X-IMSI".equalsIgnoreCase(property)) {
                entry.setImsi(value);
            } else if("EXTENDED_FIELDS".equals(property)) {
                CallLogEntry.ExtendedField nf = entry.new ExtendedField();
                //if name have '-' split will cause exception
                String [] nfString = value.split("-", 3);
                if(!columnNames.contains(nfString[0])) {
                    MzLog.debugTrace("can't support : "+nfString[0]);
                    continue;
                }
                nf.setName(nfString[0]);
                nf.setType(Integer.parseInt(nfString[1]));
                nf.setValue(nfString[2]);
                entry.addExtendedField(nf);
            } else if ("END:LOGBODY".equalsIgnoreCase(currentString)) {
                break;
            } else {
                MzLog.debug("pass unknow prop:"+property);
            }
        }

        MzLog.debugSimple(">>>>>begin insert one callLog TAG : " + currentString);
        if (!insertEntry(entry)) {
            MzLog.debugSimple(">>>>>has skip the calllog " + entry);
        }
    }

    public void parseVersion() throws IOException, CallLogException {
        String s = fileHelper.readNonBlankLine(reader);
        String[] splitString = s.split(":",2);
        MzLog.debug(">>>>parseVersion rawString :"+s+", version : "+splitString[1]);
    }

}
