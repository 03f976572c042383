/*
 * Reads the device call log through the ContentResolver and turns each row into a CRLF-separated
 * text record framed by BEGIN:CALLLOG and END:CALLLOG. The constructor checks multi-card support
 * and runs the query at once, so the cursor exists as soon as the instance does. Callers loop:
 * advance() moves to the next row and, while it returns true, getNextEntryText() copies that row
 * into a CallLogEntry and formats it. getCount() gives the row total and close() releases the
 * cursor. The same SystemUtils and SimUtils checks pick which columns are queried, read and
 * written.
 */
package app.calllog2;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import com.quadato.datamigration.backup.utils.SimUtils;
import com.quadato.datamigration.backup.utils.SystemUtils;

public class CallLogExporter {

    private Context context;
    private ContentResolver resolver;
    private Cursor cursor;
    /**
     * Fixed at construction. It picks extendedColumns in queryCallLogs and gates reading index 21
     * in readEntry, so both places see the same value.
     */
    private boolean simEnabled;

    /**
     * Used on supported devices without multi-card support: 21 columns, indexes 0 to 20. readEntry
     * reads by position, so reordering any of these arrays shifts every later field.
     */
    private String[] defaultColumns = {
        CallLog.Calls.NUMBER, 
        "presentation",
        CallLog.Calls.DATE, 
        CallLog.Calls.DURATION, 
        CallLog.Calls.TYPE, 
        CallLog.Calls.NEW,
        CallLog.Calls.CACHED_NAME, 
        CallLog.Calls.COUNTRY_ISO, 
        CallLog.Calls.IS_READ, 
        CallLog.Calls.GEOCODED_LOCATION,
        CallLog.Calls.CACHED_NORMALIZED_NUMBER, 
        CallLog.Calls.CACHED_FORMATTED_NUMBER
        ,"rejecttype"
        ,"uuid"
        ,"calltype"
        ,"ext_type"
        ,CallLog.Calls.DATA_USAGE
        ,"net_type"
        ,"speed_dial_delete"
        ,"record_uuid"
        ,"imsi"
    };  

    /**
     * Used whenever SystemUtils.isSupportedDevice() is false; indexes 0 to 11 are all that
     * readEntry touches in that case.
     */
    private String[] basicColumns = {
            CallLog.Calls.NUMBER, 
            "presentation",
            CallLog.Calls.DATE, 
            CallLog.Calls.DURATION, 
            CallLog.Calls.TYPE, 
            CallLog.Calls.NEW,
            CallLog.Calls.CACHED_NAME, 
            CallLog.Calls.COUNTRY_ISO, 
            CallLog.Calls.IS_READ, 
            CallLog.Calls.GEOCODED_LOCATION,
            CallLog.Calls.CACHED_NORMALIZED_NUMBER, 
            CallLog.Calls.CACHED_FORMATTED_NUMBER
        };  
    
    /**
     * Same as defaultColumns plus simid at index 21.
     */
    private String[] extendedColumns = {
            CallLog.Calls.NUMBER, 
            "presentation",
            CallLog.Calls.DATE, 
            CallLog.Calls.DURATION, 
            CallLog.Calls.TYPE, 
            CallLog.Calls.NEW,
            CallLog.Calls.CACHED_NAME, 
            CallLog.Calls.COUNTRY_ISO, 
            CallLog.Calls.IS_READ, 
            CallLog.Calls.GEOCODED_LOCATION,
            CallLog.Calls.CACHED_NORMALIZED_NUMBER, 
            CallLog.Calls.CACHED_FORMATTED_NUMBER
            ,"rejecttype"
            ,"uuid"
            ,"calltype"
            ,"ext_type"
            ,CallLog.Calls.DATA_USAGE
            ,"net_type"
            ,"speed_dial_delete"
            ,"record_uuid"
            ,"imsi"
            ,"simid"
        };

    public CallLogExporter(Context context) {
        this.context = context;
        this.resolver = context.getContentResolver();
        simEnabled = SimUtils.isMultiCardDevice(this.context);
        // The cursor starts before the first row, so advance() must be called before the first
        // getNextEntryText().
        queryCallLogs();
    }
 
