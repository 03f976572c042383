/*
 * Backs up MMS messages into numbered .pdu files plus an mms_backup.xml under an Mms folder, and
 * restores them from such a folder. For backup, backupStep creates an MmsBackupCursor and reports
 * its count, and prepare walks that cursor in backupMms. For restore, recoverStep creates the
 * MmsRestorer and reports its pdu count, and execute reuses that restorer in restoreMms, which
 * queues RestoreBatch tasks and then blocks. Each batch posts one message per record to the
 * main-thread handler, which counts successes in subStepIndex and failures in stepIndex and wakes
 * the blocked thread under lock after the last result.
 */
package com.quadato.datamigration.backup.model.mms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quadato.datamigration.backup.controll.ActionBase;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.exception.BackupException;
import com.quadato.datamigration.data.exception.MmsPduException;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.ui.SimSelectionView;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.SystemUtils;
import com.quadato.datamigration.backup.utils.TaskExecutor;
import com.quadato.datamigration.backup.utils.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class MmsBackupAction extends ActionBase {

    private int totalCount;
    /**
     * Filled by loadSimIds only on supported devices; createBackupHelper passes it to the cursor
     * when the UI lists SIM info.
     */
    private int[] simIds;
    private MmsBackupCursor backupHelper = null;
    private MmsRestorer restoreHelper = null;
    private TaskExecutor taskExecutor;

    /**
     * Guards restoreDone; restoreMms waits on it and the handler notifies it.
     */
    private final Object lock = new Object();
    /**
     * Set under lock when the last restore result has arrived, so a result posted before the
     * restore thread waits is not lost.
     */
    private boolean restoreDone = false;
    /**
     * Runs on the main looper, so restore results are counted on the main thread; message 0 means
     * the record was restored and 1 means it failed.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AppLog.logDebug(">>>>>handleMessage :" + Thread.currentThread().getName() + subStepIndex + ", mFailedCount: " + stepIndex + ",total:" + totalCount);
            // The last message of the restore wakes up the waiting restore thread.
            if (subStepIndex + stepIndex == totalCount - 1) {
                AppLog.logDebug(">>>>>handleMessage complete: " + subStepIndex + ", mFailedCount: " + stepIndex);
                // The test above runs before this message is counted in the switch below, so a sum
                // of totalCount - 1 marks the last result: with totalCount 3, the third message
                // finds 2 and ends the wait.
                synchronized (lock) {
                    restoreDone = true;
                    lock.notify();
                }
                restoreHelper.clearCaches();
            }

            switch (msg.what) {

                case 0:
                    subStepIndex++;
                    notifyProgress();
                    break;
                case 1:
                    stepIndex++;
                    notifyFailure();
                    break;
            }
        }
    };

    public MmsBackupAction(Context context, RecordItem record, ItemInfo info,
                           ItemContentViewData dataCallback) {
        super(context, record, info, dataCallback);
        if (SystemUtils.isSupportedDevice()) {
            loadSimIds();
        }
        taskExecutor = TaskExecutor.getInstance();
    }

    /**
     * Writes one <count>.pdu file for each cursor row that yields PDU data into path/Mms, counting
     * those rows in subStepIndex and null or failing rows in stepIndex. Once the two counts reach
     * the cursor total, it records the count and writes mms_backup.xml, then throws
     * BackupException if any row failed.
     */
    private void backupMms(Context context, String path) throws BackupException {
        AppLog.logDebug(">>>>>>>backup mms path:" + path);
        String dir = path + File.separator + "Mms";

        try {
            if (backupHelper == null) {
                createBackupHelper();
            }
            int total = backupHelper.getCount();
            // An empty cursor returns before the Mms folder is created, so no XML is written
            // either.
            if (total == 0) {
                AppLog.logDebug("total is 0");
                return;
            }
            AppLog.logDebug(">>>>>>backup mms total is " + total);
            ensureDirectory(dir);

            if (!backupHelper.moveToFirst()) {
                return;
            }

            // Steps back before the first row so the moveToNext loop below also visits the first
            // row.
            backupHelper.moveToPrevious();
            int count = 0;
            FileOutputStream output = null;
            while (backupHelper.moveToNext()) {
                try {

                    // count is both the row's index for getPdu and the .pdu file name.
                    byte[] pduData = backupHelper.getPdu(count, dir);
                    if (null != pduData) {
                        output = createPduStream(dir, count);
                        DataOutputStream dataOutput = new DataOutputStream(
                                new BufferedOutputStream(output));
                        dataOutput.write(pduData);
                        dataOutput.flush();
                        subStepIndex++;
                        notifyProgress();
                    } else {
                        stepIndex++;
                        AppLog.logDebug(">>>>>mms backup failed " + stepIndex);
                    }
                    // count is skipped when the row throws, so it counts only rows that finished
                    // without an exception; setCount records this value.
                    count++;
                    if (stopped) {
                        break;
                    }
                } catch (Exception e) {
                    AppLog.logErrorWithException("throw : ", e);
                    stepIndex++;
                } finally {
                    if (null != output) {
                        try {
                            output.close();
                        } catch (IOException ie) {
                            AppLog.logErrorWithException("problem closing backup pdu", ie);
                        }

                    }
                    // A stop returns here after the break in the try block, so a stopped backup
                    // never writes mms_backup.xml.
                    if (stopped) {
                        return;
                    }
                    AppLog.logDebug(">>>>>>mSuccessCount = " + subStepIndex + ",     failed count = "
                            + stepIndex);
                    if (subStepIndex + stepIndex == total) {
                        itemInfo.setCount(count);

                        File xmlFile = new File(dir + File.separator + "mms_backup.xml");
                        xmlFile.createNewFile();
                        backupHelper.writeXml(xmlFile);
                    }
                    // Thrown from the finally block once every row is accounted for and after the
                    // XML is written, so a backup with failures still leaves its files.
                    if (stepIndex > 0 && total == stepIndex + subStepIndex) {
                        throw new BackupException(this);
                    }
                }
            }
        } catch (IOException e) {
            AppLog.logErrorWithException("create backup mms folder has exception throw ", e);
            throw new BackupException(this);
        } finally {
            // Closes the cursor whether the loop finished, stopped or threw.
            backupHelper.close();
        }
    }

    /**
     * Creates dir/<count>.pdu and opens it; both exceptions are logged and rethrown, so backupMms
     * counts the row as failed.
     */
    private FileOutputStream createPduStream(String dir, int count) throws Exception {
        final String path = dir + File.separator + count + ".pdu";
        final File pduFile = new File(path);
        FileOutputStream out = null;
        try {
            pduFile.createNewFile();
            out = new FileOutputStream(pduFile);
        } catch (FileNotFoundException e) {
            AppLog.logErrorWithException("throw : ", e);
            throw e;
        } catch (IOException e) {
            AppLog.logErrorWithException("MMS create File error ,have no space ", e);
            throw e;
        }

        return out;
    }

    private void createBackupHelper() {
        // Without any SIM info from the UI the cursor is created without SIM ids.
        if (uiCallback.getMmsInfos().isEmpty()) {
            backupHelper = new MmsBackupCursor(context);
        } else {
            backupHelper = new MmsBackupCursor(context, simIds);
        }

    }

    // Collects the SIM ids of the SIM info provided by the UI.
    private void loadSimIds() {
        Set<SimSelectionView.SimCountInfo> simInfos = uiCallback.getMmsInfos();
        int i = 0;
        this.simIds = new int[simInfos.size()];
        for (SimSelectionView.SimCountInfo info : simInfos) {
            simIds[i] = info.getSimId();
            i++;
        }
    }

    /**
     * path is the Mms base folder, and the XML index is read from path/mms_backup.xml; the
     * restorer made in recoverStep is reused when present.
     */
    private void restoreMms(Context context, String path) {
        long beginTime = System.currentTimeMillis();
        final String dir = path + File.separator + "mms_backup.xml";
        if (null == restoreHelper) {
            restoreHelper = new MmsRestorer(context, path, dir);
        }
        // This first value is only logged; the record count replaces it below.
        totalCount = restoreHelper.countPduFiles();
        AppLog.logDebug("restore total : " + totalCount);
        if (SystemUtils.isSupportedDevice()) {
            restoreHelper.cacheUuids();
        } else {
            restoreHelper.cacheMessageKeys();
        }
        ArrayList<MmsEntry> records = (ArrayList<MmsEntry>) restoreHelper.readRecords();
        AppLog.logDebug("currentThread: " + Thread.currentThread());
        // One result comes back per XML record, so the records set the count and the loop bound
        // (the .pdu count could differ and made a batch length negative).
        totalCount = records.size();
        if (totalCount == 0) {
            return;
        }
        // Splits the records into batches of at most 100: 250 records give (0, 100), (100, 100)
        // and (200, 50).
        for (int i = 0; i < records.size(); i=i+100) {
            int len = records.size() - i;
            if (len < 100) {
                len = records.size() - i;
            } else {
                len = 100;
            }
            taskExecutor.enqueue(new RestoreBatch(i, len));
        }
        taskExecutor.executeQueued();

        AppLog.logDebug("restore all mms totalTime: "
                + (System.currentTimeMillis() - beginTime) / 1000L + " s");
        // Blocks the calling thread until the handler sees the final result.
        // Waits in steps until the last result or a stop (a bare wait() hung when the result came
        // first or when a stop ended the batches early).
        synchronized (lock) {
            try {
                while (!restoreDone && !stopped) {
                    lock.wait(1000L);
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and is only logged.
                AppLog.logDebug("restore -> " + e);
            }
        }
    }

    @Override
    public int backupStep() throws BackupException {
        // Each call builds a new cursor, replacing any earlier one, and its row count becomes the
        // number of backup steps.
        createBackupHelper();
        return backupHelper.getCount();
    }

    @Override
    public int recoverStep() throws BackupException {
        // The number from countPduFiles is used as the number of restore steps. A zipped record's
        // Mms folder is unpacked first, or there is nothing to count.
        ZipUtils.extractRecordFolder(recordItem, "Mms");
        restoreHelper = new MmsRestorer(context, itemInfo.getBaseFileDir(),
                itemInfo.getBaseFileDir() + File.separator + "mms_backup.xml");
        // The restorer made here stays in restoreHelper, and restoreMms reuses it instead of
        // building another.
        return restoreHelper.countPduFiles();
    }

    @Override
    public void prepare() throws BackupException {
        AppLog.logDebug(">>>>>siminfo = " + uiCallback.getMmsInfos());
        // Backup files go into the record's folder, under its Mms subfolder.
        backupMms(context, recordItem.getRecordDir());
    }

    @Override
    public void setFinished(boolean finish) {
    }

    @Override
    public void execute() throws BackupException {
        // A zipped record's Mms folder is unpacked first (the restore read only a folder that was
        // never there).
        if (!new File(itemInfo.getBaseFileDir()).exists()) {
            ZipUtils.extractRecordFolder(recordItem, "Mms");
        }
        restoreMms(context, itemInfo.getBaseFileDir());
    }

    /**
     * Restores count records from startIndex on. Each record posts one message: 0 when restoreAt
     * returns true, 1 when it returns false or throws a caught exception. Without a stop, the
     * handler therefore gets one message per record, and the last one ends restoreMms' wait.
     */
    class RestoreBatch implements Runnable {

        int startIndex;
        int count;

        RestoreBatch(int start, int count) {
            this.startIndex = start;
            this.count = count;
        }

        @Override
        public void run() {
            for (int i = 0; i < count; i++) {
                try {
                    // On a stop the batch ends without posting more results; restoreMms then
                    // leaves its wait through the stopped check.
                    if (stopped) {
                        return;
                    }
                    // startIndex advances after each attempt, so the next pass restores the next
                    // record.
                    if (restoreHelper.restoreAt(startIndex++)) {
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                } catch (MmsPduException | IOException | RuntimeException e) {
                    AppLog.logDebug("PersistRunnable -> " + e);
                    // A failed entry still reports, so the count reaches the total.
                    handler.sendEmptyMessage(1);
                }
            }
        }
    }

}
