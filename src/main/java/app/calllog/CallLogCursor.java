package app.calllog;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import com.quadato.datamigration.data.exception.CallLogException;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.DeviceIdUtils;
import com.quadato.datamigration.util.SystemUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the call log newest first and renders each row as one text record. readEntry reads columns
 * by position, so the column arrays and its indices must stay in step.
 */
public class CallLogCursor {

    private List<String> newColumns = new ArrayList<>();

    /**
     * Order is fixed: readEntry reads indexes 0 to 20 by these positions. basicColumns is its
     * first twelve entries, and fullColumns is the same list plus "simid" at index 21.
     */
    private String[] baseColumns = { "number", "presentation", "date",
            "duration", "type", "new", "name", "countryiso", "is_read",
            "geocoded_location", "normalized_number", "formatted_number",
            "rejecttype", "uuid", "calltype", "ext_type", "data_usage",
            "net_type", "speed_dial_delete", "record_uuid", "imsi" };

    private String[] basicColumns = { "number", "presentation", "date",
            "duration", "type", "new", "name", "countryiso", "is_read",
            "geocoded_location", "normalized_number", "formatted_number" };

    private String[] fullColumns = { "number", "presentation", "date",
            "duration", "type", "new", "name", "countryiso", "is_read",
            "geocoded_location", "normalized_number", "formatted_number",
            "rejecttype", "uuid", "calltype", "ext_type", "data_usage",
            "net_type", "speed_dial_delete", "record_uuid", "imsi", "simid" };

    private Context context;

    private ContentResolver resolver;

    private Cursor cursor;

    /**
     * Each field is one CRLF-terminated "KEY:value" line. A null string is written as the text
     * "null" by concatenation. X-NAME is left out for an empty name and X-SIMID for -1, so neither
     * line is always present.
     */
    private void appendEntry(StringBuilder sb, CallLogEntry entry) {
        sb.append("X-NUMBER:" + entry.getNumber());
        sb.append("\r\n");
        sb.append("X-PRESENTATION:" + entry.getPresentation());
        sb.append("\r\n");
        sb.append("X-DATE:" + entry.getDate());
        sb.append("\r\n");
        sb.append("X-DURATION:" + entry.getDuration());
        sb.append("\r\n");
        sb.append("X-TYPE:" + entry.getType());
        sb.append("\r\n");

        sb.append("X-NEW:" + entry.isNew());
        sb.append("\r\n");
        if (!TextUtils.isEmpty(entry.getName())) {
            sb.append("X-NAME:" + entry.getName());
            sb.append("\r\n");
        }
        sb.append("X-COUNTRYISO:" + entry.getCountryIso());
        sb.append("\r\n");
        sb.append("X-ISREAD:" + entry.getIsRead());
        sb.append("\r\n");
        sb.append("X-GEOCODED_LOCATION:" + entry.getGeocodedLocation());
        sb.append("\r\n");
        sb.append("X-NORMALIZED_NUMBER:" + entry.getNormalizedNumber());
        sb.append("\r\n");
        sb.append("X-FORMATTED_NUMBER:" + entry.getFormattedNumber());
        sb.append("\r\n");
        if (SystemUtils.isFlymeOs()) {
            for (CallLogEntry.ExtendedField field : entry.getExtendedFields()) {
                // Name, type and value are joined by hyphens, for example
                // "EXTENDED_FIELDS:foo-3-bar" for a string column.
                sb.append("EXTENDED_FIELDS:" + field.getName() + "-"
                        + field.getType() + "-" + field.getValue());
                sb.append("\r\n");
            }
            sb.append("X-UUID:" + entry.getUuid());
            sb.append("\r\n");
            sb.append("X-REJECTTYPE:" + entry.getRejectType());
            sb.append("\r\n");
            sb.append("X-CALLTYPE:" + entry.getCallType());
            sb.append("\r\n");
            sb.append("X-EXTTYPE:" + entry.getExtType());
            sb.append("\r\n");
            sb.append("X-DATAUSAGE:" + entry.getDataUsage());
            sb.append("\r\n");
            sb.append("X-NETTYPE:" + entry.getNetType());
            sb.append("\r\n");
            sb.append("X-SPEEDDIALDELETE:" + entry.getSpeedDialDelete());
            sb.append("\r\n");
            sb.append("X-RECORD_UUID:" + entry.getRecordUuid());
            sb.append("\r\n");

            if (entry.getSimId() != -1) {
                sb.append("X-SIMID:" + entry.getSimId());
                sb.append("\r\n");
            }
            sb.append("X-IMSI:" + entry.getImsi());
            sb.append("\r\n");
        }
    }

