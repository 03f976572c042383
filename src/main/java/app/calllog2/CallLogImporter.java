package app.calllog2;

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

import com.quadato.datamigration.data.exception.CallLogException;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.BackupUtils;
import com.quadato.datamigration.backup.utils.FileUtils;
import com.quadato.datamigration.backup.utils.SimCardUtils;
import com.quadato.datamigration.backup.utils.SystemUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads CALLLOG blocks from a stream, one per parse() call, and queues provider inserts. These are
 * applied in batches of 100 and then in finish(). On supported devices the duplicate check needs
 * loadExistingUuids, because it returns false while the uuid list is empty. Otherwise only the
 * date list is consulted, and either loader fills it.
 */
public class CallLogImporter {
    private ContentResolver resolver;
    private String filePath;
    private BufferedReader reader;
    private CallLogEntry entry;
	private ArrayList<ContentProviderOperation> pendingOperations;
	private ArrayList<String> seenUuids = new ArrayList<String>();
	private Context context;

	
	/**
	 * -1 means not counted yet, or the last count hit an IOException. getEntryCount counts only
	 * then.
	 */
	private int entryCount = -1;
	/**
	 * Also holds 0 for numbers with no matching contact, so each number is looked up at most once
	 * per import.
	 */
	private HashMap<String, Long> contactIdCache = new HashMap<String, Long>();
	private ArrayList<String> seenDates = new ArrayList<String>();
	private ArrayList<String> seenNumbers = new ArrayList<String>();
	/**
	 * "date|number" of each existing row, so a duplicate must match both on the same row.
	 */
	private java.util.HashSet<String> seenDateNumbers = new java.util.HashSet<String>();
	private FileUtils readerHelper ;
	private boolean cancelled = false;

    public CallLogImporter(Context context, String filePath, InputStream inputStream) throws IOException {
		this.context = context;
		this.resolver = context.getContentResolver();
		this.pendingOperations = new ArrayList<ContentProviderOperation>();
		
		// With a null path, reader and readerHelper stay null, and quickCountEntries then throws
		// CallLogException.
		if (filePath == null) {
            AppLog.logDebug("filePath must not be null.");
            return;
        }
        this.filePath = filePath;
        this.readerHelper = FileUtils.getInstance();
        
        reader = readerHelper.wrapReader(inputStream);
    }

    /**
     * Returns false when the entry is skipped as a duplicate or by type. True means queued, not
     * yet written.
     */
    private boolean insertEntry(CallLogEntry entry) {
        if (entry == null) {
            return false;
        }
        
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, entry.getNumber());
        values.put("presentation", entry.getPresentation());
        values.put(CallLog.Calls.DATE, entry.getDate());
        values.put(CallLog.Calls.DURATION, entry.getDuration());
        values.put(CallLog.Calls.TYPE, entry.getType());
        values.put(CallLog.Calls.NEW, entry.isNew());
        
        if (!TextUtils.isEmpty(entry.getName())) {
        	values.put(CallLog.Calls.CACHED_NAME, entry.getName());
        }
        
        values.put(CallLog.Calls.COUNTRY_ISO, entry.getCountryIso());
        values.put(CallLog.Calls.IS_READ, entry.isRead());
        
        if (!TextUtils.isEmpty(entry.getGeocodedLocation())) {
        	values.put(CallLog.Calls.GEOCODED_LOCATION, entry.getGeocodedLocation());
        }
        
        values.put(CallLog.Calls.CACHED_NORMALIZED_NUMBER, entry.getNormalizedNumber());
        values.put(CallLog.Calls.CACHED_FORMATTED_NUMBER, entry.getFormattedNumber());

        if (SystemUtils.isSupportedDevice()) {
	        int rejectType=entry.getRejectType();
	        // Zero is treated as unset for these int fields, and the column is left out of the
	        // insert.
	        if(rejectType!=0){
	        	values.put("rejecttype", rejectType);
	        }
	        
	        int callType=entry.getCallType();
	        if(callType!=0){
	        	values.put("calltype", callType);
	        }
	        
			values.put("ext_type", entry.getExtType());
			
			int dataUsage=entry.getDataUsage();
			if(dataUsage!=0){
			       values.put( CallLog.Calls.DATA_USAGE, dataUsage);
			}
			
			int netType=entry.getNetType();
			if(netType!=0){
			    values.put("net_type", netType);
			}
			
			int speedDialDelete=entry.getSpeedDialDelete();
			if(speedDialDelete!=0){
			    values.put("speed_dial_delete", speedDialDelete);
			}
			
	        if (!TextUtils.isEmpty(entry.getUuid())) {
	            values.put("uuid", entry.getUuid());
	        }
	        if (!TextUtils.isEmpty(entry.getRecordUuid())) {
	            values.put("record_uuid", entry.getRecordUuid());
	        }
	        if (!TextUtils.isEmpty(entry.getImsi())) {
	            values.put("imsi", entry.getImsi());
	        }
	        // -1 means the file had no X-SIMID line.
	        if (entry.getSimId() != -1 && SimCardUtils.isSimAvailable(context)) {
	        	values.put("simid", entry.getSimId());
	        }
        }
        
