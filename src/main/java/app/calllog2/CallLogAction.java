/*
 * Backs up the device call log into CallLog/calllog.vcl under a record directory and restores it
 * from that file or from the record's zip archive. prepare drives the backup: backupCallLog writes
 * one text entry per exporter step through configManager, then records the count and a backup.xml
 * log entry. execute drives the restore: restoreFromPath builds a path and restoreCallLog runs a
 * CallLogImporter over streams from openCallLogStream. The stopped flag, set through markStopped,
 * ends either loop early. backupStep and recoverStep create the exporter or importer and return
 * its entry count.
 */
package app.calllog2;

import android.content.Context;

import com.quadato.datamigration.backup.controll.ActionBase;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.exception.BackupException;
import com.quadato.datamigration.data.exception.CallLogException;
import net.lingala.zip4j.exception.ZipException;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.StatsHelper;
import com.quadato.datamigration.backup.utils.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class CallLogAction extends ActionBase
{
    /**
     * Created by backupStep or, if still null, by backupCallLog; closed in backupCallLog's finally
     * block.
     */
    private CallLogExporter backupReader = null;
    /**
     * Shared by recoverStep and restoreCallLog: if recoverStep ran first, restoreCallLog keeps
     * that importer and ignores its own sourcePath.
     */
    private CallLogImporter restorer = null;
    /**
     * Looked up once and then reused, so later stream openings read the same archive entry.
     */
    private FileHeader zipEntry;

    public CallLogAction(Context context, RecordItem recordItem, ItemInfo itemInfo, ItemContentViewData viewData)
    {
        super(context, recordItem, itemInfo, viewData);
        this.totalSteps = 2131820696;
    }

    private void backupCallLog(Context context, String sourcePath) throws BackupException
    {
        AppLog.logDebug(">>>>>>calllog backup path : " + sourcePath);
        String separator = File.separator;
        String subPath = "CallLog";
        String callLogDir = sourcePath + separator + subPath;
        String callLogPath = callLogDir + separator + "calllog.vcl";
        Writer writer = null;
        int count = 0;
        int total = 0;
        try {
            if (this.backupReader == null) {
                this.backupReader = new CallLogExporter(context);
            }
            total = this.backupReader.getCount();
            // Returning here still runs the finally block, so a count of 0 is stored and a log
            // entry is written.
            if (total == 0) {
                AppLog.logDebug("total is 0!!!");
                return;
            }
            writer = this.configManager.openWriter(new File(callLogPath));
            while (this.backupReader.advance()) {
                try {
                    // A failing entry only increments stepIndex and the loop goes on to the next
                    // one.
                    this.configManager.writeString(writer, this.backupReader.getNextEntryText());
                    notifyProgress();
                } catch (Exception e) {
                    AppLog.logErrorWithException("throw :", e);
                    this.stepIndex++;
                }
                // Every processed entry is counted, including failed ones
                count++;
                if (this.stopped) {
                    break;
                }
            }
        }

        catch (IOException e) {
            AppLog.logErrorWithException("throw :", e);
            // Any failure aborts the backup once the finally block has run. A BackupException
            // thrown there replaces this one.
            throw new BackupException(this);
        }

        catch (Exception e) {
            AppLog.logDebug("backup -> " + e);
            throw new BackupException(this);
        }

        finally {
            this.configManager.closeQuietly(writer);
            this.backupReader.close();
            // Set even when the backup aborts, so it holds the entries processed before the
            // failure.
            this.itemInfo.setCount(count);
            writeLogEntry(callLogDir + "/backup.xml", count, subPath);
            AppLog.logDebug("----backup call log failed count = " + this.stepIndex + ",  success count = " + this.subStepIndex + " , total count = " + total);
            // The backup fails when every entry failed
            if (this.stepIndex > 0 && this.subStepIndex + this.stepIndex == total) {
                throw new BackupException(this);
            }
        }
    }

    /**
     * Returns null when the archive has no matching entry, opening the zip fails, or the plain
     * file is missing. Each call opens a new stream, and restoreCallLog opens up to three.
     */
    private InputStream openCallLogStream() {
        String subPath = "CallLog";
        String callLogFullPath = File.separator + subPath + File.separator + "calllog.vcl";
        InputStream fs = null;

        // Read from the record's zip archive when available, otherwise from the plain file
        if(this.recordItem != null && this.recordItem.isInitialized()) {
            try {
                String zipPath = this.recordItem.getName2() + callLogFullPath;
                // The opened ZipFile is cached on the record through setStatus, so it is built and
                // given a password only once.
                ZipFile zip = this.recordItem.getStatus();
                if(zip == null) {
                    zip = new ZipFile(this.recordItem.getRecordDir() + ".zip");
                    if(this.recordItem.hasAccountInfo()) {
                        zip.setPassword(this.recordItem.getAccountUserId());
                    }
                    this.recordItem.setStatus(zip);
                }
                if(this.zipEntry == null) {
                    this.zipEntry = zip.getFileHeader(zipPath);
                }
                if(this.zipEntry != null) {
                    fs = zip.getInputStream(this.zipEntry);
                }
            }
            catch(ZipException e) {
                AppLog.logErrorWithException("CallLogAction", e);
            }
        }
        else {

            File file = null;

            // Without a record the file is read straight from the item's base directory, without
            // the CallLog subfolder.
            if(this.recordItem == null) {
                file = new File(this.itemInfo.getBaseFileDir() + File.separator + "calllog.vcl");
            }
            else {
                file = new File(this.recordItem.getRecordDir() + callLogFullPath);
            }

            if(file.exists()) {
                try {
                    fs = new FileInputStream(file);
                }
                catch(FileNotFoundException e) {
                    AppLog.logErrorWithException("CallLogAction", e);
                }
            }
        }

        return fs;
    }

    /**
     * sourcePath is used only when a new importer has to be created here.
     */
    private int restoreCallLog(Context context, String sourcePath) throws BackupException {
        CallLogImporter callLogImporter;
        try {
            try {
                if(restorer == null) {
                    restorer = new CallLogImporter(context, sourcePath, openCallLogStream());
                }
                int total = restorer.getEntryCount(openCallLogStream());
                // Which set of existing entries is loaded before parsing depends on
                // isSupportedDevice.
                if(SystemUtils.isSupportedDevice())
                {
                    restorer.loadExistingUuids();
                }
                else
                {
                    restorer.loadExistingNumbers();
                }
                AppLog.logDebug("restore total : " + total);

                // The stop check comes after the increment, so the entry parsed when stop is seen
                // still counts as restored.
                while(restorer.parse())
                {
                    this.subStepIndex++;
                    if(!this.stopped)
                    {
                        notifyProgress();
                        AppLog.logDebug("parsing item count " + this.subStepIndex + " success!");
                        continue;
                    }
                    break;
                }

                // The entry count is taken again from a fresh stream; with 10 entries and a stop
                // after 4 parsed, stepIndex becomes 6.
                this.stepIndex = restorer.getEntryCount(openCallLogStream()) - this.subStepIndex;
            }
            catch(IOException e) {
                AppLog.logErrorWithException("throw : ", e);
                throw new BackupException(this);
            }
            catch(CallLogException e) {
                AppLog.logErrorWithException("throw : ", e);
                throw new BackupException(this);
            }
        }
        finally {
            // finish runs on success and on both error paths.
            callLogImporter = this.restorer;
            if(callLogImporter != null)
            {
                callLogImporter.finish();
            }
        }
        // 0xffffffff is the int -1, returned on every normal completion, so restoreFromPath always
        // logs -1 as the result.
        return 0xffffffff;
    }



    @Override
    public int backupStep() throws BackupException
    {
        // Replaces any earlier exporter, and backupCallLog then reuses this one instead of
        // creating its own.
        this.backupReader = new CallLogExporter(this.context);
        return this.backupReader.getCount();
    }

    @Override
    public int recoverStep() throws BackupException
    {
        try {
            // Opens two separate streams: one for the importer and one just to count the entries.
            this.restorer = new CallLogImporter(this.context, this.itemInfo.getBaseFileDir() + File.separator + "calllog.vcl", openCallLogStream());
            return this.restorer.getEntryCount(openCallLogStream());
        } catch (IOException e) {
            AppLog.logDebug("getRecoverCount -> " + e);
            throw new BackupException(this);
        }
    }

    @Override
    public void setFinished(boolean finished)
    {
        Map<String, String> map = new HashMap<>();
        // true reports a backup event and false a recover event, both carrying resultCode as the
        // count.
        map.put(StatsHelper.countKey, String.valueOf(this.resultCode));
        if (finished) {
            StatsHelper.onEventWithProperties(StatsHelper.backupCallLogAction, StatsHelper.backupPage, map);
        } else {
            StatsHelper.onEventWithProperties(StatsHelper.recoverCallLogAction, StatsHelper.recoverPage, map);
        }
    }

    @Override
    protected void markStopped()
    {
        super.markStopped();
        // The importer is cancelled as well as flagged; the backup loop relies on the stopped flag
        // alone.
        if (this.restorer != null) {
            this.restorer.cancel();
        }
    }

    public void restoreFromPath(Context context, String imageFilesPath) throws BackupException
    {
        AppLog.logDebug("restore path : " + imageFilesPath);
        // A null path does nothing and raises no error.
        if (imageFilesPath != null) {
            String name = imageFilesPath + File.separator + "calllog.vcl";
            AppLog.logDebug("start importing Call log (" + name + ")");
            long time = System.currentTimeMillis();
            AppLog.logDebug("restore CallLog result : " + restoreCallLog(context, name) + " totalTime: " + (System.currentTimeMillis() - time) + "ms");
        }
    }

    @Override
    public void prepare() throws BackupException
    {
        // The backup goes to the record directory, while execute restores from the item's base
        // file directory.
        backupCallLog(this.context, this.recordItem.getRecordDir());
    }

    @Override
    public void execute() throws BackupException
    {
        restoreFromPath(this.context, this.itemInfo.getBaseFileDir());
    }
}
