/*
 * Backs up SMS into one vMsg file and restores SMS from such a file as a single migration action.
 * On the sending side, prepareData checks the read-SMS permission, backupSms writes every message
 * from SmsCursorReader to backupPath, and the file size becomes the total length; when the action
 * is enabled, prepareData instead posts that file as a transfer task. On the receiving side,
 * onStart may block in checkDefaultSmsApp until refreshChannel or stopAction releases it, and
 * handleFile then runs restoreSms through VMsgParser. Static quoted-printable helpers encode
 * message bodies on write and decode them on read. cancelFlag is checked between messages in both
 * directions.
 */
package sms;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.Telephony;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.BlockingFlag;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.PermissionsUtils;
import com.quadato.datamigration.util.SystemUtils;

import app.migration.MigrationConfig;
import transfer.ActionEvent;
import transfer.MigrationItem;
import transfer.TransferManager;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Backup and recover SMS.
 *
 */
public class SmsVMsgAction extends ActionBase {

    private String backupPath;

    private BlockingFlag recoverLock;

    private SmsCursorReader smsReader = null;
    private VMsgParser smsRestorer = null;

    public SmsVMsgAction(Context cx, WeakReference<Handler> handlerRef) {
        super(cx, handlerRef);
        // Appends "Sms" to the cacheKey set by the base class, so the backup file is
        // cacheKey/Sms/sms.vmsg.
        cacheKey = cacheKey + File.separator + "Sms";
        backupPath = cacheKey + File.separator + "sms.vmsg";
        enabled = false;
        retryCount = 1;
        hidden = false;
        // priority is the icon getPriority() hands to ImageView.setImageResource, so it must name a
        // drawable; an integer or id resource there showed no icon.
        priority = R.drawable.priority_sms;
        actionType = 258;
        name = cx.getString(R.string.item_sms);
        nameResId = R.string.item_sms;
        // Starts at -1; backupSms replaces it with the row count.
        selectedCount = -1;
        skipCount = 519;
    }

    /**
     * selectedCount and count are set from the row count before anything is written, and no rows
     * returns false without creating the file.
     */
    private boolean backupSms() {
        MzLog.debugWithTag("VMsgAction",
                ">>>>> sms backup path:" + backupPath);

        FileOutputStream fos = null;
        Writer bw = null;

        try {

            if (null == smsReader) {
                smsReader = new SmsCursorReader(context);
            }

            int total = smsReader.getCount();
            selectedCount = total;
            count = total;
            if (total == 0) {
                MzLog.warn("VMsgAction", "total is 0!!!");
                return false;
            }
            MzLog.debugWithTag("VMsgAction", ">>>>>>backup sms tatal is " + total);
            ensureDir(cacheKey);
            ensureFile(backupPath);
            try {
                fos = new FileOutputStream(backupPath);
            } catch (FileNotFoundException e) {
                MzLog.errorWithException("VMsgAction",
                        "FileNotFoundException thrown", e);
            }
            bw = new BufferedWriter(new OutputStreamWriter(fos));

            // A message that fails, such as one with an unknown read status, is logged and
            // skipped, so the file keeps every other message.
            while (smsReader.advance()) {
                try {
                    bw.write(smsReader.getCurrentVMsg());
                } catch (Exception e) {
                    MzLog.errorWithException("VMsgAction", "throw :", e);
                }
                if (cancelFlag.get()) {
                    break;
                }
            }

            MzLog.debugWithTag("VMsgAction", "Successfully finished backup sms: " + backupPath);
            return true;
        } catch (IOException e) {
            MzLog.errorWithException("VMsgAction", "throw :", e);
            return false;
        } catch (Exception e) {
            MzLog.errorWithException("VMsgAction", "throw :", e);
            return false;
        } finally {
            // Close smsReader
            if (null != smsReader) {
                smsReader.close();
            }
            // Close the VMsg file.
            try {
                if (null != bw) {
                    bw.close();
                }
            } catch (IOException ioe) {
                MzLog.errorWithException("VMsgAction", "IOException is thrown during close(). " + "Ignored. ", ioe);
            }

            // A return in finally overrides the earlier return true, so a cancelled backup reports
            // false even though a partial file was written.
            if (cancelFlag.get()) {
                return false;
            }
        }
    }