        return commitValues(values);
    }

    /**
     * Returns 0 for an empty number without querying, and 0 when no contact matches. Only the
     * first match is used.
     */
    private long lookupContactId(String number) {
        if (TextUtils.isEmpty(number)) {
            return 0;
        }
        
        Cursor cursor = resolver.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
        
        long contactsid = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                	contactsid = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        
        return contactsid;
    }

    /**
     * Rows without a uuid are matched by date and number of one same row (there used to be an
     * early false while no uuid was loaded, and the two lists were searched independently).
     */
    private boolean isDuplicateByUuid(String uuid, String date, String number) {
        // The exporter writes a null uuid as the text "null". It counts as no uuid here, so the
        // date and number decide instead.
        if (TextUtils.isEmpty(uuid) || "null".equalsIgnoreCase(uuid)) {
            if(seenDateNumbers.contains(date + "|" + number)) {
                AppLog.logDebug("isDuplicateCallLog");
                return true;
            }
            return false;
        }
        
        return seenUuids.contains(uuid);
    }    
    
   /**
    * A stored row with the same date and number is a duplicate (the number used to be compared
    * with a result nobody read, so any row at the same time counted).
    */
   private boolean isDuplicateByDateNumber(String number, String date) {
	   if (seenDateNumbers.contains(date + "|" + number)) {
		   AppLog.logDebug("isDuplicateCallLog");
		   return true;
	   }
	   return false;
	}
 
   /**
    * Counts BEGIN/END pairs. An END with no BEGIN before it adds nothing, and BEGIN, BEGIN, END
    * counts once. Lines are trimmed and upper-cased first. Counting stops early, keeping the
    * partial count, once cancel() is called.
    */
   private void quickCountEntries(InputStream inputStream) throws CallLogException {
       if (filePath == null) {
           throw new CallLogException("cannot quick get count : mFilePath == null");
       }

       BufferedReader bufferedReader = null;
       try {
    	   bufferedReader = readerHelper.wrapReader(inputStream);
           entryCount = 0;
           String readLine;
           boolean found = false;
           while ((readLine = bufferedReader.readLine()) != null && !cancelled) {
               readLine = readLine.toUpperCase().trim();
               if ("BEGIN:CALLLOG".equals(readLine)) {
                   found = true;
                   AppLog.logDebug("quickGetCount start  " + readLine);
               } else if ("END:CALLLOG".equals(readLine)) {
                   AppLog.logDebug("quickGetCount end  " + readLine);
                   AppLog.logDebug("found=" + found);
                   if (found) {
                       entryCount++;
                       found = false;
                   }
               }
           }
       } catch (IOException e) {
           // Reset so that a later getEntryCount call retries.
           entryCount = -1;
           AppLog.logErrorWithException("throw exception : ", e);
       } finally {
    	   readerHelper.closeQuietly(bufferedReader);
       }
   }

    /**
     * Consumes the next non-blank line even when it does not match, and returns false at end of
     * stream.
     */
    private boolean expectLine(String prop) throws IOException {
        String readLine = readerHelper.readNonBlankLine(reader);
        AppLog.logDebug("readCallLog rawString : " + readLine);
        if (readLine == null) {
            return false;
        }

        return prop.equalsIgnoreCase(readLine);
    }

    private boolean commitValues(ContentValues values) {
    	AppLog.logDebug(">>>>>>>commit to db calllog ContentValues is "+values);
    	if(SystemUtils.isSupportedDevice()){
        	// The type must pass checkMaxMinMatch with 1 and 6, or the entry is dropped. parseInt
        	// always has a value because insertEntry always puts TYPE.
        	if (isDuplicateByUuid(values.getAsString("uuid"),values.getAsString(CallLog.Calls.DATE),values.getAsString(CallLog.Calls.NUMBER))||
        			!BackupUtils.checkMaxMinMatch(Integer.parseInt(values.get(CallLog.Calls.TYPE).toString()),1,6)){
        		return false;
             }
        }else{
        	if (isDuplicateByDateNumber(values.getAsString(CallLog.Calls.NUMBER),values.getAsString(CallLog.Calls.DATE))) {
        		return false;
            }
        }

        long contactId = 0;
        if(SystemUtils.isSupportedDevice()){
	        String number=values.getAsString(CallLog.Calls.NUMBER);
	    	//本地缓存联系人ID
	        if (contactIdCache.get(number) != null) {
	            contactId = contactIdCache.get(number);
	        } else {
	        	//否则去查找联系人
	            contactId = lookupContactId(number);
	            contactIdCache.put(number, contactId);
	        }
	        // Only supported devices get "contactsid".
	        values.put("contactsid", contactId);
        }
    	
        seenDateNumbers.add(values.getAsString(CallLog.Calls.DATE) + "|" + values.getAsString(CallLog.Calls.NUMBER));
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(CallLog.Calls.CONTENT_URI);
        builder.withValues(values);
        pendingOperations.add(builder.build());
        try {
            // Flushes when the list reaches 100, 200 and so on. For example, 250 inserts flush at
            // 100 and 200, and finish() applies the last 50. A failed batch is dropped, not reapplied.
            if (pendingOperations.size() % 100 == 0) {
                resolver.applyBatch(CallLog.AUTHORITY, pendingOperations);
                pendingOperations.clear();
            }
        } catch (RemoteException | OperationApplicationException e) {
            AppLog.logDebug("restoreIfNecessary -> " + e);
            pendingOperations.clear();
            return false;
        }
        return true;
    }

    /**
     * Fills all three lists. Dates and numbers are stored separately, not as pairs.
     */
    public void loadExistingUuids() throws SecurityException {
    	String[] columns = new String[] {
    	        "uuid",  CallLog.Calls.DATE, CallLog.Calls.NUMBER};
		Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, columns, null, null, null);
		if (cursor != null) {
		    try {
		        if (cursor.getCount() > 0) {//插入记录到集合
		            while (cursor.moveToNext()) {
		                String uuid = cursor.getString(0);
		                String date=cursor.getString(1);
		                String number=cursor.getString(2);
		                seenDateNumbers.add(date + "|" + number);
		                if (!TextUtils.isEmpty(uuid)) {
		                    seenUuids.add(uuid);
		                }
		                
		                if (!TextUtils.isEmpty(date)) {
		                	seenDates.add(date);
		                }
		                
		                if (!TextUtils.isEmpty(number)) {
		                	seenNumbers.add(number);
		                }
		            }
		        }
                
		    } finally {
		        cursor.close();
		    }
		}
    }
    public void loadExistingNumbers() throws SecurityException {
    	String[] columns = new String[] {
    			CallLog.Calls.NUMBER,  CallLog.Calls.DATE };
    	Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, columns, null, null, null);
    	if (cursor != null) {
    		try {
    			if (cursor.getCount() > 0) {//插入记录到集合
    				while (cursor.moveToNext()) {
    					String number = cursor.getString(0);
    					String date = cursor.getString(1);
    					seenDateNumbers.add(date + "|" + number);

    					if (!TextUtils.isEmpty(number)) {
    						seenNumbers.add(number);
    					}

    					if (!TextUtils.isEmpty(date)) {
    						seenDates.add(date);
    					}
    				}
    			}

    		} finally {
    			cursor.close();
    		}
    	}
    }

    /**
     * Call once after the last parse(). It applies the remaining operations, then clears every
     * list and cache even if applying fails.
     */
    public void finish() {
        try {
			readerHelper.closeQuietly(reader);
			AppLog.logDebug("mOperations size = " + pendingOperations.size());
			resolver.applyBatch(CallLog.AUTHORITY, pendingOperations);
		} catch (RemoteException | OperationApplicationException | IllegalArgumentException e) {
            AppLog.logDebug("close -> " + e);
        } finally {
            // release memory
        	contactIdCache.clear();
            seenDates.clear();
            seenDateNumbers.clear();
            seenUuids.clear();
            seenNumbers.clear();
            pendingOperations.clear();
        }
    }

    /**
     * Counts only on the first call or after a failed count, and closes the given stream. Later
     * calls return the stored count.
     */
    public int getEntryCount(InputStream input) {
	    if (entryCount == -1) {
	        try {
	            cancelled = false;
	            quickCountEntries(input);
	        } catch (CallLogException e) {
	            AppLog.logErrorWithException("throw Exception", e);
	        }finally{
	        	if (input != null) {
	        		try {
	        			input.close();
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        		}
	        	}
			}
	    }
	    return entryCount;
	}

    /**
     * Returns false at end of input, which ends the caller's loop. A fresh entry per block keeps
     * fields from the previous block from carrying over.
     */
    public boolean parse () throws IOException, CallLogException {
        AppLog.logDebug("parse");
        if (!expectLine("BEGIN:CALLLOG")) {
            return false;
        }

        entry = new CallLogEntry();
        parseVersion();
        parseBody();  // 进行logBody的插入
        return expectLine("END:CALLLOG");
    }

    public void parseBody() throws IOException, CallLogException {
        if (!expectLine("BEGIN:LOGBODY")) {
            throw new CallLogException("parseBody: no BEGIN:LOGBODY found !");
        }

        String rawString = null;
        while ((rawString = readerHelper.readNonBlankLine(reader)) != null) {
            AppLog.logDebug(">>>>parsebody : " + rawString);
            
            // Splits at the first colon only, so "X-EXTTYPE:a:b" gives key X-EXTTYPE and value
            // "a:b". "END:LOGBODY" also splits into two parts, so it passes this check and is
            // caught by the compare below.
            String[] prop = rawString.split(":", 2);
            if (prop.length != 2) {
                throw new CallLogException(
                        "parseBody: not a standard prop!");
            }
            
            String key = prop[0];
            // A missing text value was written as "null"; it is restored as no value.
            String value = "null".equals(prop[1]) ? null : prop[1];
            if ("X-NUMBER".equalsIgnoreCase(key)) {
                entry.setNumber(value);
            } else if ("X-PRESENTATION".equalsIgnoreCase(key)) {
            	entry.setPresentation(value);
            } else if ("X-DATE".equalsIgnoreCase(key)) {
            	// Long.valueOf and Integer.valueOf throw NumberFormatException on non-numeric
            	// text. That is not a CallLogException, and it propagates out of parse.
            	entry.setDate(Long.valueOf(value));
            } else if ("X-DURATION".equalsIgnoreCase(key)) {
            	entry.setDuration(Integer.valueOf(value));
            } else if ("X-TYPE".equalsIgnoreCase(key)) {
            	entry.setType(Integer.valueOf(value));
            } else if ("X-NEW".equalsIgnoreCase(key)) {
            	entry.setNew(Integer.valueOf(value));
            } else if ("X-NAME".equalsIgnoreCase(key)) {
            	entry.setName(value);
            } else if ("X-COUNTRYISO".equalsIgnoreCase(key)) {
            	entry.setCountryIso(value);
            } else if ("X-ISREAD".equalsIgnoreCase(key)) {
            	entry.setRead(Integer.valueOf(value));
            } else if ("X-GEOCODED_LOCATION".equalsIgnoreCase(key)) {
            	entry.setGeocodedLocation(value);
            } else if ("X-NORMALIZED_NUMBER".equalsIgnoreCase(key)) {
            	entry.setNormalizedNumber(value);
            } else if ("X-FORMATTED_NUMBER".equalsIgnoreCase(key)) {
            	entry.setFormattedNumber(value);
            } else if ("X-REJECTTYPE".equalsIgnoreCase(key)) {
                entry.setRejectType(Integer.valueOf(value));
            } else if ("X-UUID".equalsIgnoreCase(key)) {
                entry.setUuid(value);
            } else if ("X-CALLTYPE".equalsIgnoreCase(key)) {
                entry.setCallType(Integer.valueOf(value));
            } else if ("X-EXTTYPE".equalsIgnoreCase(key)) {
                entry.setExtType(value);
            } else if ("X-DATAUSAGE".equalsIgnoreCase(key)) {
                entry.setDataUsage(Integer.valueOf(value));
            } else if ("X-NETTYPE".equalsIgnoreCase(key)) {
                entry.setNetType(Integer.valueOf(value));
            } else if ("X-SPEEDDIALDELETE".equalsIgnoreCase(key)) {
                entry.setSpeedDialDelete(Integer.valueOf(value));
            } else if ("X-RECORD_UUID".equalsIgnoreCase(key)) {
                entry.setRecordUuid(value);
            } else if ("X-SIMID".equalsIgnoreCase(key)) {
                entry.setSimId(Integer.parseInt(value));
            } else if ("X-IMSI".equalsIgnoreCase(key)) {
                entry.setImsi(value);
            }else if ("END:LOGBODY".equalsIgnoreCase(rawString)){
                break;
            } else {
                AppLog.logDebug("pass unknow prop" + ":" + key);
            }
        }
        // end of input without END:LOGBODY: nothing is inserted
        if (rawString == null) {
            return;
        }
      //开始插入当前读取到的这条通话记录
        AppLog.logDebug(">>>>>begin insert one callLog TAG : " + rawString);
        if (!insertEntry(entry)) {
            AppLog.logDebug(">>>>>has skip the calllog");
        }
    }

    /**
     * The version value is only logged, never checked.
     */
    public void parseVersion() throws IOException {
        // version string read in
        String rawString = readerHelper.readNonBlankLine(reader);
        String[] values = rawString.split(":", 2);
        AppLog.logDebug(">>>>parseVersion rawString :"+ rawString +", version : "+values[1]);
    }

	/**
	 * Only quickCountEntries reads this flag; parsing and inserting carry on.
	 */
	public void cancel() {
		this.cancelled = true;
	}

	
}
