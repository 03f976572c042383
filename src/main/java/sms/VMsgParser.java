package sms;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quadato.datamigration.data.exception.VMsgException;
import com.quadato.datamigration.util.SystemUtils;
import com.quadato.datamigration.util.MzLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class VMsgParser {


    private final String TAG = "VMsgParser";

    private Context context;
    private ContentResolver resolver;
    private String filePath;
    private BufferedReader reader;


    private int count = -1;
    private VMsgEntry currentEntry;

    private HashMap<String, String> cachedStrings = new HashMap();
    private HashMap<String, Long> threadIds = new HashMap();
    private ArrayList<VMsgEntry> entries = new ArrayList();
    private ArrayList<String> uuids = new ArrayList();
    private ArrayList<String> orphanUuids = new ArrayList();
    private ArrayList<String> dates = new ArrayList();
    private ArrayList<String> addresses = new ArrayList();
    private HashSet<String> dateAddressPairs = new HashSet();

    private ArrayList<ContentProviderOperation> pendingOperations = new ArrayList();

    private Set<String> columnNames = new HashSet();

    public VMsgParser(Context context, String filePath) throws UnsupportedEncodingException, FileNotFoundException {

        this.context = context;
        MzLog.debugWithTag(TAG, ">>>>>>parse filePath = " + filePath);

        this.resolver = context.getContentResolver();
        if (filePath == null) {
            MzLog.debugWithTag(TAG, "filePath must not be null.");
            return;
        } else {
            this.filePath = filePath;
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(filePath), "ISO-8859-1"));
            if (SystemUtils.isFlymeOs()) {
                loadColumnNames();
            }
        }
    }


    private boolean insertSms(ContentValues values) {
        String date = values.getAsString("date");
        String address = values.getAsString("address");

        if (isDuplicateNonMeizu(date, address)) {
            return true;
        }
        MzLog.debugSimple("insert sms: " + values.toString());
        ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newInsert(SmsProvider.SMS_URI);
        operationBuilder.withValues(values);
        pendingOperations.add(operationBuilder.build());

        try {
            if (pendingOperations.size() % 100 == 0) {
                MzLog.debugWithTag(TAG, "[DM-PerfDebug]: Insert SMS started");
                resolver.applyBatch("sms", pendingOperations);
                MzLog.debugWithTag(TAG, "[DM-PerfDebug]: Insert SMS finished");
                pendingOperations.clear();
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "restoreSmsNonMeizu Exception : ", e);
        }
        return true;
    }

    private void logConversationCount() {
        Uri uri = Uri.withAppendedPath(SmsProvider.MMS_SMS_URI, "conversations");
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                MzLog.debugWithTag(TAG, ">>>>>>>current count in mmssmsdb = " + cursor.getCount());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
    }

    private void validateType(String rawString)
            throws VMsgException {
        if (!"SMS".equalsIgnoreCase(rawString)) {
            throw new VMsgException("unknown type:" + rawString);
        }
    }

    private ContentValues buildContentValues(VMsgEntry entry, String number) {
        ContentValues values = new ContentValues();
        values.put("type", entry.getBox());
        values.put("date", entry.getDate());
        values.put("date_sent", entry.getDate());
        if (SystemUtils.isFlymeOs()) {
            if (entry.getAssociationId() == -1) {
                values.put("association_id", entry.getDate());
            } else {
                values.put("association_id", entry.getAssociationId());
            }
            if ((entry.getGroupMsgId() != null) && (!entry.getGroupMsgId().equals(""))) {
                values.put("group_msg_id", entry.getGroupMsgId());
            }
            if (entry.getSimId() != -1) {
                values.put("sim_id", entry.getSimId());
            }
            if (!TextUtils.isEmpty(entry.getImsi())) {
                values.put("imsi", entry.getImsi());
            }
            if (!TextUtils.isEmpty(entry.getUuid())) {
                values.put("uuid", entry.getUuid());
            }
            values.put("is_favorite", entry.getFavorite());
            // Property types: 1 int, 2 float, 3 string, 4 bytes
            for (VMsgEntry.EntryProperty property : entry.getProperties()) {
                switch (property.getType()) {
                    case 1:
                        values.put(property.getName(), Integer.parseInt(property.getValue()));
                        break;
                    case 2:
                        values.put(property.getName(), Float.parseFloat(property.getValue()));
                        break;
                    case 3:
                        values.put(property.getName(), property.getValue());
                        break;
                    case 4:
                        values.put(property.getName(), property.getValue().getBytes());
                        break;
                }
            }
        }
        values.put("protocol", entry.getProtocol());
        values.put("read", entry.getRead());
        values.put("seen", entry.getRead());
        values.put("address", entry.getNumber());
        values.put("body", entry.getContent());
        values.put("locked", entry.getLocked());
        long threadId = -1L;

        if (this.threadIds.get(number) != null) {
            threadId = this.threadIds.get(number).longValue();
            MzLog.debugWithTag(TAG, ">>>>>>get threadId from cache   " + threadId + "   number :  " + number);
        }
        if (threadId != -1L) {
            values.put("thread_id", threadId);
        }
        return values;
    }

    private int parseLockStatus(String rawString)
            throws VMsgException {
        String lockStatus = rawString;
        if ("UNLOCKED".equalsIgnoreCase(lockStatus)) {
            return 0;
        }
        if ("LOCKED".equalsIgnoreCase(lockStatus)) {
            return 1;
        }
        throw new VMsgException("unknown lock status:" + lockStatus);
    }

    private int parseBoxType(String rawString)
            throws VMsgException {
        if ("INBOX".equalsIgnoreCase(rawString)) {
            return 1;
        }
        if ("SENDBOX".equalsIgnoreCase(rawString)) {
            return 2;
        }
        if ("OUTBOX".equalsIgnoreCase(rawString)) {
            return 4;
        }
        if ("DRAFTBOX".equalsIgnoreCase(rawString)) {
            return 3;
        }
        if ("FAILEDBOX".equalsIgnoreCase(rawString)) {
            return 5;
        }
        throw new VMsgException("unknown message type:" + rawString);
    }


    private String readNonEmptyLine()
            throws IOException {
        String line;
        do {
            line = this.reader.readLine();
            if (line == null) {
                return null;
            }
        } while (line.trim().length() <= 0);
        return line;
    }

    private int parseReadStatus(String rawString)
            throws VMsgException {
        String readString = rawString;

        if ("READ".equalsIgnoreCase(readString)) {
            return 1;
        }
        if ("UNREAD".equalsIgnoreCase(readString)) {
            return 0;
        }
        throw new VMsgException("unknown read status:" + readString);
    }


    private int parseSimId(String rawString)
            throws VMsgException {
        String simId = rawString;

        if ("0".equals(simId)) {
            return 0;
        }
        if ("1".equals(simId)) {
            return 1;
        }
        if ("2".equals(simId)) {
            return 2;
        }
        if ("-1".equals(simId)) {
            return -1;
        }
        if ("-10".equals(simId)) {
            return -10;
        }
        // The writer emits whatever sim_id the provider holds, so any number is a valid id; only
        // text that is not a number is an error.
        try {
            return Integer.parseInt(simId.trim());
        } catch (NumberFormatException e) {
            throw new VMsgException("unknown simid:" + simId);
        }
    }

    private long parseDate(String originalDateStr)
            throws VMsgException {
        DateFormat DateFormater = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {
            return DateFormater.parse(originalDateStr).getTime();
        } catch (ParseException e) {
            throw new VMsgException(e.getMessage());
        }
    }

    private void loadColumnNames() {

        Cursor topCursor = null;
        try {
            topCursor = this.resolver.query(SmsProvider.SMS_URI,
                    null, null, null, "date DESC LIMIT 1");
            if (topCursor != null) {
                Collections.addAll(this.columnNames, topCursor.getColumnNames());
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "query Vmsg columnNames exception!", e);
        } finally {
            if (topCursor != null) {
                topCursor.close();
            }
        }
    }


    private boolean isDuplicate(String uuid, String date, int favorite, String address) {
        // No early return when no UUID is cached: messages without a UUID are still matched by
        // date and address, and as a pair, not as two independent lists.
        if ((!TextUtils.isEmpty(uuid)) && (!"null".equalsIgnoreCase(uuid))) {
            if ((this.uuids.contains(uuid)) && (favorite == 0)) {
                MzLog.debugWithTag(TAG, "restore sms to Meizu isDuplicate");
                return true;
            }
        } else if (this.dateAddressPairs.contains(date + "|" + address)) {
            MzLog.debugWithTag(TAG, "restore sms to Meizu isDuplicate");
            return true;
        }

        return false;
    }

    private boolean isDuplicateNonMeizu(String date, String address) {
        String addressMD5 = AddressNormalizer.normalize(address);

        for (int index = 0; index < this.dates.size(); index++) {
            if ((this.dates.get(index).equals(date)) && (this.addresses.get(index).equals(addressMD5))) {
                MzLog.debugWithTag(TAG, "restore sms to NonMeizu isDuplicate");
                return true;
            }
        }
        return false;
    }

    private boolean expectLine(String expected)
            throws IOException, VMsgException {
        String rawString = readNonEmptyLine();
        if (rawString == null) {
            return false;
        }
        MzLog.debugWithTag(TAG, "readBeginVMsg rawString:" + rawString);
        if (!expected.equalsIgnoreCase(rawString)) {
            return false;
        }
        return true;
    }

    private boolean updateOrInsertSms(ContentValues values) {
        String uuid = values.getAsString("uuid");
        int favorite = values.getAsInteger("is_favorite");
        MzLog.debugWithTag(TAG, "----favorite = " + favorite);

        String date = values.getAsString("date");
        String address = values.getAsString("address");

        if (isDuplicate(uuid, date, favorite, address)) {
            return true;
        }

        if ((favorite != 0) && ((orphanUuids.contains(uuid)) || (uuids.contains(uuid)))) {
            MzLog.debugWithTag(TAG, "update sms: " + values.toString());
            ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newUpdate(SmsProvider.SMS_URI);
            operationBuilder.withValues(values);
            operationBuilder.withSelection("uuid=?", new String[]{uuid});
            pendingOperations.add(operationBuilder.build());
        } else {
            MzLog.debugSimple("insert sms: " + values.toString());
            ContentProviderOperation.Builder operationBuilder = ContentProviderOperation.newInsert(SmsProvider.SMS_URI);
            operationBuilder.withValues(values);
            pendingOperations.add(operationBuilder.build());
        }

        try {
            if (pendingOperations.size() % 100 == 0) {
                MzLog.debugWithTag(TAG, "[DM-PerfDebug]: Insert SMS started");
                resolver.applyBatch("sms", pendingOperations);
                MzLog.debugWithTag(TAG, "[DM-PerfDebug]: Insert SMS finished");
                pendingOperations.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public void cacheDates() {
        Cursor cursor = resolver.query(SmsProvider.SMS_URI, new String[]{"date", "address"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        String date = cursor.getString(0);
                        String address = cursor.getString(1);
                        String addressMD5 = AddressNormalizer.normalize(address);
                        this.dates.add(date);
                        this.addresses.add(addressMD5);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    public void cacheAllUuid() {
        Cursor cursor = resolver.query(SmsProvider.SMS_URI, new String[]{"thread_id", "uuid", "date", "address"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        long threadId = cursor.getLong(0);
                        String uuid = cursor.getString(1);
                        String date = cursor.getString(2);
                        String address = cursor.getString(3);
                        MzLog.debugWithTag(TAG, "cacheAllUuid -> " + uuid);


                        if (threadId > -1L) {
                            this.dateAddressPairs.add(date + "|" + address);
                            if (!TextUtils.isEmpty(uuid)) {
                                this.uuids.add(uuid);
                            }
                            if (!TextUtils.isEmpty(date)) {
                                this.dates.add(date);
                            }
                            if (!TextUtils.isEmpty(address)) {
                                this.addresses.add(address);

                                this.threadIds.put(address, Long.valueOf(threadId));
                            }
                        } else {
                            this.orphanUuids.add(uuid);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    public void close() {

        try {
            reader.close();
            dates.clear();
            threadIds.clear();
            uuids.clear();
            orphanUuids.clear();
            addresses.clear();
            cachedStrings.clear();
            entries.clear();
            logConversationCount();
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "close Exception : ", e);
        }


    }

    public boolean restoreEntry(int index) {
        if (this.entries.size() <= index) {
            return false;
        }
        VMsgEntry entry = this.entries.get(index);
        if (entry == null) {
            MzLog.errorMessage(TAG, "current entry is null");
            return false;
        }
        String number = entry.getNumber();
        if (TextUtils.isEmpty(number)) {
            MzLog.errorMessage(TAG, "current entry has no number");
            return false;
        }
        if (SystemUtils.isFlymeOs()) {
            return updateOrInsertSms(buildContentValues(entry, number));
        } else {
            return insertSms(buildContentValues(entry, number));
        }
    }

    public int getCount() {
        if (this.count == -1) {
            try {
                quickGetCount();
            } catch (VMsgException e) {
                e.printStackTrace();
            }
        }
        return this.count;
    }

    public void flush() {
        int size = pendingOperations.size();
        MzLog.debugWithTag(TAG, "Operations: size = " + size);

        if (size <= 0) return;

        try {
            MzLog.debugWithTag(TAG, "[DM-PerfDebug]: Insert SMS started");
            resolver.applyBatch("sms", pendingOperations);
            MzLog.debugWithTag(TAG, "[DM-PerfDebug]: Insert SMS finished");
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "close Exception : ", e);
        }
    }

    public void parseAll() {
        try {
            while (true) {
                try {
                    if (!parseEntry()) {
                        break;
                    }
                    MzLog.debugWithTag(TAG, "----parse success and cache all entry from file");
                } catch (VMsgException exx) {
                    // One malformed message used to end the whole restore; it is now skipped up
                    // to its END:VMSG and the messages after it are still read.
                    exx.printStackTrace();
                    skipToEndOfEntry();
                }
            }
            MzLog.debugWithTag(TAG, "---prev group message");

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void skipToEndOfEntry() throws IOException {
        String line;
        while ((line = this.reader.readLine()) != null) {
            if ("END:VMSG".equalsIgnoreCase(line.trim())) {
                return;
            }
        }
    }

    private boolean parseEntry()
            throws IOException, VMsgException {
        MzLog.debugWithTag(TAG, "parse");
        if (!expectLine("BEGIN:VMSG")) {
            return false;
        }
        currentEntry = new VMsgEntry();
        parseVersion();
        parseTel();
        parseBody();
        if (!expectLine("END:VMSG")) {
            return false;
        }
        return true;
    }

    private void parseBody()
            throws IOException, VMsgException {
        if (!expectLine("BEGIN:VBODY")) {
            throw new VMsgException("parseBody: no begin:body found !");
        }
        String rawString;
        String data;

        // Counts the essential props: box, date and the body itself
        int propCount = 0;

        while ((rawString = readNonEmptyLine()) != null) {
            String[] arrayOfString = rawString.split(":", 2);

            if (arrayOfString.length != 2) {
                throw new VMsgException("parseBody: not a standard prop !");
            }

            String tag = arrayOfString[0];
            data = arrayOfString[1];
            if ("X-BOX".equalsIgnoreCase(tag)) {
                this.currentEntry.setBox(parseBoxType(data));
                propCount++;
            } else if ("X-READ".equalsIgnoreCase(tag)) {
                this.currentEntry.setRead(parseReadStatus(data));

            } else if ("X-LOCKED".equalsIgnoreCase(tag)) {
                this.currentEntry.setLocked(parseLockStatus(data));

            } else if ("X-TYPE".equalsIgnoreCase(tag)) {
                validateType(data);

            } else if ("X-PROTOCOL".equalsIgnoreCase(tag)) {
                this.currentEntry.setProtocol(Integer.valueOf(data).intValue());

            } else if ("Date".equalsIgnoreCase(tag)) {
                this.currentEntry.setDate(parseDate(data));
                propCount++;
            } else if ("X-SIMID".equalsIgnoreCase(tag)) {
                this.currentEntry.setSimId(parseSimId(data));

            } else if ("X-IMSI".equalsIgnoreCase(tag)) {
                // A missing value was written as the text "null"; it is restored as no value.
                if (!TextUtils.isEmpty(data) && !"null".equalsIgnoreCase(data)) {
                    this.currentEntry.setImsi(data);
                }

            } else if ("X-UUID".equalsIgnoreCase(tag)) {
                if (!TextUtils.isEmpty(data) && !"null".equalsIgnoreCase(data)) {
                    this.currentEntry.setUuid(data);
                }

            } else if ("X-ISFAVORITE".equalsIgnoreCase(tag)) {
                this.currentEntry.setFavorite(Integer.parseInt(data));

            } else if ("X-GROUPMSGID".equalsIgnoreCase(tag)) {
                if (!TextUtils.isEmpty(data) && !"null".equalsIgnoreCase(data)) {
                    this.currentEntry.setGroupMsgId(data);
                }

            } else if ("X-ASSOCIATIONID".equalsIgnoreCase(tag)) {
                this.currentEntry.setAssociationId(Long.valueOf(data).longValue());

            } else if ("NEW_FIELDS".equals(tag)) {
                // Format: name-type-value
                VMsgEntry.EntryProperty property = this.currentEntry.new EntryProperty();
                String[] parts = data.split("-", 3);
                tag = parts[0];
                if (!this.columnNames.contains(tag)) {
                    MzLog.debugTrace("can't support : " + tag);

                } else {
                    property.setName(tag);
                    property.setType(Integer.parseInt(parts[1]));
                    property.setValue(parts[2]);
                    this.currentEntry.addProperty(property);
                }
            } else if ("Subject;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8".equalsIgnoreCase(tag)) {
                StringBuilder sb = new StringBuilder();

                sb.append(data);
                sb.append("\r\n");
                while ((rawString = readNonEmptyLine()) != null) {
                    MzLog.debugSimple("content=" + rawString);

                    if ("END:VBODY".equalsIgnoreCase(rawString)) {
                        propCount++;
                        MzLog.debugWithTag(TAG, "propCount=" + propCount);
                        if (propCount != 3) {
                            throw new VMsgException("parseBody: vbody lack essential prop");
                        }
                        sb.delete(sb.length() - 2, sb.length());
                        String subject = SmsVMsgAction.decodeQuotedPrintable(sb.toString());
                        MzLog.debugSimple("in parsebody:" + subject);

                        this.currentEntry.setContent(subject);
                        this.entries.add(this.currentEntry);
                        return;
                    }
                    sb.append(rawString);
                    sb.append("\r\n");
                }
            } else {
                MzLog.errorMessage(TAG, "pass unknown prop:" + tag);
            }
        }
    }

    private void parseTel()
            throws IOException, VMsgException {
        if (!expectLine("BEGIN:VCARD")) {
            throw new VMsgException("vmsg no begin:vcard found !");
        }
        String numberLine = this.reader.readLine();
        String arrayOfString[] = numberLine.split(":", 2);

        if ("TEL".equals(arrayOfString[0].toUpperCase())) {
            String gbk = SmsVMsgAction.latin1ToUtf8(arrayOfString[1]);
            MzLog.debugSimple("parseTEL rawString:" + arrayOfString[1] + "     current : " + gbk);
            this.currentEntry.setNumber(gbk);
        } else {
            throw new VMsgException("vmsg no tel prop found !");
        }
        if (!expectLine("END:VCARD")) {
            throw new VMsgException("vmsg no end:vcard found !");
        }
    }

    private void parseVersion()
            throws IOException, VMsgException {
        String rawString = readNonEmptyLine();
        String[] arrayOfString = rawString.split(":", 2);
        MzLog.debugWithTag(TAG, "parseVersion rawString:" + rawString);

        if (!SmsProvider.SUPPORTED_VERSIONS.contains(arrayOfString[1])) {
            throw new VMsgException("vmsg version not supported !");
        }
    }

    private void quickGetCount()
            throws VMsgException {

        if (this.filePath == null) {
            throw new VMsgException("cannot quick get count : mIs == null");

        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(this.filePath), "ISO-8859-1"));
            this.count = 0;
            String line = null;
            boolean isValidSms = false;
            while ((line = br.readLine()) != null) {
                line = line.toUpperCase().trim();
                if ("BEGIN:VMSG".equals(line)) {
                    MzLog.debugWithTag(TAG, "quickGetCount start  " + line);
                    isValidSms = true;
                } else if ("END:VMSG".equals(line)) {
                    MzLog.debugWithTag(TAG, "quickGetCount end  " + line);
                    MzLog.debugWithTag(TAG, "found=" + isValidSms);
                    if (isValidSms) {
                        this.count += 1;
                        isValidSms = false;
                    }
                }
            }

        } catch (IOException e) {
            count = -1;
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