    /**
     * Wraps one row as BEGIN:CALLLOG, VERSION:1.0, BEGIN:LOGBODY, the fields, END:LOGBODY,
     * END:CALLLOG. Backup writes these records one after another.
     */
    private String formatEntry(CallLogEntry entry) {
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:CALLLOG");
        sb.append("\r\n");
        sb.append("VERSION:1.0");
        sb.append("\r\n");
        sb.append("BEGIN:LOGBODY");
        sb.append("\r\n");
        appendEntry(sb, entry);
        sb.append("END:LOGBODY");
        sb.append("\r\n");
        sb.append("END:CALLLOG");
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * The cursor must sit on a row. The extra fields are read only when isFlymeOs is true. Index
     * 21 exists only when isFlymeDevice chose fullColumns in the constructor, so both checks must
     * agree.
     */
    private CallLogEntry readEntry() {
        CallLogEntry entry = new CallLogEntry();
        entry.setNumber(cursor.getString(0));
        entry.setPresentation(cursor.getString(1));
        entry.setDate(cursor.getLong(2));
        entry.setDuration(cursor.getInt(3));
        entry.setType(cursor.getInt(4));
        entry.setIsNew(cursor.getInt(5));
        String name = cursor.getString(6);
        if (!TextUtils.isEmpty(name)) {
            entry.setName(name);
        }
        entry.setCountryIso(cursor.getString(7));
        entry.setIsRead(cursor.getInt(8));
        entry.setGeocodedLocation(cursor.getString(9));
        entry.setNormalizedNumber(cursor.getString(10));
        entry.setFormattedNumber(cursor.getString(11));
        if (SystemUtils.isFlymeOs()) {
            entry.setRejectType(cursor.getInt(12));
            entry.setUuid(cursor.getString(13));
            entry.setCallType(cursor.getInt(14));
            entry.setExtType(cursor.getString(15));
            entry.setDataUsage(cursor.getInt(16));
            entry.setNetType(cursor.getInt(17));
            entry.setSpeedDialDelete(cursor.getInt(18));
            entry.setRecordUuid(cursor.getString(19));
            entry.setImsi(cursor.getString(20));
            // Extra columns start right after the fixed ones, at index 21, or at 22 with simid.
            // With simid and three extra columns, the loop reads indexes 22 to 24.
            int count = baseColumns.length;

            if (DeviceIdUtils.isFlymeDevice(this.context)) {
                entry.setSimId(cursor.getInt(21));
                count = fullColumns.length;
            }

            // Columns past the fixed projection are the unknown ones found at construction.
            for (int i = count; i < cursor.getColumnCount(); i++) {
                CallLogEntry.ExtendedField field = entry.new ExtendedField();
                field.setName(cursor.getColumnName(i));
                field.setType(cursor.getType(i));
                field.setValue(cursor.getString(i));
                entry.addExtendedField(field);
            }
        }
        return entry;
    }

    /**
     * Provider columns outside this set are added to the projection as extra fields. Some names
     * here, such as "_id", are in no fixed projection, so they are neither queried nor written.
     */
    private Set<String> getKnownColumns() {
        Set<String> columnSet = new HashSet<String>();
        columnSet = new HashSet<String>();
        columnSet.add("record_uuid");
        columnSet.add("formatted_number");
        columnSet.add("group_key");
        columnSet.add("rejecttype");
        columnSet.add("photo_uri");
        columnSet.add("numbertype");
        columnSet.add("new_spam_call");
        columnSet.add("uuid");
        columnSet.add("duration");
        columnSet.add("presentation");
        columnSet.add("geocoded_location");
        columnSet.add("speed_dial_delete");
        columnSet.add("min_match");
        columnSet.add("lookup_uri");
        columnSet.add("countryiso");
        columnSet.add("photo_id");
        columnSet.add("_id");
        columnSet.add("type");
        columnSet.add("imsi");
        columnSet.add("is_read");
        columnSet.add("number");
        columnSet.add("ext_type");
        columnSet.add("iccid");
        columnSet.add("voicemail_uri");
        columnSet.add("new");
        columnSet.add("phone_account_address");
        columnSet.add("net_type");
        columnSet.add("data_usage");
        columnSet.add("contactsid");
        columnSet.add("calltype");
        columnSet.add("date");
        columnSet.add("numberlabel");
        columnSet.add("simid");
        columnSet.add("name");
        columnSet.add("matched_number");
        columnSet.add("normalized_number");
        return columnSet;
    }

    public final void close() {
        if (this.cursor != null) {
            this.cursor.close();
        }
    }

    /**
     * Returns 0 when the query returned null, which makes backup stop before it ever calls
     * moveToNext.
     */
    public int getCount() {
        return this.cursor == null ? 0 : this.cursor.getCount();
    }

    public String nextEntry() throws CallLogException {
        return formatEntry(readEntry());
    }

    public boolean moveToNext() {
        return this.cursor.moveToNext();
    }

    /**
     * When isFlymeOs is true, a one-row probe over all columns finds names outside the known set.
     * These are appended after the fixed projection in provider order. If the probe fails,
     * newColumns stays empty and only the fixed columns are read.
     */
    public CallLogCursor(Context context) {
        this.context = context;
        this.resolver = this.context.getContentResolver();
        String[] temp = baseColumns;
        Set<String> columnSet = getKnownColumns();
        String[] projection;

        if (SystemUtils.isFlymeOs()) {
            try {
                // LIMIT 1 rides in the sort-order argument, so the probe asks for a single row.
                this.cursor = this.resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC LIMIT 1");
                if (this.cursor != null) {
                    String[] columnNames = this.cursor.getColumnNames();
                    int length = columnNames.length;
                    for (int i = 0; i < length; i++) {
                        String columnName = columnNames[i];
                        if (!TextUtils.isEmpty(columnName)) {
                            if (!columnSet.contains(columnName)) {
                                this.newColumns.add(columnName);
                                MzLog.debug("new field name is :" + columnName);
                            }
                        }
                    }
                }
            } catch (Exception el) {
                MzLog.error("get calllog ColumnNames failed !", el);
            } finally {
                // The probe uses the same field as the real cursor; closing it here keeps it from
                // leaking when the final query replaces it below.
                close();
            }

            if (DeviceIdUtils.isFlymeDevice(this.context)) {
                temp = fullColumns;
            }
            if (this.newColumns.size() > 0) {
                // For example, 22 fixed columns and 2 new ones give a 24-entry projection.
                projection = new String[temp.length + this.newColumns.size()];
                System.arraycopy(temp, 0, projection, 0, temp.length);
                System.arraycopy(this.newColumns.toArray(), 0, projection, temp.length, this.newColumns.size());
            } else {
                projection = temp;
            }
        } else {
            temp = basicColumns;
            projection = temp;
        }
        // May return null, in which case getCount reports 0.
        this.cursor = this.resolver.query(CallLog.Calls.CONTENT_URI, projection, null, null, "date DESC");
    }
}
