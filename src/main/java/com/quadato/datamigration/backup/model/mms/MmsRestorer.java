package com.quadato.datamigration.backup.model.mms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Xml;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPersister;
import com.quadato.datamigration.backup.utils.SystemUtils;
import com.quadato.datamigration.data.exception.MmsPduException;
import com.quadato.datamigration.util.MzLog;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Restores the messages of a backup's Mms folder: the records of mms_backup.xml, each with its
 * N.pdu file (and, for linked-file messages, the attachment copied into folder N). A message the
 * provider already holds (same uuid, or same box, date and message id) is not added again.
 * restoreAt may be called from several threads at once.
 */
public class MmsRestorer {

    private static final String TAG = "MmsRestorer";

    private final Context context;
    private final ContentResolver resolver;
    private final String dir;
    private final String xmlPath;
    private final List<MmsEntry> records = Collections.synchronizedList(new ArrayList<MmsEntry>());
    private Set<String> uuids;
    private Set<String> messageKeys;

    public MmsRestorer(Context context, String dir, String xmlPath) {
        this.context = context;
        this.resolver = context.getContentResolver();
        this.dir = dir;
        this.xmlPath = xmlPath;
    }

    /**
     * Number of .pdu files in the folder; 0 when it is missing.
     */
    public int countPduFiles() {
        String[] names = new File(dir).list(new FilenameFilter() {
            @Override
            public boolean accept(File folder, String name) {
                return name.endsWith(".pdu");
            }
        });
        return names == null ? 0 : names.length;
    }

    /**
     * Remembers the uuids of the messages already stored.
     */
    public void cacheUuids() {
        Set<String> found = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = resolver.query(MmsUris.mmsUri, new String[]{"uuid"}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String uuid = cursor.getString(0);
                if (!TextUtils.isEmpty(uuid)) {
                    found.add(uuid);
                }
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "cacheUuids", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        uuids = Collections.synchronizedSet(found);
        // Messages without a uuid are matched by their box, date and message id.
        cacheMessageKeys();
    }

    /**
     * Remembers box, date and message id of the messages already stored.
     */
    public void cacheMessageKeys() {
        Set<String> found = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = resolver.query(MmsUris.mmsUri, new String[]{"msg_box", "date", "m_id"}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                found.add(messageKey(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "cacheMessageKeys", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        messageKeys = Collections.synchronizedSet(found);
    }

    private static String messageKey(int msgBox, String date, String messageId) {
        return msgBox + "|" + date + "|" + messageId;
    }

    /**
     * Reads the records of mms_backup.xml, in file order; empty when it is missing or unreadable.
     */
    public List<MmsEntry> readRecords() {
        records.clear();
        File xmlFile = new File(xmlPath);
        if (!xmlFile.exists()) {
            MzLog.errorMessage(TAG, "no " + xmlPath);
            return new ArrayList<>(records);
        }
        InputStream in = null;
        try {
            in = new FileInputStream(xmlFile);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "record".equals(parser.getName())) {
                    records.add(readEntry(parser));
                }
            }
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "readRecords", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    MzLog.errorWithException(TAG, "readRecords close", e);
                }
            }
        }
        return new ArrayList<>(records);
    }

    private static MmsEntry readEntry(XmlPullParser parser) {
        MmsEntry entry = new MmsEntry();
        entry.setId(parser.getAttributeValue(null, "_id"));
        entry.setMsgBox(toInt(parser.getAttributeValue(null, "msg_box"), 1));
        entry.setMessageId(parser.getAttributeValue(null, "message_id"));
        entry.setDate(parser.getAttributeValue(null, "date"));
        entry.setDateSent(parser.getAttributeValue(null, "sent"));
        entry.setRead(toInt(parser.getAttributeValue(null, "isread"), 1));
        entry.setSeen(toInt(parser.getAttributeValue(null, "seen"), 1));
        entry.setLocked(toInt(parser.getAttributeValue(null, "islocked"), 0));
        entry.setAssociationId(toLong(parser.getAttributeValue(null, "associationid"), -1));
        entry.setProtocol(toInt(parser.getAttributeValue(null, "protocol"), 1));
        entry.setFavorite(toInt(parser.getAttributeValue(null, "is_favorite"), 0));
        entry.setSize(toInt(parser.getAttributeValue(null, "m_size"), 0));
        entry.setAddress(parser.getAttributeValue(null, "address"));
        entry.setImsi(parser.getAttributeValue(null, "imsi"));
        entry.setUuid(parser.getAttributeValue(null, "uuid"));
        entry.setFileLink(parser.getAttributeValue(null, "file_link"));
        entry.setSlideshowDescription(parser.getAttributeValue(null, "slideshow_description"));
        entry.setSimId(toInt(parser.getAttributeValue(null, "sim_id"), -1));
        return entry;
    }

