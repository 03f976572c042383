/*
 * Backs up the device's alarms from the alarm clock content provider into an XML file and restores
 * them from it. On backup, prepare() runs runBackup, which queries the alarm rows and writes one
 * of two files under the record's AlarmClock folder: AlarmClock.xml with one Alarm element per
 * row, or NoneAlarm.xml when there are no rows. Any write error caught there sets backupFailed,
 * which prepare() turns into a BackupException. On restore, execute() reaches parseAlarmClock,
 * which reads that folder from a plain directory or from the record's zip archive. Unless the
 * backup is the empty marker, it then empties the provider and hands the XML to AlarmXmlHandler,
 * which writes each alarm back through provider calls.
 */
package app.alarm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.quadato.datamigration.backup.controll.ActionBase;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.exception.BackupException;
import net.lingala.zip4j.exception.ZipException;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.AppLog;
import com.quadato.datamigration.backup.utils.StatsHelper;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 闹钟备份与恢复的实现
 *
 */
public class AlarmClockAction extends ActionBase {

    /**
     * Version code of the installed alarm clock package, or 0 when it is not installed. It is set
     * before any row is written and copied into every Alarm entry, where AlarmXmlHandler uses it
     * to pick the restore key set.
     */
    private int alarmVersionCode;

    /**
     * Set by backupAlarmClock when writing throws, then reset and checked by prepare(). It stays
     * false on the early returns for a null cursor or a null configManager, so those cases write
     * no file and still do not throw.
     */
    private boolean backupFailed;

    public AlarmClockAction(Context context, RecordItem recordItem,
                            ItemInfo itemInfo, ItemContentViewData object) {
        super(context, recordItem, itemInfo, object);
        // totalSteps is inherited from ActionBase; runBackup sets the item count to the same
        // value, 3.
        totalSteps = 3;
    }

    /**
     * Marker body for an empty backup. On restore only the presence of NoneAlarm.xml is tested;
     * this content is never parsed.
     */
    private void writeNoAlarmRecord(FileOutputStream fos) {
        writeLine(fos, "<NoAlarmRecord>", false);
        writeLine(fos, "1", false);
        writeLine(fos, "</NoAlarmRecord>", false);
    }

    private void backupAlarmClock(Context context, String path) {
        // The cursor columns follow ALARM_PROJECTION, and writeAlarmEntry reads them by position,
        // so that array's order decides which XML element each value lands in.
        Cursor cursor = context.getContentResolver().query(AlarmProviderUris.ALARMS_URI,
                AlarmProviderUris.ALARM_PROJECTION, null, null, null);

        if (cursor == null) return;

        // Read before any row is written, because writeAlarmEntry copies the field into each
        // entry.
        alarmVersionCode = getAlarmVersionCode(context);
        AppLog.logDebug("versionCode" + alarmVersionCode);
        int count = cursor.getCount();
        if (configManager == null) {
            AppLog.logInfo("---IOHelper is null");
            return;
        }

        AppLog.logDebug("---alarm clock count = " + count);
        FileOutputStream fos = null;
        try {
            // One of the two files is opened per run. Restore tests for NoneAlarm.xml first, so if
            // both files sit in the same folder, the marker decides the outcome.
            if (count > 0) {
                fos = configManager.openOutputFile(new File(path + "/AlarmClock.xml"));
                writeXmlHeader(fos, "<AlarmClockTable>");
                for (int i = 0; i < count; i++) {
                    // Uses an explicit position for each row, so the loop does not depend on where
                    // the cursor starts.
                    cursor.moveToPosition(i);
                    writeAlarmEntry(fos, cursor);
                }
                writeEndTag(fos, "</AlarmClockTable>");
            } else {
                fos = configManager.openOutputFile(new File(path + "/NoneAlarm.xml"));
                writeXmlHeader(fos, "<AlarmTable>");
                writeNoAlarmRecord(fos);
                writeEndTag(fos, "</AlarmTable>");
            }
        } catch (Exception e) {
            // Failures are logged and flagged; prepare() then reports them. A partly written file
            // may remain.
            AppLog.logDebug("backupAlarmClock -> " + e);
            backupFailed = true;
        } finally {
            // Runs on success and on failure alike; fos is still null here when openOutputFile
            // threw.
            cursor.close();
            configManager.closeQuietly(fos);
        }
    }