    /**
     * Encodes text to bytes with fromCharset, then reads those bytes back as toCharset. For
     * example, a string holding "Ã©" (bytes C3 A9 in ISO-8859-1) becomes "é" when read as UTF-8.
     * Returns text itself when the names match, ignoring case, and null when toCharset is
     * unsupported.
     */
    public static final String recodeString(String text, String fromCharset, String toCharset) {
        if (fromCharset.equalsIgnoreCase(toCharset)) {
            return text;
        }

        ByteBuffer bb = Charset.forName(fromCharset).encode(text);
        byte[] data = new byte[bb.remaining()];
        bb.get(data);

        try {
            return new String(data, toCharset);
        } catch (UnsupportedEncodingException e) {
            MzLog.errorMessage("VMsgAction", "Failed to encode: charset=" + toCharset);
            return null;
        }
    }

    /**
     * Recovers text whose UTF-8 bytes were read as ISO-8859-1 characters, as in recodeString's
     * example.
     */
    public static final String latin1ToUtf8(String text) {
        return recodeString(text, "ISO-8859-1", "UTF-8");
    }

    /**
     * charset turns the text back into bytes before decoding, and encodedChasrset reads the
     * decoded bytes as the result.
     */
    public static String decodeQuotedPrintableText(String quotedPrintableText, boolean strictLineBreaking,
            String charset, String encodedChasrset) {
        StringBuilder rawText = new StringBuilder();

        int strSize = quotedPrintableText.length();
        for (int i = 0; i < strSize; i++) {
            final char ch = quotedPrintableText.charAt(i);
            if (ch == '=' && i < strSize - 1) {
                // "=" followed by a space or tab keeps only the whitespace
                final char next = quotedPrintableText.charAt(i + 1);
                if (next == ' ' || next == '\t') {
                    rawText.append(next);
                    i++;
                    continue;
                }
            }
            rawText.append(ch);
        }

        // Hard line breaks are removed here: the lines are joined with no separator, so a break
        // inside a message only survives as an escaped byte such as "=0A", which
        // encodeQuotedPrintable writes.
        String[] lines;
        // strictLineBreaking splits only on CRLF. Otherwise CR, LF and CRLF each end a line, and a
        // trailing empty segment is dropped.
        if (strictLineBreaking) {
            String string = rawText.toString();
            // String.split drops trailing empty strings, so blank lines at the end vanish in
            // strict mode too.
            lines = string.split("\r\n");
        } else {

            StringBuilder builder = new StringBuilder();
            strSize = rawText.length();
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < strSize; i++) {
                final char ch = rawText.charAt(i);
                if (ch == '\n') {
                    MzLog.debugSimple("vmsg_util \\n" + builder.toString());
                    list.add(builder.toString());
                    builder = new StringBuilder();
                } else if (ch == '\r') {
                    MzLog.debugSimple("vmsg_util \\r" + builder.toString());
                    list.add(builder.toString());
                    builder = new StringBuilder();
                    if ((i < strSize - 1)
                            && (rawText.charAt(i + 1) == '\n')) {
                        i++;
                    }
                } else {
                    builder.append(ch);
                }
            }
            String tmp = builder.toString();
            if (tmp.length() > 0) {
                list.add(tmp);
            }
            lines = (String[]) list.toArray(new String[0]);
        }

        rawText = new StringBuilder();
        for (String line : lines) {
            // A trailing "=" marks a soft break and is dropped before the lines are joined.
            if (line.endsWith("=")) {
                line = line.substring(0, line.length() - 1);
            }
            rawText.append(line);
        }

        String ret = rawText.toString();
        if (TextUtils.isEmpty(ret)) {
            MzLog.warn("VMsgAction", "Given raw string is empty.");
        }

        byte[] buffer = null;

        try {
            // With ISO-8859-1, each char up to 0xFF maps to one byte, so the escapes reach the
            // decoder unchanged.
            buffer = ret.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            MzLog.warn("VMsgAction", "Failed to decode: " + charset);
            buffer = ret.getBytes();
        }
        try {
            // If the decoder throws, buffer still holds the undecoded bytes, so the result keeps
            // the "=XX" escapes.
            buffer = QuotedPrintableDecoder.decode(buffer);
        } catch (Exception e) {
            MzLog.errorMessage("VMsgAction", "Decoder error.");
        }

