package vmsg;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.data.exception.VMsgException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sms.AddressNormalizer;
import sms.SmsProvider;

/**
 * Restores the SMS of a local backup's sms.vmsg (the format VMsgComposer writes): parseAll() reads
 * every VMSG block of the stream into entries, restoreEntry(i) inserts entry i into the SMS
 * provider (in batches of 100, the rest on close()), skipping messages already on the device. A
 * malformed block is skipped and the blocks after it are still read.
 */
public class VMsgParser {
    private static final String TAG = "VMsgParser";

    private final ContentResolver resolver;
    private final String filePath;
    private final BufferedReader reader;
    private volatile boolean aborted;

    private final List<VMsgEntry> entries = new ArrayList<VMsgEntry>();
    private final ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();
    private final Set<String> columnNames = new HashSet<String>();
    private final Set<String> uuids = new HashSet<String>();
    /**
     * "date|normalized address" of each message on the device.
     */
    private final Set<String> dateAddressKeys = new HashSet<String>();
    private final HashMap<String, Long> threadIds = new HashMap<String, Long>();

    /**
     * path names the file for the log; the data is read from in, as ISO-8859-1 so that every
     * byte survives until the body is decoded.
     */
    public VMsgParser(Context context, String path, InputStream in)
            throws UnsupportedEncodingException, FileNotFoundException {
        this.resolver = context.getContentResolver();
        this.filePath = path;
        AppLog.logDebugTagged(TAG, ">>>>>>parse filePath = " + path);
        if (in == null) {
            throw new FileNotFoundException("No vmsg data for " + path);
        }
        this.reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
        loadColumnNames();
    }

