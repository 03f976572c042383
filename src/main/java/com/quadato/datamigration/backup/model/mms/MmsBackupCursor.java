/*
 * Backs up MMS messages: a constructor queries the MMS provider for inbox and sent rows of m_type
 * 128 or 132, newest first, either all at once or per SIM into one merged cursor. The caller moves
 * the cursor and calls getPdu for each row. getPdu fills an MmsEntry from the row's columns,
 * copies the attachment file for attachment-protocol rows, then loads the message through
 * MmsPersister and encodes it with PduEncoder. Each entry whose encoding succeeds is kept in
 * mmsEntries, so writeXml must run after the rows are read, because it writes exactly those
 * entries as an XML index. close releases the cursor.
 */
package com.quadato.datamigration.backup.model.mms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import addressing.ThreadAddressHelper;
import com.google.android.mms.pdu.GenericPdu;
import com.quadato.datamigration.data.exception.MmsException;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.SimUtils;
import com.quadato.datamigration.backup.utils.SystemUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * use Cursor to iterate over all the message to be backuped,
 * and encode the message at the current position as a PDU.
 */
public class MmsBackupCursor {
    /**
     * Suffix added to the caller's row number to form each entry's id, e.g. num 3 gives "3.pdu".
     */
    private static String PDU_EXTENSION = ".pdu";
    //when quering all thread,cursor  should be closed
    private Cursor cursor;
    private ContentResolver contentResolver;
    private MmsPersister pduPersister;
    private Context context;
    /**
     * Keyed by an attachment's raw file link and valued by whether that link resolved to a regular
     * file; shared by all rows read through this object, so rows with the same link reuse one
     * lookup.
     */
    HashMap<String, Boolean> partExistsMap = new HashMap<String, Boolean>();
    //save all mms information
    List<MmsEntry> mmsEntries = new ArrayList<>();
    /**
     * Set by queryMmsForSims; switches readPdu to the simProjection positions (sim_id at 16,
     * thread_id at 17) and makes writeXml add a sim_id attribute.
     */
    private boolean simMode = false;

    /**
     * Positions of the columns in fullProjection, and in simProjection for indexes 0 to 15;
     * basicProjection has a shorter layout, so readPdu reads that one by literal index.
     */
    private static int idColumn = 0;
    private static int msgBoxColumn = 1;
    private static int mIdColumn = 2;
    private static int dateColumn = 3;
    private static int dateSentColumn = 4;
    private static int readColumn = 5;
    private static int seenColumn = 6;
    private static int lockedColumn = 7;
    private static int associationIdColumn = 8;
    private static int protocolColumn = 9;
    private static int favoriteColumn = 10;
    private static int sizeColumn = 11;
    private static int imsiColumn = 12;
    private static int uuidColumn = 13;
    private static int fileLinkColumn = 14;
    private static int slideshowDescriptionColumn = 15;
    /**
     * Index 16 is thread_id only in fullProjection; in simProjection it holds sim_id, which
     * readPdu reads through this constant in SIM mode.
     */
    private static int threadIdColumn = 16;

    /**
     * Used when SystemUtils.isSupportedDevice is true; its order must match the index constants
     * above.
     */
    private String[] fullProjection = {
            "_id",
            "msg_box",
            "m_id",
            "date",
            "date_sent",
            "read",
            "seen",
            "locked",
            "association_id",
            "protocol",
            "is_favorite",
            "m_size",
            "imsi",
            "uuid",
            "file_link",
            "slideshow_description",
            "thread_id"
    };
    /*for devices without the extended mms columns*/
    private String[] basicProjection = {
            "_id",
            "msg_box",
            "m_id",
            "date",
            "date_sent",
            "read",
            "seen",
            "locked",
            "m_size",
            "thread_id"
    };
    /**
     * Same columns as fullProjection with sim_id inserted before thread_id, which moves thread_id
     * to index 17.
     */
    private String[] simProjection = {
            "_id",
            "msg_box",
            "m_id",
            "date",
            "date_sent",
            "read",
            "seen",
            "locked",
            "association_id",
            "protocol",
            "is_favorite",
            "m_size",
            "imsi",
            "uuid",
            "file_link",
            "slideshow_description",
            "sim_id",
            "thread_id"
    };