        try {
            // For example, "caf=C3=A9" decodes to bytes 63 61 66 C3 A9, which read as UTF-8 give
            // "café".
            return new String(buffer, encodedChasrset);
        } catch (UnsupportedEncodingException e) {
            MzLog.errorMessage("VMsgAction", "Failed to encode: charset=" + encodedChasrset);
            return new String(buffer);
        }
    }

    /**
     * The pairing used for vMsg bodies: escapes are read as Latin-1 bytes and the result as UTF-8,
     * matching encodeQuotedPrintable.
     */
    public static String decodeQuotedPrintable(String quotedPrintable) {
        return decodeQuotedPrintableText(quotedPrintable, false, "ISO-8859-1", "UTF-8");
    }

    /**
     * Encodes text as quoted-printable UTF-8 for a vMsg body, the inverse of
     * decodeQuotedPrintable: bytes outside printable ASCII, '=' and line breaks become "=XX", a
     * blank before a line end becomes "=20", and lines are broken with a soft "=" CRLF before 76
     * characters. For example "a=b\né" gives "a=3Db=0Aé" with é as "=C3=A9". A null body gives "".
     */
    public static String encodeQuotedPrintable(String text) {
        if (text == null) {
            return "";
        }
        byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
        StringBuilder out = new StringBuilder(bytes.length * 3);
        int lineLength = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed, so the mask maps the first byte of é, -61, to 0xC3 before the
            // range tests.
            int b = bytes[i] & 0xFF;
            boolean lastOnLine = i == bytes.length - 1;
            // Wraps once the line holds 73 or more characters, so a following piece of up to 3
            // keeps the content at 75 and the line at 76 with the soft "=".
            if (lineLength + 3 > 75) {
                out.append("=\r\n");
                lineLength = 0;
            }
            // A blank opening a line is encoded too, so no body line is ever all blanks (the
            // parser skips blank lines).
            String piece;
            // A space is literal only mid-line and when it is not the final byte of the text, so
            // the body never starts a line with, or ends in, a bare blank.
            if ((b >= 33 && b <= 126 && b != '=') || (b == ' ' && !lastOnLine && lineLength > 0)) {
                piece = String.valueOf((char) b);
            } else {
                piece = String.format("=%02X", b);
            }
            out.append(piece);
            lineLength += piece.length();
        }
        return out.toString();
    }

    /**
     * The cache is filled before parseAll and the restoreEntry calls; which cache is used follows
     * the same isFlymeOs test as the backup columns. A failed entry only sets hasError, and only
     * an IOException is rethrown.
     */
    private void restoreSms(Context cx, String file)
            throws Exception {
        boolean hasError = false;
        try {
            if (null == smsRestorer) {
                smsRestorer = new VMsgParser(cx, file);
            }

            int total = smsRestorer.getCount();

            if (SystemUtils.isFlymeOs()) {
                smsRestorer.cacheAllUuid();
            } else {
                smsRestorer.cacheDates();
            }

            smsRestorer.parseAll();
            MzLog.debugWithTag("VMsgAction", "SMS restore total : " + total);
            currentCount = 0;
            totalCount = total;
            // Cancelling leaves the loop early, but flush still runs for the entries already
            // restored.
            for (int i = 0; i < total; ++i) {
                if (!smsRestorer.restoreEntry(i)) {
                    hasError = true;
                }
                currentCount++;
                if (cancelFlag.get()) {
                    break;
                }
            }
            smsRestorer.flush();
        } catch (IOException e) {
            MzLog.errorWithException("VMsgAction", "IOException : ", e);
            throw e;
        } finally {
            smsRestorer.close();
            // Cleared so that the next restoreSms builds a new parser for its own file rather than
            // reusing this one.
            smsRestorer = null;
            if (hasError) {
                MzLog.debugWithTag("VMsgAction", "Failure occurred when restoring");
            }
        }
    }

    /**
     * Runs only on non-Flyme builds when another app is the default SMS app. It records that app's
     * package in MigrationConfig, sends message 29 with arg 1, and blocks the calling thread until
     * unlockRecoverSms resets the flag.
     */
    private void checkDefaultSmsApp() {
        final String smsPkgName = Telephony.Sms.getDefaultSmsPackage(context);
        if (!SystemUtils.isFlymeOs()
                && !context.getPackageName().equals(smsPkgName)) {
            MigrationConfig.getInstance(context).setRemoteName(smsPkgName);
            // unlockRecoverSms only resets a flag that is already signaled, so signal() must come
            // before waitForSignal(), and the flag must be set before message 29 goes out: an
            // answer that came back before it was made would be lost and the wait never end.
            recoverLock = new BlockingFlag();
            recoverLock.signal();
            sendMessage(29,
                    1, 0, null);
            recoverLock.waitForSignal();
        }
    }

    @Override
    public boolean prepareData() {
        if (enabled) {
            if (isBatchAdded()) {
                MzLog.debugWithTag("VMsgAction", " batch is add to wlanclientsession, so pass");
                return true;
            }
            // The transfer takes the finished backup file from backupPath with the
            // Download/DataMigration/Sms path as its destination.
            TransferManager.FileBackupTask task = new TransferManager.FileBackupTask(
                    backupPath,
                    "/Download/DataMigration" + File.separator + "Sms",
                    66049);
            task.setEnabled(true);
            postItem(task);
        } else {
            // app op 14: read SMS
            if (PermissionsUtils.isAppOpAllowed(context, 14)
                    && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
                    != PackageManager.PERMISSION_DENIED)) {
                MzLog.debugWithTag("VMsgAction", "[DM-PerfDebug]: start backing up " + name);
                backupSms();
                MzLog.debugWithTag("VMsgAction", "[DM-PerfDebug]: end backing up " + name);
                File smsFile = new File(backupPath);
                long smslength = smsFile.length();
                // File.length() gives 0 when no file exists, for example after a backup that found
                // no messages.
                setTotalLength(smslength);
            } else {
                setFromCache(true);
            }
            // Called whether or not the permission check passed, so the check is always reported
            // finished.
            onCheckFinished(actionType);
        }
        return true;
    }

    @Override
    public void onStart() {
        checkDefaultSmsApp();
        // app op 15: write SMS
        if (!PermissionsUtils.isAppOpAllowed(context, 15)) {
            setFromCache(true);
        }
    }

    /**
     * All or nothing: any success reports the whole selected total and none reports 0.
     */
    @Override
    public int getSuccessCount() {
        if (successCount == 0) {
            return 0;
        } else {
            return getSelectedTotal();
        }
    }

    /**
     * Any exception from the restore, whether an IOException or an error from the parser, becomes
     * a false return. Per-entry failures inside restoreSms do not.
     */
    @Override
    public boolean handleFile(final MigrationItem fileChunk) {
        SmsRecoverPreparer.prepare(context);

        boolean success = true;
        String srcPath = buildFilePath(fileChunk);
        MzLog.debugWithTag("VMsgAction", "[DM-PerfDebug]: start recovering " + name);
        try {
            long startTime = System.currentTimeMillis();
            restoreSms(context, srcPath);
            long totalTime = System.currentTimeMillis() - startTime;
            MzLog.debugWithTag("VMsgAction", "restore sms totalTime = " + totalTime + " ms");
            success = true;
        } catch (Exception e) {
            MzLog.errorMessage("VMsgAction",
                    "Failed to restore SMS: " + e);
            e.printStackTrace();
            success = false;
        }
        MzLog.debugWithTag("VMsgAction", "[DM-PerfDebug]: end start recovering " + name);
        return success;
    }

    @Override
    protected void stopAction() {
        super.stopAction();
        // Releases a thread that may still be waiting in checkDefaultSmsApp, so stopping the
        // action does not leave onStart blocked.
        unlockRecoverSms();
    }

    /**
     * Called through ActionManager.refreshDataChannel once the receiver screen has the answer to
     * the default-SMS request: lets the restore waiting in checkDefaultSmsApp go on.
     */
    public void refreshChannel() {
        unlockRecoverSms();
    }

    /**
     * Does nothing until checkDefaultSmsApp has created and signaled the flag.
     */
    public void unlockRecoverSms() {
        if (recoverLock != null && recoverLock.isSignaled()) {
            MzLog.debugWithTag("VMsgAction", "unLockRecoverSms");
            recoverLock.reset();
        }
    }

    @Override
    public boolean handleTask(ActionEvent actionEvent) {
        return true;
    }


    /**
     * Turns "=XX" escapes into single bytes and copies all other bytes as they are. An invalid or
     * cut-off escape stops decoding and returns only the bytes decoded so far.
     */
    private static class QuotedPrintableDecoder {

        private static byte escapeByte = '=';

        public final static byte[] decode(byte[] encodedBytes) throws Exception {
            if (encodedBytes == null) {
                return null;
            }

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int i = 0;

            while (i < encodedBytes.length) {
                byte b = encodedBytes[i];
                if (b == escapeByte) {
                    try {
                        // Reads the two characters after "=" as hex digits. For example "=3D"
                        // gives 3*16+13 = 61, the byte for "=".
                        int mostSigBits = Character.digit((char) encodedBytes[++i], 16);
                        int leastSigBits = Character.digit((char) encodedBytes[++i], 16);
                        if (mostSigBits != -1 && leastSigBits != -1) {
                            buffer.write((char) ((mostSigBits << 4) + leastSigBits));
                        } else {
                            MzLog.debug("Invalid quoted-printable encoding");
                            break;
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        MzLog.debug("Invalid quoted-printable encoding");
                        break;
                    }
                } else {
                    buffer.write(b);
                }
                i++;
            }
            return buffer.toByteArray();
        }
    }
}
