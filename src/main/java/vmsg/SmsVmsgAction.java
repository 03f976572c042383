/*
 * Backs up SMS messages into a vmsg text file and restores them from one, read either from a plain
 * file or from an entry in a zip archive. Backup runs backupStep, which builds a VMsgComposer and
 * returns its count, then prepare, which reuses that composer in backupSms to write every composed
 * message. Restore runs recoverStep, which builds a VMsgParser and counts entries, then execute,
 * which reaches restoreSms to restore entries one by one by index. Failures go into stepIndex and
 * restore successes into subStepIndex, and the inherited stopped flag ends either loop early.
 * Static helpers undo quoted-printable encoding in vmsg text.
 */
package vmsg;

import android.content.Context;
import android.text.TextUtils;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.controll.ActionBase;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.exception.BackupException;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.ui.SimSelectionView;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.StatsHelper;
import com.quadato.datamigration.backup.utils.SystemUtils;

import sms.SmsRecoverPreparer;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SmsVmsgAction extends ActionBase {

    /**
     * Built by backupStep and reused by backupSms, so the reader that was counted is the one that
     * gets iterated.
     */
    private VMsgComposer smsReader = null;
    /**
     * Built by recoverStep and reused by restoreSms; restoreSms builds its own only when this is
     * still null.
     */
    private VMsgParser vmsgReader = null;
    /**
     * Looked up once and then reused by every later openVmsgStream call on the same archive.
     */
    private FileHeader zipHeader = null;
    private int[] simIds;

    public SmsVmsgAction(Context context, RecordItem item, ItemInfo info,
                         ItemContentViewData uiCallback) {
        super(context, item, info, uiCallback);
        totalSteps = R.string.result_sms_failed;
        // On releases before Pie, simIds is never filled and stays null.
        if (SystemUtils.isPieOrAbove()) {
            loadSimIds();
        }
    }

    /**
     * Writes every message to dir/Sms/sms.vmsg and then, unless stopped, records the count and
     * writes a backup.xml log entry in that folder.
     */
    private void backupSms(Context context, String dir) throws
            BackupException {
        AppLog.logDebugTagged("VMsgAction", ">>>>> sms backup path:" + dir);

        String vmsgPath = dir + File.separator + "Sms";
        String vmsgFile = vmsgPath + File.separator + "sms.vmsg";
        FileOutputStream fos = null;
        BufferedWriter bw = null;
        int total = 0;
        int count = 0;
        try {
            // Keeps the composer that backupStep built, so the same instance that returned the
            // count is walked here.
            if (smsReader == null) {
                if (uiCallback.getSmsInfos().isEmpty()) {
                    smsReader = new VMsgComposer(context);
                } else {
                    smsReader = new VMsgComposer(context, simIds);
                }
            }
            // A total of 0 skips creating the folder and the file, but the finally block still
            // records a count of 0.
            total = smsReader.getCount2();
            if (total != 0) {
                AppLog.logDebugTagged("VMsgAction", ">>>>>>backup sms tatal is " + total);
                ensureDirectory(vmsgPath);

                try {
                    fos = new FileOutputStream(vmsgFile);
                } catch (java.io.FileNotFoundException e) {
                    AppLog.logErrorTaggedWithException("VMsgAction", "FileNotFoundException thrown",
                            e);
                    throw new BackupException(this);
                }
                // OutputStreamWriter without a charset argument encodes with the platform default
                // charset.
                bw = new BufferedWriter(new OutputStreamWriter(fos));
                while (smsReader.moveToNext()) {
                    // A failure on one message is logged and added to stepIndex, and the loop goes
                    // on to the next message.
                    try {
                        bw.write(smsReader.composeVMsg());
                        notifyProgress();
                    } catch (Exception e) {
                        AppLog.logErrorTaggedWithException("VMsgAction", "throw :", e);
                        stepIndex++;
                    }
                    // Counted whether or not the write succeeded, so the recorded count includes
                    // failed messages.
                    count++;
                    if (stopped) {
                        break;
                    }
                }
                AppLog.logDebugTagged("VMsgAction", "Successfully finished backup sms " + dir);
            } else {
                AppLog.logInfoTagged("VMsgAction", "total is 0!!!");
            }
        } finally {
            smsReader.close();
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    AppLog.logErrorTaggedWithException("VMsgAction",
                            "IOException is thrown during close(). Ignored. ", e);
                }
            }
            // Runs on every exit: a stop ends quietly, otherwise the result is recorded even after an error
            if (stopped) {
                // A return inside finally discards any exception already on its way out, so a
                // stopped backup never throws.
                return;
            }

            itemInfo.setCount(count);
            String xmlFile = vmsgPath + "/backup.xml";
            writeLogEntry(xmlFile, count, "Sms");
            // Throws when at least one message failed and subStepIndex plus stepIndex equals
            // total; for example, total 3 with stepIndex 3 and subStepIndex 0 gives 3 == 3 and
            // throws.
            if (stepIndex > 0 && (subStepIndex + stepIndex) == total) {
                throw new BackupException(this);
            }
        }
    }

    /**
     * Encodes the text with the source charset and reads the bytes back with the target charset.
     * It returns the input unchanged when the two names match ignoring case, and null when the
     * target is unsupported. Example via toUtf8: "Ã©" (U+00C3 U+00A9) encodes in ISO-8859-1 to
     * bytes C3 A9, which read as UTF-8 give "é".
     */
    public static final String convertCharset(String source, String sourceCharset,
                                              String targetCharset) {
        if (sourceCharset.equalsIgnoreCase(targetCharset)) {
            return source;
        }
        // Charset.forName throws an unchecked exception for an unknown or illegal source name;
        // nothing here catches it.
        Charset charset = Charset.forName(sourceCharset);

        ByteBuffer bb = charset.encode(source);
        // Copies only the remaining bytes, because the buffer's backing array can be longer than
        // the encoded content.
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);

        try {
            return new String(bytes, targetCharset);
        } catch (UnsupportedEncodingException e) {
            AppLog.logErrorTagged("VMsgAction", "Failed to encode: charset=" + targetCharset);
        }
        return null;
    }

    public static final String toUtf8(String source) {
        return convertCharset(source, "ISO-8859-1", "UTF-8");
    }

    /**
     * Opens a new stream on each call. For an initialized record it reads the entry
     * name2/Sms/sms.vmsg from the record's zip. Otherwise it reads a plain file: the base dir's
     * sms.vmsg when there is no record, or recordDir/Sms/sms.vmsg. Returns null when the entry or
     * file is missing, or after a zip error.
     */
    private InputStream openVmsgStream() {
        InputStream is = null;
        String vmsgPath = File.separator + "Sms" + File.separator + "sms.vmsg";
        if (recordItem != null && recordItem.isInitialized()) {
            try {
                String zpaName = recordItem.getName2() + vmsgPath;
                ZipFile zipFile = recordItem.getStatus();
                // The opened ZipFile is stored back on the record, so later calls reuse it and its
                // password.
                if (zipFile == null) {
                    zipFile = new ZipFile(recordItem.getRecordDir() + ".zip");
                    if (recordItem.hasAccountInfo()) {
                        zipFile.setPassword(recordItem.getAccountUserId());
                    }
                    recordItem.setStatus(zipFile);
                }

                if (zipHeader == null) {
                    zipHeader = zipFile.getFileHeader(zpaName);
                }
                // A missing zip entry leaves the stream null and does not throw.
                if (zipHeader != null) {
                    is = zipFile.getInputStream(zipHeader);
                }
            } catch (ZipException e) {
                AppLog.logThrowableTagged("VMsgAction", e);
            }
        } else {
            File file = null;
            if (recordItem == null) {
                file = new File(itemInfo.getBaseFileDir() + File.separator + "sms.vmsg");
            } else {
                file = new File(recordItem.getRecordDir() + vmsgPath);
            }
            if (file.exists()) {
                try {
                    is = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    AppLog.logThrowableTagged("VMsgAction", e);
                }
            }
        }
        return is;
    }


    /**
     * Copies the selected SIM ids into an array in the set's iteration order.
     */
    private void loadSimIds() {
        int i = 0;
        Set<SimSelectionView.SimCountInfo> info = uiCallback.getSmsInfos();
        simIds = new int[info.size()];
        for (SimSelectionView.SimCountInfo sim : info) {
            AppLog.logDebugTagged("VMsgAction", ">>>>>simCountInfo = " + sim);
            simIds[i] = sim.getSimId();
            AppLog.logDebugTagged("VMsgAction", ">>>>>>simid[" + i + "] = " + simIds[i]);
            i++;
        }
    }

    /**
     * Reverses the vmsg line folding and quoted-printable encoding. Example: "caf=C3=\r\n=A9" with
     * bCRLF true splits into "caf=C3=" and "=A9". Dropping the trailing soft-break '=' and joining
     * gives "caf=C3=A9". Decoding gives bytes 63 61 66 C3 A9, which read as UTF-8 are "café".
     */
    public static String parseVmsg(String source, boolean bCRLF, String sourceCharset,
                                   String targetCharset) {
        StringBuilder sb = new StringBuilder();

        int len = source.length();
        for (int i = 0; i < len; i++) {
            char c = source.charAt(i);
            // Drops an '=' that comes before a space or tab but keeps the whitespace, so "a= b"
            // becomes "a b"; an '=' as the last character is kept.
            if (c == '=' && i < (len - 1)) {
                char next = source.charAt(i + 1);
                if (next == ' ' || next == '\t') {
                    sb.append(next);
                    i++;
                    continue;
                }
            }
            sb.append(c);
        }

        source = sb.toString();
        String lines[] = null;

        // With bCRLF only "\r\n" splits lines; otherwise a lone '\n', a lone '\r' or "\r\n" each
        // end one line.
        if (bCRLF) {
            lines = source.split("\r\n");
        } else {
            sb = new StringBuilder();
            len = source.length();
            char c;
            ArrayList<String> list = new ArrayList<String>();

            for (int i = 0; i < len; i++) {
                c = source.charAt(i);
                if (c == '\n') {
                    AppLog.logDebugTagged("VMsgAction", "vmsg_util \\n" + sb.toString());
                    list.add(sb.toString());
                    sb = new StringBuilder();
                } else if (c == '\r') {
                    AppLog.logDebugTagged("VMsgAction", "vmsg_util \\r" + sb.toString());
                    list.add(sb.toString());
                    sb = new StringBuilder();
                    // Skips the '\n' after a '\r' so that CRLF counts as one break and does not
                    // add an empty line.
                    if (i < (len - 1) && source.charAt(i + 1) == '\n') {
                        i++;
                    }
                } else {
                    sb.append(c);
                }
            }

            String lastLine = sb.toString();
            // A trailing empty segment is dropped, as String.split does in the CRLF branch.
            if (lastLine.length() > 0) {
                list.add(lastLine);
            }
            lines = (String[]) list.toArray(new String[list.size()]);
        }

        sb = new StringBuilder();
        for (String line : lines) {
            // Only one trailing '=' is removed, and the lines are then joined with no separator.
            if (line.endsWith("=")) {
                line = line.substring(0, line.length() - 1);
            }

            sb.append(line);
        }
        String base64String = sb.toString();

        // Empty input is only logged; the method goes on and returns an empty string.
        if (TextUtils.isEmpty(base64String)) {
            AppLog.logInfoTagged("VMsgAction", "Given raw string is empty.");
        }

        byte[] bytes = null;
        try {
            bytes = base64String.getBytes(sourceCharset);
        } catch (UnsupportedEncodingException e) {
            AppLog.logInfoTagged("VMsgAction", "Failed to decode: " + sourceCharset);
            // Falls back to the platform default charset when the source charset name is not
            // supported.
            bytes = base64String.getBytes();
        }

        try {
            // If decoding throws, bytes keeps its undecoded value and is still turned into a
            // string.
            bytes = QuotedPrintableDecoder.decode(bytes);
        } catch (Exception e) {
            AppLog.logErrorTagged("VMsgAction", "Decoder error.");
        }

        try {
            return new String(bytes, targetCharset);
        } catch (UnsupportedEncodingException e) {
            AppLog.logErrorTagged("VMsgAction", "Failed to encode: charset=" + targetCharset);
        }
        // Falls back to the platform default charset when the target charset is not supported.
        return new String(bytes);
    }

    public static String parseVmsgText(String srcStr) {
        return SmsVmsgAction.parseVmsg(srcStr, false, "ISO-8859-1", "UTF-8");
    }

    /**
     * Opens the vmsg twice, once for the parser and once for counting. After caching existing
     * messages and parsing everything, it restores entries 0 to total-1. It counts successes in
     * subStepIndex and failures in stepIndex, and stops early when the stopped flag is set.
     */
    private int restoreSms(Context context, String dir) throws BackupException {
        int total = 0;
        try {
            if (vmsgReader == null) {
                vmsgReader = new VMsgParser(context, dir, openVmsgStream());
            }
            total = vmsgReader.getCount(openVmsgStream());

            // Pie and above caches existing UUIDs, and older releases cache dates and addresses;
            // either cache is filled before parseAll.
            if (SystemUtils.isPieOrAbove()) {
                vmsgReader.cacheExistingUuids();
            } else {
                vmsgReader.cacheDatesAndAddresses();
            }

            vmsgReader.parseAll();
            AppLog.logDebugTagged("VMsgAction", "restore total : " + total);
            for (int i = 0; i < total; i++) {
                if (vmsgReader.restoreEntry(i)) {
                    subStepIndex++;
                    notifyProgress();
                    AppLog.logDebugTagged("VMsgAction", "--parse item success " + subStepIndex);
                } else {
                    stepIndex++;
                    AppLog.logDebugTagged("VMsgAction", "---parse item failed " + stepIndex);
                }
                if (stopped) {
                    break;
                }
            }
        } catch (IOException e) {
            AppLog.logErrorTaggedWithException("VMsgAction", "throw : ", e);
            throw new BackupException(this);
        } finally {
            vmsgReader.close();
            // Throws only when at least one entry failed and subStepIndex plus stepIndex equals
            // total. For example, total 5 with 4 successes and 1 failure gives 4 + 1 = 5 and
            // throws.
            if (stepIndex > 0 && (subStepIndex + stepIndex) == total) {
                throw new BackupException(this);
            }
        }
        // The returned value is always -1; the result is carried by the counters and by
        // exceptions.
        return -1;
    }


    private static class QuotedPrintableDecoder {
        private static byte ESCAPE_CHAR = '=';

        /**
         * Turns each "=XY" into the byte 0xXY, so "=41" becomes 'A', and copies every other byte
         * as is. A non-hex digit or an '=' too near the end stops decoding, and only the bytes
         * decoded so far are returned.
         */
        public static final byte[] decode(byte[] bytes) throws Exception {
            if (bytes == null) {
                return null;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            for (int len = 0; len < bytes.length; len++) {
                int value = bytes[len];
                if (value == ESCAPE_CHAR) {
                    try {
                        int u = Character.digit((char) bytes[++len], 16);
                        int l = Character.digit((char) bytes[++len], 16);

                        if (u == -1 || l == -1) {
                            AppLog.logDebug("Invalid quoted-printable encoding");
                            break;
                        }

                        // u and l are each 0 to 15, so the value is 0 to 255 and write stores it
                        // as one byte.
                        buffer.write((char) ((u << 4) + l));
                    } catch (ArrayIndexOutOfBoundsException e) {
                        AppLog.logDebug("Invalid quoted-printable encoding");
                        break;
                    }
                } else {
                    // Bytes are signed, so this value can be negative; write keeps only the low 8
                    // bits, which preserves the original byte.
                    buffer.write(value);
                }
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Does nothing for a null path. The folder is ensured only for local data, because cloud
     * records are read from their zip. SmsRecoverPreparer runs first, and the elapsed restore time
     * is logged.
     */
    private void restoreFromPath(Context context, String path) throws BackupException {
        AppLog.logDebugTagged("VMsgAction", "restore path: " + path);
        if (path == null) {
            return;
        }
        RecordItem recordItem = this.recordItem;
        boolean isCloudFile = recordItem != null ? recordItem.isInitialized() : false;
        if (!isCloudFile) {
            ensureDirectory(path);
        }
        SmsRecoverPreparer.prepare(context);
        // This path only names the parser's target; the data itself comes from openVmsgStream.
        String smsPath = path + File.separator + "sms.vmsg";
        AppLog.logDebugTagged("VMsgAction", "start restore one sms (" + smsPath + ")");
        long tStart = System.currentTimeMillis();
        int smsSubResult = restoreSms(context, smsPath);
        long totalTime = System.currentTimeMillis() - tStart;

        AppLog.logDebugTagged("VMsgAction", "restore sms totalTime = " + totalTime + " ms");
        AppLog.logDebugTagged("VMsgAction", "result : " + smsSubResult);
    }

    @Override
    public int backupStep() throws BackupException {
        // Builds a new composer on every call; an empty SIM selection uses the constructor without
        // ids.
        if (uiCallback.getSmsInfos().isEmpty()) {
            smsReader = new VMsgComposer(context);
        } else {
            smsReader = new VMsgComposer(context, simIds);
        }
        return smsReader.getCount2();
    }

    @Override
    public int recoverStep() throws BackupException {
        // The parser built here is reused by restoreSms, and the second stream is used only for
        // counting.
        try {
            vmsgReader = new VMsgParser(context, itemInfo.getBaseFileDir() + File.separator +
                    "sms.vmsg",
                    openVmsgStream());
            return vmsgReader.getCount(openVmsgStream());
        } catch (UnsupportedEncodingException | FileNotFoundException e) {
            AppLog.logDebugTagged("VMsgAction", "getRecoverCount -> " + e);
            throw new BackupException(this);
        }
    }

    @Override
    public void setFinished(boolean successed) {
        Map<String, String> properties = new HashMap<>();
        properties.put(StatsHelper.countKey, String.valueOf(resultCode));
        if (successed) {
            StatsHelper.onEventWithProperties(StatsHelper.backupSmsAction,
                    StatsHelper.backupPage, properties);
        } else {
            StatsHelper.onEventWithProperties(StatsHelper.recoverSmsAction,
                    StatsHelper.recoverPage, properties);
        }
    }

    @Override
    public void prepare() throws BackupException {
        AppLog.logDebugTagged("VMsgAction", ">>>>>siminfo = " + uiCallback.getSmsInfos());
        backupSms(context, recordItem.getRecordDir());
    }

    @Override
    protected void markStopped() {
        // Also aborts the parser so that work inside it ends as well, not only the loops that
        // check stopped.
        super.markStopped();
        if (vmsgReader != null) {
            vmsgReader.abort();
        }
    }


    @Override
    public void execute() throws BackupException {
        // Restores from the item's base file dir, reusing the parser that recoverStep built.
        restoreFromPath(context, itemInfo.getBaseFileDir());
    }
}