    private static int toInt(String value, int fallback) {
        try {
            return TextUtils.isEmpty(value) ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long toLong(String value, long fallback) {
        try {
            return TextUtils.isEmpty(value) ? fallback : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private boolean isStored(MmsEntry entry) {
        if (uuids != null && !TextUtils.isEmpty(entry.getUuid()) && uuids.contains(entry.getUuid())) {
            return true;
        }
        if (messageKeys == null) {
            cacheMessageKeys();
        }
        return messageKeys.contains(messageKey(entry.getMsgBox(), entry.getDate(), entry.getMessageId()));
    }

    /**
     * Restores record index (as read by readRecords). Returns true when the message is in the
     * provider afterwards (restored now or already there), false when its .pdu file is missing or
     * the provider refused it. Throws MmsPduException for a .pdu file that does not parse.
     */
    public boolean restoreAt(int index) throws MmsPduException, IOException {
        if (index < 0 || index >= records.size()) {
            return false;
        }
        MmsEntry entry = records.get(index);
        if (TextUtils.isEmpty(entry.getId())) {
            return false;
        }
        File pduFile = new File(dir, entry.getId());
        if (!pduFile.exists()) {
            MzLog.errorMessage(TAG, "missing " + pduFile);
            return false;
        }
        if (isStored(entry)) {
            MzLog.debugWithTag(TAG, "already stored: " + entry.getId());
            return true;
        }
        GenericPdu pdu = new PduParser(readFile(pduFile), true).parse();
        if (pdu == null) {
            throw new MmsPduException("cannot parse " + pduFile);
        }
        Uri box = entry.getMsgBox() == 2 ? Telephony.Mms.Sent.CONTENT_URI : Telephony.Mms.Inbox.CONTENT_URI;
        Uri uri;
        try {
            uri = PduPersister.getPduPersister(context).persist(pdu, box, true, false, null);
        } catch (com.google.android.mms.MmsException e) {
            MzLog.errorWithException(TAG, "persist " + entry.getId(), e);
            return false;
        }
        if (uri == null) {
            return false;
        }
        updateRow(uri, entry);
        restoreLinkedFile(entry);
        if (!TextUtils.isEmpty(entry.getUuid()) && uuids != null) {
            uuids.add(entry.getUuid());
        }
        messageKeys.add(messageKey(entry.getMsgBox(), entry.getDate(), entry.getMessageId()));
        return true;
    }

    /**
     * Puts back the row fields the PDU does not carry: dates, message id, read and lock states
     * and, on devices with the extended columns, the Flyme fields.
     */
    private void updateRow(Uri uri, MmsEntry entry) {
        ContentValues values = new ContentValues();
        // The composed PDU leaves the message id out; isStored matches on it, so without it a
        // second restore added every message again.
        if (!TextUtils.isEmpty(entry.getMessageId())) {
            values.put("m_id", entry.getMessageId());
        }
        if (!TextUtils.isEmpty(entry.getDate())) {
            values.put("date", toLong(entry.getDate(), 0));
        }
        if (!TextUtils.isEmpty(entry.getDateSent())) {
            values.put("date_sent", toLong(entry.getDateSent(), 0));
        }
        values.put("read", entry.getRead() < 0 ? 1 : entry.getRead());
        values.put("seen", entry.getSeen());
        values.put("locked", entry.getLocked());
        resolver.update(uri, values, null, null);
        if (!SystemUtils.isSupportedDevice()) {
            return;
        }
        ContentValues extended = new ContentValues();
        extended.put("protocol", entry.getProtocol());
        extended.put("is_favorite", entry.getFavorite());
        extended.put("association_id", entry.getAssociationId());
        if (!TextUtils.isEmpty(entry.getUuid())) {
            extended.put("uuid", entry.getUuid());
        }
        if (!TextUtils.isEmpty(entry.getImsi())) {
            extended.put("imsi", entry.getImsi());
        }
        if (entry.getSimId() >= 0) {
            extended.put("sim_id", entry.getSimId());
        }
        if (entry.isAttachment()) {
            extended.put("file_link", entry.getFileLink());
            extended.put("slideshow_description", entry.getSlideshowDescription());
        }
        try {
            resolver.update(uri, extended, null, null);
        } catch (Exception e) {
            MzLog.errorWithException(TAG, "extended columns not stored for " + uri, e);
        }
    }

    /**
     * Copies a linked-file attachment (saved as folder N beside N.pdu) back to its path when that
     * file is gone. Links that are content uris are left alone.
     */
    private void restoreLinkedFile(MmsEntry entry) {
        String link = entry.getFileLink();
        if (!entry.isAttachment() || TextUtils.isEmpty(link) || link.startsWith("content://")) {
            return;
        }
        String target = link.startsWith("file://") ? Uri.parse(link).getPath() : link;
        String num = entry.getId().replace(".pdu", "");
        File saved = new File(dir + File.separator + num, link.substring(link.lastIndexOf(File.separator) + 1));
        File targetFile = new File(target);
        if (!saved.exists() || targetFile.exists()) {
            return;
        }
        File parent = targetFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(saved);
            out = new FileOutputStream(targetFile);
            byte[] buffer = new byte[10240];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            MzLog.errorWithException(TAG, "restoreLinkedFile " + target, e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[10240];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                MzLog.errorWithException(TAG, "close", e);
            }
        }
    }

    /**
     * Drops the cached records and keys once the restore is over.
     */
    public void clearCaches() {
        records.clear();
        if (uuids != null) {
            uuids.clear();
        }
        if (messageKeys != null) {
            messageKeys.clear();
        }
    }
}