    /**
     * The number of complete BEGIN:VMSG ... END:VMSG blocks in the stream; the stream is read to
     * its end and closed. 0 when it is null or unreadable.
     */
    public int getCount(InputStream in) {
        if (in == null) {
            return 0;
        }
        int count = 0;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            boolean open = false;
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim().toUpperCase();
                if ("BEGIN:VMSG".equals(line)) {
                    open = true;
                } else if ("END:VMSG".equals(line) && open) {
                    count++;
                    open = false;
                }
            }
        } catch (IOException e) {
            AppLog.logErrorTaggedWithException(TAG, "count " + filePath, e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                } else {
                    in.close();
                }
            } catch (IOException e) {
                AppLog.logErrorTaggedWithException(TAG, "close", e);
            }
        }
        return count;
    }

    private void loadColumnNames() {
        Cursor cursor = null;
        try {
            cursor = resolver.query(SmsProvider.SMS_URI, null, null, null, "date DESC LIMIT 1");
            if (cursor != null) {
                Collections.addAll(columnNames, cursor.getColumnNames());
            }
        } catch (Exception e) {
            AppLog.logErrorTaggedWithException(TAG, "query sms columns", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Caches the UUIDs of the messages on the device (and their dates and addresses, for
     * messages that have no UUID). A provider without a uuid column gets the date cache only.
     */
    public void cacheExistingUuids() {
        if (!columnNames.contains("uuid")) {
            cacheDatesAndAddresses();
            return;
        }
        Cursor cursor = null;
        try {
            cursor = resolver.query(SmsProvider.SMS_URI, new String[]{"thread_id", "uuid", "date", "address"},
                    null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String uuid = cursor.getString(1);
                String date = cursor.getString(2);
                String address = cursor.getString(3);
                if (!TextUtils.isEmpty(uuid)) {
                    uuids.add(uuid);
                }
                dateAddressKeys.add(date + "|" + AddressNormalizer.normalize(address));
                if (!TextUtils.isEmpty(address) && !cursor.isNull(0)) {
                    threadIds.put(address, cursor.getLong(0));
                }
            }
        } catch (Exception e) {
            AppLog.logErrorTaggedWithException(TAG, "cache uuids", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Caches the date and address of each message on the device.
     */
    public void cacheDatesAndAddresses() {
        Cursor cursor = null;
        try {
            cursor = resolver.query(SmsProvider.SMS_URI, new String[]{"date", "address"}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                dateAddressKeys.add(cursor.getString(0) + "|" + AddressNormalizer.normalize(cursor.getString(1)));
            }
        } catch (Exception e) {
            AppLog.logErrorTaggedWithException(TAG, "cache dates", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads every block of the stream. A block that breaks the format is logged and skipped up to
     * its END:VMSG.
     */
    public void parseAll() throws IOException {
        String line;
        while (!aborted && (line = readNonEmptyLine()) != null) {
            if (!"BEGIN:VMSG".equalsIgnoreCase(line.trim())) {
                continue;
            }
            try {
                VMsgEntry entry = parseEntry();
                if (entry != null) {
                    entries.add(entry);
                }
            } catch (VMsgException e) {
                AppLog.logErrorTagged(TAG, "skip a malformed message: " + e.getMessage());
                skipToEnd();
            } catch (RuntimeException e) {
                AppLog.logErrorTagged(TAG, "skip a malformed message: " + e);
                skipToEnd();
            }
        }
    }

    private void skipToEnd() throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            if ("END:VMSG".equalsIgnoreCase(line.trim())) {
                return;
            }
        }
    }

    /**
     * Parses from after BEGIN:VMSG to END:VMSG.
     */
    private VMsgEntry parseEntry() throws IOException, VMsgException {
        VMsgEntry entry = new VMsgEntry();
        String line = readNonEmptyLine();
        String[] version = line == null ? null : line.split(":", 2);
        if (version == null || version.length != 2 || !"VERSION".equalsIgnoreCase(version[0].trim())
                || !SmsProvider.SUPPORTED_VERSIONS.contains(version[1].trim())) {
            throw new VMsgException("vmsg version not supported: " + line);
        }
        expect("BEGIN:VCARD");
        line = readNonEmptyLine();
        String[] tel = line == null ? null : line.split(":", 2);
        if (tel == null || tel.length != 2 || !"TEL".equalsIgnoreCase(tel[0].trim())) {
            throw new VMsgException("vmsg no tel prop found: " + line);
        }
        entry.setNumber(SmsVmsgAction.toUtf8(tel[1]));
        expect("END:VCARD");
        expect("BEGIN:VBODY");
        boolean hasBox = false;
        boolean hasDate = false;
        while ((line = readNonEmptyLine()) != null) {
            String[] parts = line.split(":", 2);
            if (parts.length != 2) {
                throw new VMsgException("not a standard prop: " + line);
            }
            String tag = parts[0];
            String data = parts[1];
            if ("X-BOX".equalsIgnoreCase(tag)) {
                entry.setBox(parseBox(data));
                hasBox = true;
            } else if ("X-READ".equalsIgnoreCase(tag)) {
                entry.setRead(parseChoice(data, "UNREAD", "READ"));
            } else if ("X-LOCKED".equalsIgnoreCase(tag)) {
                entry.setLocked(parseChoice(data, "UNLOCKED", "LOCKED"));
            } else if ("X-TYPE".equalsIgnoreCase(tag)) {
                if (!"SMS".equalsIgnoreCase(data)) {
                    throw new VMsgException("unknown type: " + data);
                }
            } else if ("X-PROTOCOL".equalsIgnoreCase(tag)) {
                entry.setProtocol(parseInt(data));
            } else if ("Date".equalsIgnoreCase(tag)) {
                entry.setDate(parseDate(data));
                hasDate = true;
            } else if ("X-SIMID".equalsIgnoreCase(tag)) {
                entry.setSimId(parseInt(data));
            } else if ("X-IMSI".equalsIgnoreCase(tag)) {
                entry.setImsi(textOrNull(data));
            } else if ("X-UUID".equalsIgnoreCase(tag)) {
                entry.setUuid(textOrNull(data));
            } else if ("X-ISFAVORITE".equalsIgnoreCase(tag)) {
                entry.setFavorite(parseInt(data));
            } else if ("X-GROUPMSGID".equalsIgnoreCase(tag)) {
                entry.setGroupMsgId(textOrNull(data));
            } else if ("X-ASSOCIATIONID".equalsIgnoreCase(tag)) {
                entry.setAssociationId(Long.parseLong(data.trim()));
            } else if (tag.toUpperCase().startsWith("SUBJECT")) {
                if (!hasBox || !hasDate) {
                    throw new VMsgException("vbody lacks box or date");
                }
                StringBuilder body = new StringBuilder(data);
                while ((line = reader.readLine()) != null && !"END:VBODY".equalsIgnoreCase(line.trim())) {
                    body.append("\r\n").append(line);
                }
                if (line == null) {
                    throw new VMsgException("no END:VBODY");
                }
                entry.setContent(SmsVmsgAction.parseVmsgText(body.toString()));
                expect("END:VMSG");
                return entry;
            } else {
                AppLog.logDebugTagged(TAG, "pass unknown prop: " + tag);
            }
        }
        throw new VMsgException("no body found");
    }

    private void expect(String expected) throws IOException, VMsgException {
        String line = readNonEmptyLine();
        if (line == null || !expected.equalsIgnoreCase(line.trim())) {
            throw new VMsgException("expected " + expected + " but found " + line);
        }
    }

    private String readNonEmptyLine() throws IOException {
        String line;
        do {
            line = reader.readLine();
        } while (line != null && line.trim().length() == 0);
        return line;
    }

    /**
     * A field written from a missing value reads "null"; it is restored as no value.
     */
    private static String textOrNull(String data) {
        return TextUtils.isEmpty(data) || "null".equalsIgnoreCase(data.trim()) ? null : data;
    }

    private static int parseInt(String data) throws VMsgException {
        try {
            return Integer.parseInt(data.trim());
        } catch (NumberFormatException e) {
            throw new VMsgException("not a number: " + data);
        }
    }

    private static int parseChoice(String data, String zero, String one) throws VMsgException {
        if (zero.equalsIgnoreCase(data.trim())) {
            return 0;
        }
        if (one.equalsIgnoreCase(data.trim())) {
            return 1;
        }
        throw new VMsgException("unknown status: " + data);
    }

    private static int parseBox(String data) throws VMsgException {
        String box = data.trim();
        if ("INBOX".equalsIgnoreCase(box)) {
            return 1;
        }
        if ("SENDBOX".equalsIgnoreCase(box)) {
            return 2;
        }
        if ("DRAFTBOX".equalsIgnoreCase(box)) {
            return 3;
        }
        if ("OUTBOX".equalsIgnoreCase(box)) {
            return 4;
        }
        if ("FAILEDBOX".equalsIgnoreCase(box)) {
            return 5;
        }
        throw new VMsgException("unknown box: " + data);
    }

    private static long parseDate(String data) throws VMsgException {
        try {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(data.trim()).getTime();
        } catch (ParseException e) {
            throw new VMsgException("bad date: " + data);
        }
    }

    /**
     * Restores entry index unless it is already on the device. False when there is no such entry
     * or it has no number; true when it was queued or found present.
     */
    public boolean restoreEntry(int index) {
        if (index < 0 || index >= entries.size()) {
            return false;
        }
        VMsgEntry entry = entries.get(index);
        String number = entry.getNumber();
        if (TextUtils.isEmpty(number)) {
            AppLog.logErrorTagged(TAG, "current entry has no number");
            return false;
        }
        String date = String.valueOf(entry.getDate());
        String key = date + "|" + AddressNormalizer.normalize(number);
        String uuid = entry.getUuid();
        boolean duplicate = !TextUtils.isEmpty(uuid) ? uuids.contains(uuid) : dateAddressKeys.contains(key);
        if (duplicate && entry.isFavorite() == 0) {
            AppLog.logDebugTagged(TAG, "skip a message already present");
            return true;
        }
        ContentValues values = buildValues(entry, number);
        ContentProviderOperation operation;
        if (duplicate && !TextUtils.isEmpty(uuid)) {
            // A favourite already present is updated, so its favourite flag comes back.
            operation = ContentProviderOperation.newUpdate(SmsProvider.SMS_URI).withValues(values)
                    .withSelection("uuid=?", new String[]{uuid}).build();
        } else {
            operation = ContentProviderOperation.newInsert(SmsProvider.SMS_URI).withValues(values).build();
        }
        pendingOperations.add(operation);
        if (!TextUtils.isEmpty(uuid)) {
            uuids.add(uuid);
        }
        dateAddressKeys.add(key);
        if (pendingOperations.size() >= 100) {
            flush();
        }
        return true;
    }

    private ContentValues buildValues(VMsgEntry entry, String number) {
        ContentValues values = new ContentValues();
        values.put("type", entry.getBox());
        values.put("date", entry.getDate());
        values.put("date_sent", entry.getDate());
        values.put("protocol", entry.getProtocol());
        values.put("read", entry.getRead());
        values.put("seen", entry.getRead());
        values.put("address", number);
        values.put("body", entry.getContent());
        values.put("locked", entry.getLocked());
        // The vendor columns are written only where the provider has them.
        putIfColumn(values, "association_id", entry.getAssociationId() == -1 ? entry.getDate() : entry.getAssociationId());
        if (!TextUtils.isEmpty(entry.getGroupMsgId())) {
            putIfColumn(values, "group_msg_id", entry.getGroupMsgId());
        }
        if (!TextUtils.isEmpty(entry.getImsi())) {
            putIfColumn(values, "imsi", entry.getImsi());
        }
        if (!TextUtils.isEmpty(entry.getUuid())) {
            putIfColumn(values, "uuid", entry.getUuid());
        }
        if (entry.getSimId() != -1) {
            putIfColumn(values, "sim_id", entry.getSimId());
        }
        putIfColumn(values, "is_favorite", entry.isFavorite());
        Long threadId = threadIds.get(number);
        if (threadId != null && threadId >= 0) {
            values.put("thread_id", threadId);
        }
        return values;
    }

    private void putIfColumn(ContentValues values, String column, Object value) {
        if (!columnNames.contains(column)) {
            return;
        }
        if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else {
            values.put(column, String.valueOf(value));
        }
    }

    private void flush() {
        if (pendingOperations.isEmpty()) {
            return;
        }
        try {
            resolver.applyBatch(SmsProvider.SMS_URI.getAuthority(), pendingOperations);
        } catch (Exception e) {
            AppLog.logErrorTaggedWithException(TAG, "insert sms", e);
        }
        pendingOperations.clear();
    }

    /**
     * Writes the messages still queued and releases the stream.
     */
    public void close() {
        flush();
        try {
            reader.close();
        } catch (IOException e) {
            AppLog.logErrorTaggedWithException(TAG, "close", e);
        }
        entries.clear();
        uuids.clear();
        dateAddressKeys.clear();
        threadIds.clear();
        Cursor cursor = null;
        try {
            cursor = resolver.query(Uri.withAppendedPath(SmsProvider.MMS_SMS_URI, "conversations"),
                    null, null, null, null);
            AppLog.logDebugTagged(TAG, "conversations after restore: " + (cursor == null ? -1 : cursor.getCount()));
        } catch (Exception e) {
            AppLog.logErrorTaggedWithException(TAG, "count conversations", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stops parseAll() after the block in hand.
     */
    public void abort() {
        aborted = true;
    }
}