    /**
     * Passing no selection deletes every row of both the alarms and the instances tables.
     * AlarmXmlHandler then re-creates the alarms one by one.
     */
    private void clearAlarmProvider(Context context) {
        context.getContentResolver().delete(AlarmProviderUris.ALARMS_URI, null,
                null);
        context.getContentResolver().delete(AlarmProviderUris.INSTANCES_URI,
                null, null);
    }

    /**
     * Returns an open stream for fileName inside the record's AlarmClock folder, or null when the
     * entry or file is absent or opening it fails; the caller must close the stream. For an
     * initialized record the folder is read from the zip at recordDir + ".zip", with the entry
     * name prefixed by getName2(). Otherwise it is read from the recordDir directory itself.
     */
    private InputStream openAlarmFile(String fileName) {
        final String alarmDir = File.separator + "AlarmClock" + File.separator;
        final String filePath = alarmDir + fileName;
        InputStream is = null;

        if (recordItem.isInitialized()) {
            try {
                // The ZipFile is cached on recordItem through setStatus. Later calls reuse that
                // one instance and its password, and parseAlarmClock makes up to three such calls.
                ZipFile zip = recordItem.getStatus();
                if (zip == null) {
                    zip = new ZipFile(recordItem.getRecordDir() + ".zip");
                    // The account user id serves as the archive password only when the record has
                    // account info.
                    if (recordItem.hasAccountInfo()) {
                        zip.setPassword(recordItem.getAccountUserId());
                    }
                    recordItem.setStatus(zip);
                }
                FileHeader entry = zip.getFileHeader(recordItem.getName2() + filePath);
                if (entry != null) is = zip.getInputStream(entry);
            } catch (ZipException e) {
                AppLog.logErrorWithException("AlarmClockAction", e);
            }
        } else {
            File fileOfAlarmClock = new File(recordItem.getRecordDir() + filePath);
            if (fileOfAlarmClock.exists()) try {
                is = new FileInputStream(fileOfAlarmClock);
            } catch (FileNotFoundException e) {
                AppLog.logErrorWithException("AlarmClockAction", e);
            }
        }
        return is;
    }