    private void appendEntry(StringBuilder sb,CallLogEntry entry) {
        sb.append("X-NUMBER:").append(entry.getNumber()).append("\r\n");
        sb.append("X-PRESENTATION:").append(entry.getPresentation()).append("\r\n");
        sb.append("X-DATE:").append(entry.getDate()).append("\r\n");
        sb.append("X-DURATION:").append(entry.getDuration()).append("\r\n");
        sb.append("X-TYPE:").append(entry.getType()).append("\r\n");
        sb.append("X-NEW:").append(entry.isNew()).append("\r\n");
        // A missing or empty name produces no X-NAME line, while other null string fields are
        // written by StringBuilder as the literal text null.
        if (!TextUtils.isEmpty(entry.getName())) {
        	sb.append("X-NAME:").append(entry.getName()).append("\r\n");
        }
        sb.append("X-COUNTRYISO:").append(entry.getCountryIso()).append("\r\n");
        sb.append("X-ISREAD:").append(entry.isRead()).append("\r\n");
        sb.append("X-GEOCODED_LOCATION:").append(entry.getGeocodedLocation()).append("\r\n");
        sb.append("X-NORMALIZED_NUMBER:").append(entry.getNormalizedNumber()).append("\r\n");
        sb.append("X-FORMATTED_NUMBER:").append(entry.getFormattedNumber()).append("\r\n");
        
        // Extra fields are written only under the same check that makes readEntry fill them;
        // otherwise they would appear as 0 or null.
        if (SystemUtils.isSupportedDevice()) {
	        sb.append("X-UUID:").append(entry.getUuid()).append("\r\n");
	        sb.append("X-REJECTTYPE:").append(entry.getRejectType()).append("\r\n");
	        sb.append("X-CALLTYPE:").append(entry.getCallType()).append("\r\n");
	        sb.append("X-EXTTYPE:").append(entry.getExtType()).append("\r\n");
	        sb.append("X-DATAUSAGE:").append(entry.getDataUsage()).append("\r\n");
	        sb.append("X-NETTYPE:").append(entry.getNetType()).append("\r\n");
	        sb.append("X-SPEEDDIALDELETE:").append(entry.getSpeedDialDelete()).append("\r\n");
	        sb.append("X-RECORD_UUID:").append(entry.getRecordUuid()).append("\r\n");
		    // -1 is the default kept when simid was not queried, so single-card devices get no
		    // X-SIMID line.
		    if (entry.getSimId() != -1) {
		    	sb.append("X-SIMID:").append(entry.getSimId()).append("\r\n");
		    }
		    sb.append("X-IMSI:").append(entry.getImsi()).append("\r\n");
        }
    }
    
    /**
     * Example output: BEGIN:CALLLOG, VERSION:1.0, BEGIN:LOGBODY, then the X- lines from
     * appendEntry, then END:LOGBODY and END:CALLLOG, each line ending in CRLF.
     */
    private String formatEntry(CallLogEntry entry) {
        StringBuilder builder = new StringBuilder();
        builder.append("BEGIN:CALLLOG")
               .append("\r\n")
               .append("VERSION:1.0")
               .append("\r\n")
               .append("BEGIN:LOGBODY")
               .append("\r\n");

        appendEntry(builder,entry);

        String str = builder.append("END:LOGBODY")
                .append("\r\n")
                .append("END:CALLLOG")
                .append("\r\n")
                .toString();

        return str;
    }

    /**
     * Reads the cursor's current row by column position, so the indexes here must track the array
     * chosen in queryCallLogs. Both use the same conditions, so index 21 is read only when it was
     * queried.
     */
    private CallLogEntry readEntry() {

        CallLogEntry entry = new CallLogEntry();
        entry.setNumber(cursor.getString(0));
        entry.setPresentation(cursor.getString(1));
        entry.setDate(cursor.getLong(2));
        entry.setDuration(cursor.getInt(3));
        entry.setType(cursor.getInt(4));
        entry.setNew(cursor.getInt(5));

        String cachedName = cursor.getString(6);
        if (!TextUtils.isEmpty(cachedName)) {
            entry.setName(cachedName);
        }

        entry.setCountryIso(cursor.getString(7));
        entry.setRead(cursor.getInt(8));
        entry.setGeocodedLocation(cursor.getString(9));
        entry.setNormalizedNumber(cursor.getString(10));
        entry.setFormattedNumber(cursor.getString(11));
        
        if (SystemUtils.isSupportedDevice()) {
	        entry.setRejectType(cursor.getInt(12));
	        entry.setUuid(cursor.getString(13));
	        entry.setCallType(cursor.getInt(14));
	        entry.setExtType(cursor.getString(15));
	        entry.setDataUsage(cursor.getInt(16));
	        entry.setNetType(cursor.getInt(17));
	        entry.setSpeedDialDelete(cursor.getInt(18));
	        entry.setRecordUuid(cursor.getString(19));
	        entry.setImsi(cursor.getString(20));
	        
	        if (simEnabled) {
	        	entry.setSimId(cursor.getInt(21));
	        }
        }
        return entry;
    }

    private void queryCallLogs() throws SecurityException {
        // Example: supported and multi-card gives extendedColumns (22 columns); supported and
        // single-card gives defaultColumns (21). The next line swaps in basicColumns (12) for
        // unsupported devices, whatever simEnabled is.
        String[] columns = SystemUtils.isSupportedDevice() && simEnabled ? extendedColumns : defaultColumns;
        columns = !SystemUtils.isSupportedDevice() ? basicColumns : columns;
        
        // No selection is passed, so every row the provider returns is included, in CallLog's
        // default sort order.
        this.cursor = resolver.query(CallLog.Calls.CONTENT_URI, columns, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Reports 0 when the query returned no cursor.
     */
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Formats the row the cursor is on now without moving it, so calling this twice without
     * advance() repeats the same record.
     */
    public String getNextEntryText() {
    	CallLogEntry callLogEntry = readEntry();
    	String detail = formatEntry(callLogEntry);
    	return detail;
     }
    
    /**
     * Returns false once past the last row, which ends the caller's loop.
     */
    public boolean advance(){
    	return cursor.moveToNext();
    }
}