    /**
     * The query runs here, so the cursor is ready right after construction and sits before its
     * first row.
     */
    public MmsBackupCursor(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.pduPersister = MmsPersister.getInstance(this.context);
        queryMms();
    }

    /**
     * If neither per-SIM query returns a cursor, cursor stays null and getCount reports 0.
     */
    public MmsBackupCursor(Context context, int[] simIds) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.pduPersister = MmsPersister.getInstance(this.context);
        queryMmsForSims(simIds);

    }

    private void savePartFile(int num, MmsEntry entry, String dirPath) {
        String newDirPath = dirPath + File.separator + num;
        File dirFile = new File(newDirPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        String fileLink = entry.getFileLink();
        if (TextUtils.isEmpty(fileLink)) {
            AppLog.logDebug(">>>>>>flyme attachment is null");
            return;
        }
        // With no separator in the link, lastIndexOf gives -1, so the whole link becomes the file
        // name.
        String partNamePath = newDirPath + File.separator + fileLink.substring(fileLink.lastIndexOf(File.separator) + 1);
        String sourcePath = null;
        sourcePath = parseFilePath(fileLink);
        if (TextUtils.isEmpty(sourcePath)) {
            return;
        }
        // With isOverWrite false, a file already at partNamePath is kept and counted as copied.
        copyFile(sourcePath, partNamePath, false);
    }

    /**
     * read pdu from the database
     */
    private byte[] readPdu(int num, String dirPath) {
        try {

            // The provider row id, used below to build the message Uri; it differs from the entry
            // id, which comes from the caller's running number num.
            String mId = String.valueOf(cursor.getInt(idColumn));
            String mmsIdStr = num + PDU_EXTENSION;
            MmsEntry mmsEntry = new MmsEntry();
            mmsEntry.setId(mmsIdStr);
            mmsEntry.setMsgBox(cursor.getInt(msgBoxColumn));
            mmsEntry.setMessageId(cursor.getString(mIdColumn));
            mmsEntry.setDate(cursor.getString(dateColumn));
            mmsEntry.setDateSent(cursor.getString(dateSentColumn));
            mmsEntry.setRead(cursor.getInt(readColumn));
            mmsEntry.setSeen(cursor.getInt(seenColumn));
            mmsEntry.setLocked(cursor.getInt(lockedColumn));
            // The extended columns are only in the projections that queryMms uses on supported
            // devices; the else branch reads basicProjection's shorter layout.
            if (SystemUtils.isSupportedDevice()) {
                mmsEntry.setSize(cursor.getInt(sizeColumn));
                mmsEntry.setAssociationId(cursor.getLong(associationIdColumn));
                // Protocol must be set before isAttachment is consulted, since isAttachment
                // compares it with 2.
                mmsEntry.setProtocol(cursor.getInt(protocolColumn));
                mmsEntry.setFavorite(cursor.getInt(favoriteColumn));
                mmsEntry.setImsi(cursor.getString(imsiColumn));
                mmsEntry.setUuid(cursor.getString(uuidColumn));
                // Only attachment rows (protocol 2) read a file link and slideshow description;
                // other rows keep MmsEntry's empty-string defaults.
                if (mmsEntry.isAttachment()) {
                    mmsEntry.setFileLink(cursor.getString(fileLinkColumn));
                    mmsEntry.setSlideshowDescription(cursor.getString(slideshowDescriptionColumn));
                }
                // In SIM mode thread_id sits at index 17 because sim_id occupies 16.
                if (simMode) {
                    mmsEntry.setSimId(cursor.getInt(threadIdColumn));
                    // The address stored is whatever ThreadAddressHelper.getThreadId returns for
                    // the row id, message box and thread id.
                    mmsEntry.setAddress(ThreadAddressHelper.getThreadId(String.valueOf(cursor.getInt(idColumn)),
                            cursor.getInt(msgBoxColumn),
                            cursor.getLong(17),
                            contentResolver));
                } else {
                    // fullProjection puts thread_id at index 16.
                    mmsEntry.setAddress(ThreadAddressHelper.getThreadId(String.valueOf(cursor.getInt(idColumn)),
                            cursor.getInt(msgBoxColumn),
                            cursor.getLong(16),
                            contentResolver));
                }
                // A part is copied only when its link is in partExistsMap with the value true.
                // Links missing from the map are skipped without logging.
                // The map is filled here, once per link (nothing filled it, so no part was ever
                // copied).
                if (mmsEntry.isAttachment() && !TextUtils.isEmpty(mmsEntry.getFileLink())
                        && !partExistsMap.containsKey(mmsEntry.getFileLink())) {
                    // A link counts as present only if it resolves to a non-empty path naming a
                    // regular file; directories and content Uris with no _data row count as
                    // absent.
                    String partPath = parseFilePath(mmsEntry.getFileLink());
                    partExistsMap.put(mmsEntry.getFileLink(),
                            !TextUtils.isEmpty(partPath) && new File(partPath).isFile());
                }
                if (mmsEntry.isAttachment() && partExistsMap.containsKey(mmsEntry.getFileLink())) {
                    if (partExistsMap.get(mmsEntry.getFileLink())) {
                        // savePartFile reports nothing back, so a failed copy does not stop the
                        // PDU from being encoded or the entry from being kept.
                        savePartFile(num, mmsEntry, dirPath);
                    } else {
                        AppLog.logInfo("flyme part not exists!");
                    }
                }
            } else {
                // basicProjection layout: m_size at 8 and thread_id at 9.
                mmsEntry.setSize(cursor.getInt(8));
                mmsEntry.setAddress(ThreadAddressHelper.getThreadId(String.valueOf(cursor.getInt(idColumn)),
                        cursor.getInt(msgBoxColumn),
                        cursor.getLong(9),
                        contentResolver));
                // Columns missing from the basic layout get fixed values; protocol 1 makes
                // isAttachment false, so these rows never copy a file.
                mmsEntry.setUuid("");
                mmsEntry.setImsi("");
                mmsEntry.setProtocol(1);
                mmsEntry.setAssociationId(-1);
                mmsEntry.setFavorite(0);
            }
            GenericPdu pdu = pduPersister.load(Uri.withAppendedPath(MmsUris.mmsUri, mId), mmsEntry);
            // The encoding is chosen by the entry's protocol, so basic-layout rows are always
            // encoded as protocol 1.
            byte[] result = new PduEncoder(context, pdu, mmsEntry.getProtocol()).encode();
            if (result == null) {
                return null;
            }
            // Only rows that encode successfully reach mmsEntries, which keeps the XML index in
            // step with the PDUs the caller writes; an attachment copied earlier stays on disk
            // even when encoding fails.
            mmsEntries.add(mmsEntry);
            return result;
        } catch (MmsException e) {
            AppLog.logErrorWithException("loading pdu failed", e);
        } catch (Exception e) {
            AppLog.logErrorWithException("has some exception = ", e);
            // IllegalArgumentException gets one extra log line; every exception path ends in the
            // null return below.
            if (e instanceof IllegalArgumentException) {
                AppLog.logError("because tr_id is null and it is a expired message");
            }
        }
        // null, which the caller counts as a failure (an empty array was written as an empty
        // .pdu file and counted as a success).
        return null;
    }

    /**
     * copy file from the source path to dest path.
     * <p/>
     * an already existing dest file counts as success without copying;
     * with isOverWrite it is deleted first.
     */
    private boolean copyFile(String sourcePath, String destPath, boolean isOverWrite) {
        // Checks run in order: empty destination, then missing or non-regular source, then
        // existing destination, then missing parent folder; each failure returns false before any
        // stream is opened.
        if (TextUtils.isEmpty(destPath)) {
            AppLog.logDebug(">>>the destFile name is null");
            return false;
        }
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            AppLog.logDebug(">>>>>>source file  " + sourcePath + " " + "not exists");
            return false;
        } else {
            if (!sourceFile.isFile()) {
                AppLog.logDebug(">>>>>src file>" + sourcePath + "is not a file");
                return false;
            }
        }
        File desFile = new File(destPath);
        if (desFile.exists()) {
            if (isOverWrite) {
                AppLog.logDebug(">>>>dest file >>" + destPath + "is exists, will delete it");
                if (!desFile.delete()) {
                    AppLog.logDebug(">>>>>>>>>copy file failed, delete dest file " + destPath + "failed.");
                    return false;
                }
            }
            return true;

        } else {
            // Parent folders are created as needed, and mkdirs returning false counts as a
            // failure.
            if (!desFile.getParentFile().exists()) {
                AppLog.logDebug(">>>>>dest file is not exists, will create it");
                if (!desFile.getParentFile().mkdirs()) {
                    AppLog.logDebug(">>>>>copy file failed , create dest file failed.");
                    return false;
                }
            }
        }
        // Declared outside the try so that finally can close whichever streams were opened.
        FileInputStream fis = null;
        OutputStream fos = null;
        try {
            fis = new FileInputStream(sourceFile);
            fos = new FileOutputStream(desFile);
            // Copies in 10 KB chunks, writing only the len bytes actually read each time.
            byte[] buf = new byte[10 * 1024];
            int len = 0;
            while ((len = fis.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            AppLog.logDebug(">>>>backup>>copy file success!!!");
            return true;
        } catch (Exception e) {
            AppLog.logDebug(">>>>>>restore copy file failed!!" + e.getMessage());
        } finally {
            // The output is closed before the input; a close failure is only logged, so the other
            // stream is still closed.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    AppLog.logDebug("copyFile 1 -> " + e);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    AppLog.logDebug("copyFile 2 -> " + e);
                }
            }
        }
        return false;
    }

    /**
     * query all received and sent mms (m_type 132 and 128) from the inbox and sent box
     */
    private void queryMms() {
        // Resets SIM mode so that readPdu and writeXml use the non-SIM layout.
        this.simMode = false;
        // The projection must match the branch readPdu takes, because both test
        // SystemUtils.isSupportedDevice.
        if (SystemUtils.isSupportedDevice()) {
            this.cursor = this.contentResolver.query(MmsUris.mmsUri,
                    this.fullProjection,
                    "(msg_box = 1 OR msg_box = 2) AND (m_type = 128 OR m_type = 132)",
                    null/* selection args */,
                    "date DESC");
        } else {
            this.cursor = this.contentResolver.query(MmsUris.mmsUri,
                    this.basicProjection,
                    "(msg_box = 1 OR msg_box = 2) AND (m_type = 128 OR m_type = 132)",
                    null/* selection args */,
                    "date DESC");
        }

    }

    /**
     * Only one card's IMSI is read. Id 1 selects rows whose imsi equals it, and any other id
     * selects rows whose imsi differs from it, or any non-null imsi when no IMSI is available.
     * With no IMSI available, id 1 compares imsi with null and so selects no rows.
     * More than two ids overflow cursorArr.
     */
    private void queryMmsForSims(int[] simIds) {
        // Two slots, filled in simIds order; a slot that gets no query result stays null.
        Cursor[] cursorArr = new Cursor[2];
        String imsi = SimUtils.getImsi(context, 1);
        for (int i = 0; i < simIds.length; i++) {
            int currentSimId = simIds[i];
            AppLog.logDebug(">>>>>currentsimId = " + currentSimId);
            simMode = true;
            if (currentSimId == 1) {
                // The IMSI is pasted into the selection as a bare value, not as a selection
                // argument; with IMSI "123" the clause ends in "imsi = 123".
                cursorArr[i] = this.contentResolver.query(MmsUris.mmsUri,
                        this.simProjection,
                        "(msg_box = 1 OR msg_box = 2) AND (m_type = 128 OR m_type = 132) AND imsi = " +
                                (TextUtils.isEmpty(imsi) ? "null" : imsi),
                        null/* selection args */,
                        "date DESC");

            } else {
                // Example: IMSI "123" gives "imsi != 123", and an empty IMSI gives "imsi is not
                // null".
                cursorArr[i] = this.contentResolver.query(MmsUris.mmsUri,
                        this.simProjection,
                        "(msg_box = 1 OR msg_box = 2) AND (m_type = 128 OR m_type = 132) AND " +
                                (TextUtils.isEmpty(imsi) ? " imsi is not null" : "imsi != " + imsi),
                        null/* selection args */,
                        "date DESC");

            }

        }
        // The merge is built when at least one query returned a cursor; MergeCursor reads the
        // slots in order, so the first id's rows come before the second's, each block sorted by
        // date separately.
        if (cursorArr[0] != null || cursorArr[1] != null) {
            this.cursor = new MergeCursor(cursorArr);
        }
    }

    private String parseFilePath(String path) {
        AppLog.logDebug(">>>>>>>>>>parseFilePath   filePath = " + path);
        String filePath = "";
        if (TextUtils.isEmpty(path)) {
            return filePath;
        }
        if (path.startsWith("file://")) {
            Uri fileUri = Uri.parse(path);
            filePath = fileUri.getPath();
            AppLog.logDebug(">>>>>file>>>path = " + filePath);
        } else if (path.startsWith("content://")) {
            Uri imageUri = Uri.parse(path);
            Cursor imageCursor = contentResolver.query(imageUri,
                    new String[]{"_data"},
                    null,
                    null,
                    null);
            // A null cursor or zero rows leaves filePath as ""; once a cursor is obtained it is
            // closed on every path, and the _data value itself may come back null.
            if (imageCursor != null) {
                try {
                    if (imageCursor.getCount() != 0) {
                        if (imageCursor.moveToFirst()) {
                            filePath = imageCursor.getString(0);
                            AppLog.logDebug(">>>content>>path = " + filePath);
                        }
                    }
                } catch (Exception e) {
                    AppLog.logDebug("parseFilePath -> " + e);
                } finally {
                    imageCursor.close();
                }
            }
        } else {
            filePath = path;
            AppLog.logDebug(">>>>>>real>>>path = " + filePath);
        }
        return filePath;
    }

    /**
     * Closing a MergeCursor closes each per-SIM cursor inside it; writeXml reads only mmsEntries,
     * so it still works after close.
     */
    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Zero when no query produced a cursor.
     */
    public int getCount() {
        if (cursor == null) {
            return 0;
        }
        return cursor.getCount();

    }

    /**
     * num names the entry ("<num>.pdu") and the attachment folder dirPath/num; call it once per
     * row after moving the cursor. It returns null on any failure.
     */
    public byte[] getPdu(int num, String dirPath) {
        return readPdu(num, dirPath);
    }

    /**
     * Call this before the first getPdu, since a fresh cursor sits before its first row.
     */
    public boolean moveToFirst() {
        return cursor.moveToFirst();
    }

    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    public boolean moveToPrevious() {
        return cursor.moveToPrevious();
    }


    /**
     * Writes, as UTF-8, one record element inside a root mms element for each entry in mmsEntries,
     * in the order getPdu added them. message_id, sent, imsi and uuid are left out when empty;
     * attachment records always get file_link and slideshow_description, possibly empty; sim_id
     * appears only in SIM mode. With no entries the document holds an mms element with no records.
     * An IOException returns false.
     */
    public boolean writeXml(File backupFile) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(backupFile);
            DataOutputStream mDos = new DataOutputStream(new BufferedOutputStream(fos));
            XmlSerializer mSerializer = Xml.newSerializer();
            mSerializer.setOutput(mDos, "UTF-8");

            // Put the <mms> tag
            mSerializer.startDocument("UTF-8", null);
            mSerializer.startTag(null, "mms");
            Iterator<MmsEntry> iterator = mmsEntries.iterator();
            MmsEntry mMmsEntry;
            while (iterator.hasNext()) {

                mMmsEntry = iterator.next();

                mSerializer.startTag(null, "record");

                // _id holds the entry's "<num>.pdu" name, not the provider row id, so it ties the
                // record to its PDU file.
                mSerializer.attribute(null, "_id", mMmsEntry.getId());
                mSerializer.attribute(null, "msg_box", String.valueOf(mMmsEntry.getMsgBox()));
                if (!TextUtils.isEmpty(mMmsEntry.getMessageId())) {
                    mSerializer.attribute(null, "message_id", mMmsEntry.getMessageId());
                }

                // date is always written; a null date becomes the text "null" through
                // String.valueOf, and the same holds for address below.
                mSerializer.attribute(null, "date", String.valueOf(mMmsEntry.getDate()));
                if (!TextUtils.isEmpty(mMmsEntry.getDateSent())) {
                    mSerializer.attribute(null, "sent", mMmsEntry.getDateSent());
                }
                mSerializer.attribute(null, "isread", String.valueOf(mMmsEntry.getRead()));
                mSerializer.attribute(null, "seen", String.valueOf(mMmsEntry.getSeen()));
                mSerializer.attribute(null, "islocked", String.valueOf(mMmsEntry.getLocked()));
                mSerializer.attribute(null, "associationid", String.valueOf(mMmsEntry.getAssociationId()));
                mSerializer.attribute(null, "protocol", String.valueOf(mMmsEntry.getProtocol()));
                mSerializer.attribute(null, "is_favorite", String.valueOf(mMmsEntry.getFavorite()));
                mSerializer.attribute(null, "m_size", String.valueOf(mMmsEntry.getSize()));
                mSerializer.attribute(null, "address", String.valueOf(mMmsEntry.getAddress()));
                if (!TextUtils.isEmpty(mMmsEntry.getImsi())) {
                    mSerializer.attribute(null, "imsi", mMmsEntry.getImsi());
                }
                if (!TextUtils.isEmpty(mMmsEntry.getUuid())) {
                    mSerializer.attribute(null, "uuid", mMmsEntry.getUuid());
                }
                if (mMmsEntry.isAttachment()) {

                    mSerializer.attribute(null, "file_link", TextUtils.isEmpty(mMmsEntry.getFileLink()) ? "" : mMmsEntry.getFileLink());
                    mSerializer.attribute(null, "slideshow_description", TextUtils.isEmpty(mMmsEntry.getSlideshowDescription()) ? "" : mMmsEntry.getSlideshowDescription());
                }
                if (simMode) {

                    mSerializer.attribute(null, "sim_id", String.valueOf(mMmsEntry.getSimId()));
                }


                mSerializer.endTag(null, "record");
            }
            mSerializer.endTag(null, "mms");
            mSerializer.endDocument();
            // Both the serializer and the data stream are flushed so that all buffered bytes reach
            // fos before the sync and close in finally.
            mSerializer.flush();
            mDos.flush();
            return true;
        } catch (IOException e) {
            AppLog.logErrorWithException("problem writing xml", e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    // android.os.FileUtils.sync is reached through reflection to force the data to
                    // storage before closing. Any reflection failure is logged, and the stream is
                    // still closed afterwards.
                    // sync is static, so no instance is made (the private constructor made
                    // newInstance throw, which skipped the sync and the close).
                    Class fileUtilsClass = Class.forName("android.os.FileUtils");
                    Method syncMethod = fileUtilsClass.getMethod("sync",
                            new Class[]{FileOutputStream.class});
                    syncMethod.invoke(null, fos);
                } catch (ClassNotFoundException e) {
                    AppLog.logErrorWithException("Throw Exception", e);
                } catch (IllegalAccessException e) {
                    AppLog.logErrorWithException("Throw Exception", e);
                } catch (InvocationTargetException e) {
                    AppLog.logErrorWithException("Throw Exception", e);
                } catch (NoSuchMethodException e) {
                    AppLog.logErrorWithException("Throw Exception", e);
                }
                // Closing fos ends the output; the buffered and data streams wrapped around it are
                // never closed themselves, which is why they were flushed above.
                try {
                    fos.close();
                } catch (IOException e) {
                    AppLog.logErrorWithException("problem closing backup xml", e);
                }

            }
        }
    }

}