    private void parseAlarmClock(Context context) throws Exception {
        // The stream is opened only to test whether the marker exists and is closed straight away.
        InputStream is = openAlarmFile("NoneAlarm.xml");
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                AppLog.logErrorTagged("AlarmClockAction",
                        "exception when close inputStream.");
            }
            return;
        }

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // AlarmXmlHandler keys on localName, which a parser that is not namespace-aware leaves
        // empty (the JVM's default); Android's parser is namespace-aware by default.
        spf.setNamespaceAware(true);
        InputStreamReader ir = null;
        try {
            InputStream check = openAlarmFile("AlarmClock.xml");
            if (check == null) throw new FileNotFoundException("AlarmClock.xml");
            try {
                // The first pass parses the whole file with a DefaultHandler that ignores every
                // event. A malformed file therefore raises its SAXException here rather than
                // midway through the restore.
                spf.newSAXParser().parse(check, new DefaultHandler());
            } finally {
                check.close();
            }
            // The provider is emptied only once the backup file has been read through.
            clearAlarmProvider(context);
            // A fresh parser and a new AlarmXmlHandler are built for the second pass, so the
            // handler's once-per-instance deleteAllAlarms call happens once for each restore.
            SAXParser sp = spf.newSAXParser();
            XMLReader reader = sp.getXMLReader();
            AlarmXmlHandler msgHandler = new AlarmXmlHandler(context);
            reader.setContentHandler(msgHandler);
            // If AlarmClock.xml is also absent, the check above throws a FileNotFoundException;
            // restoreAlarmClock turns it into a BackupException.
            ir = new InputStreamReader(openAlarmFile("AlarmClock.xml"));
            reader.parse(new InputSource(ir));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Only these three types are logged here before being rethrown. Any other exception
            // passes out without this log line and is wrapped by restoreAlarmClock.
            AppLog.logDebug("parseAlarmClock 1 -> " + e);
            throw e;
        } finally {
            try {
                if (ir != null) ir.close();
            } catch (IOException e) {
                AppLog.logDebug("parseAlarmClock 2 -> " + e);
            }
        }
    }

    /**
     * Writes the XML declaration, opens the root element given as tag, and adds fixed Product and
     * SoftwareVersion elements; the caller must close the root with writeEndTag. AlarmXmlHandler
     * ignores the root and these two elements.
     */
    private void writeXmlHeader(FileOutputStream fos, String tag) {
        writeLine(fos, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>", false);
        writeLine(fos, tag, false);
        writeLine(fos, "<Product>M9</Product>", false);
        writeLine(fos, "<SoftwareVersion>1.0.0</SoftwareVersion>", false);
    }

    /**
     * Writes one Alarm element for the cursor's current row, taking each value from a column
     * position fixed by ALARM_PROJECTION. The label column (6) goes into MESSAGE. TIME is always
     * written as "0", and ALERT and ALERT_FILENAME are always written empty.
     */
    private void writeAlarmEntry(FileOutputStream fos, Cursor cursor) {
        writeLine(fos, "<Alarm>", false);
        // The version code decides which key set the handler uses. For example, 0, written when
        // the package was not found, selects the branch for codes up to 7004002.
        writeElement(fos, "<ALARM_VERSION_CODE>", String.valueOf(alarmVersionCode),
                "</ALARM_VERSION_CODE>");
        writeElement(fos, "<ALARM_ID_INDEX>", cursor.getString(0),
                "</ALARM_ID_INDEX>");
        writeElement(fos, "<ALARM_HOUR_INDEX>", cursor.getString(1),
                "</ALARM_HOUR_INDEX>");
        writeElement(fos, "<ALARM_MINUTES_INDEX>",
                cursor.getString(2), "</ALARM_MINUTES_INDEX>");
        writeElement(fos, "<ALARM_DAYS_OF_WEEK_INDEX>",
                cursor.getString(3), "</ALARM_DAYS_OF_WEEK_INDEX>");
        writeElement(fos, "<ALARM_TIME_INDEX>", "0",
                "</ALARM_TIME_INDEX>");
        writeLine(fos, "<ALARM_VIBRATE_INDEX>" + cursor.getInt(5) + "</ALARM_VIBRATE_INDEX>", false);
        // The handler restores enabled with Integer.parseInt, so this value must stay a plain
        // integer. A nonzero value makes it broadcast an alarm-changed intent.
        writeLine(fos, "<ALARM_ENABLED_INDEX>" + cursor.getLong(4) + "</ALARM_ENABLED_INDEX>", false);
        writeElement(fos, "<ALARM_MESSAGE_INDEX>",
                cursor.getString(6), "</ALARM_MESSAGE_INDEX>");//message
        writeElement(fos, "<ALARM_ALERT_INDEX>", "",
                "</ALARM_ALERT_INDEX>");
        writeElement(fos, "<ALARM_ALERT_FILENAME_INDEX>",
                "", "</ALARM_ALERT_FILENAME_INDEX>");
        writeElement(fos, "<ALARM_FESTIVAL_SWITCH_INDEX>",
                cursor.getString(11),
                "</ALARM_FESTIVAL_SWITCH_INDEX>");
        // The snooze column (index 10) is split in two. SNOOZE is 0 when the column holds "-1" and
        // 1 otherwise, and ADD_INT keeps the raw value. A column value of "10" gives SNOOZE 1 and
        // ADD_INT 10; "-1" gives 0 and -1. On restore, AlarmXmlHandler sends ADD_INT as "snooze"
        // for entries carrying a version code.
        // A NULL snooze column means no snooze ("-1"); it used to throw here and leave a cut file.
        String snooze = cursor.isNull(10) ? "-1" : cursor.getString(10);
        if (snooze.equals("-1")) {
            writeElement(fos, "<ALARM_SNOOZE_INDEX>", "0",
                    "</ALARM_SNOOZE_INDEX>");
            writeElement(fos, "<ALARM_ADD_INT_INDEX>",
                    snooze,
                    "</ALARM_ADD_INT_INDEX>");
        } else {
            writeElement(fos, "<ALARM_SNOOZE_INDEX>", "1",
                    "</ALARM_SNOOZE_INDEX>");
            writeElement(fos, "<ALARM_ADD_INT_INDEX>",
                    snooze,
                    "</ALARM_ADD_INT_INDEX>");
        }
        // Ringtone, delete_after_use and volume are read back only by the two versioned branches
        // of AlarmXmlHandler.recoverAlarm.
        writeElement(fos, "<ALARM_RINGTONE_INDEX>",
                cursor.getString(7), "</ALARM_RINGTONE_INDEX>");
        writeElement(fos, "<ALARM_DELETE_AFTER_USE_INDEX>",
                cursor.getString(8),
                "</ALARM_DELETE_AFTER_USE_INDEX>");
        writeElement(fos, "<ALARM_VOLUME_INDEX>",
                cursor.getString(9), "</ALARM_VOLUME_INDEX>");
        writeLine(fos, "</Alarm>", false);
    }

    @Override
    public void setFinished(boolean isBackup) {
        // Records one statistics event, choosing the backup or restore action and page from
        // isBackup.
        if (isBackup)
            StatsHelper.onEvent(StatsHelper.alarmBackupAction,
                    StatsHelper.backupPage);
        else
            StatsHelper.onEvent(StatsHelper.alarmRecoverAction,
                    StatsHelper.recoverPage);
    }

    /**
     * Only the "AlarmClock" item triggers a backup, yet the item count is set to 3 for any
     * currentItem.
     */
    public void runBackup(Context context, String currentItem) {
        String path = recordItem.getRecordDir() + File.separator
                + "AlarmClock";
        AppLog.logDebug(">>>>>>>>>>alarm clock bakcup folder = " + path);
        if (currentItem.equals("AlarmClock")) {
            notifyProgress();
            backupAlarmClocks(context, path);
        }
        itemInfo.setCount(3);
    }

    /**
     * 得到AlarmCLock版本号
     */
    public int getAlarmVersionCode(Context context) {
        // Scans every installed package for the alarm clock package name. The first match both
        // sets the field and is returned; with no match the method returns 0 and leaves the field
        // unchanged.
        List<PackageInfo> packageInfoList = context.getPackageManager()
                .getInstalledPackages(0);
        for (PackageInfo info : packageInfoList) {
            if (info.packageName.equals("com.android.alarmclock")) {
                alarmVersionCode = info.versionCode;
                return alarmVersionCode;
            }
        }
        return 0;
    }

    @Override
    public int backupStep() throws BackupException {
        // Both step methods report 1 without doing any work; backup and restore run from prepare()
        // and execute().
        return 1;
    }

    @Override
    public int recoverStep() throws BackupException {
        return 1;
    }

    @Override
    public void prepare() throws BackupException {
        // Reset first, so a failure from an earlier run on this instance cannot fail this one.
        backupFailed = false;
        runBackup(context, "AlarmClock");
        if (backupFailed) throw new BackupException(this);
    }

    @Override
    public void execute() throws BackupException {
        // Any failure while reading or applying the backup reaches the caller as a BackupException
        // from restoreAlarmClock.
        restoreAlarmClocks(context);
    }

    /**
     * 桌面时钟的备份
     */
    public void backupAlarmClocks(Context context, String path) {
        backupAlarmClock(context, path);
    }

    /**
     * 桌面时钟的恢复
     *
     * @throws BackupException
     */
    public void restoreAlarmClocks(Context context) throws BackupException {
        restoreAlarmClock(context);

    }

    /**
     * 桌面时钟的恢复
     *
     * @throws BackupException
     */
    public void restoreAlarmClock(Context context) throws BackupException {
        try {
            notifyProgress();
            // The provider is emptied inside parseAlarmClock, only after the backup file has
            // been read through. A backup holding NoneAlarm.xml leaves the alarms untouched.
            parseAlarmClock(context);
        } catch (Exception e) {
            AppLog.logErrorWithException("importAlarmClock -> ", e);
            // The cause is only logged; the BackupException carries this action, not the original
            // exception.
            throw new BackupException(this);
        }
    }

    /**
     * Writes one element on one line as tagBegin, content, tagEnd through configManager, passing
     * content unchanged.
     */
    private void writeElement(FileOutputStream fos, String tagBegin,
                              String content, String tagEnd) {
        configManager.writeHeaderLine(fos, tagBegin, content, tagEnd);
    }

    private void writeLine(FileOutputStream fos, String line, boolean isLast) {
        // Every line is written with isLast false and 0 as the last argument.
        configManager.writeOptionalLine(fos, line, isLast, 0);
    }

    /**
     * Closes the root element opened by writeXmlHeader with an ordinary line write.
     */
    private void writeEndTag(FileOutputStream fos, String tag) {
        writeLine(fos, tag, false);
    }

}
