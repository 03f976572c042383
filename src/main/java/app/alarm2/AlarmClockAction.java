/*
 * Backs up the device's alarms to an XML file and restores them from one, as a migration action.
 * On backup, prepareData runs backupAlarms, which queries the clock provider through up to three
 * URI and projection pairs. It then writes into cacheKey either AlarmClock.xml with one element
 * per alarm or a NoneAlarm.xml marker, and sets writeFailed on any error. On restore, handleTask
 * reaches parseAlarmXml, which first checks that the file parses, then empties the provider's
 * alarms and instances, then parses again with AlarmXmlHandler to reinsert each alarm. The alarm
 * app's version code is read before rows are written, since every row carries it.
 */
package app.alarm2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import backup.action.FileHelper;
import backup.settings.BaseSettingsAction;

import com.quadato.datamigration.R;
import com.quadato.datamigration.data.ActionBase;
import com.quadato.datamigration.util.FileUtils;
import com.quadato.datamigration.util.MzLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import transfer.ActionEvent;
import transfer.MigrationItem;

public class AlarmClockAction extends BaseSettingsAction {
    /**
     * Version code of the com.android.alarmclock package, 0 when it is not installed; set by
     * getAlarmVersionCode and written into every exported row.
     */
    private int alarmVersionCode;

    /**
     * Set to true only by writeAlarmXml on an exception; prepareData clears it before each export
     * and returns false when it is set afterwards.
     */
    private boolean writeFailed = false;

    public AlarmClockAction(Context context, WeakReference<Handler> model) {
        super(context, model);
        // Export directory: the base cacheKey plus an AlarmClock subfolder; prepareData also
        // measures this path for totalLength.
        this.cacheKey += File.separator + "AlarmClock";
        this.actionType = 67843;
        this.fileHelper = new FileHelper();

        // Starts false, so the first prepareData call runs the export.
        this.enabled = false;
        this.hidden = false;
        this.priority = R.drawable.action_app_alarmclock;

        this.name = context.getString(R.string.backup_action_alarm_clock_name);
        this.nameResId = R.string.backup_action_alarm_clock_name;
    }

    /**
     * Writes AlarmClock.xml with one Alarm element per row, or NoneAlarm.xml when the cursor is
     * null or empty. Errors are printed and flagged for prepareData, and the cursor and stream are
     * closed either way.
     */
    private void writeAlarmXml(Context context, String path) {
        Cursor c = queryAlarmCursor(context);
        FileOutputStream stream = null;
        // Read before any row is written, because writeAlarmRow puts this field into every Alarm
        // element.
        this.alarmVersionCode = getAlarmVersionCode(context);
        MzLog.debug("versionCode" + this.alarmVersionCode);
        // A null cursor, which comes back when all three queries fail, counts as zero alarms and
        // so yields the NoneAlarm.xml marker.
        int total = c == null ? 0 : c.getCount();

        if (this.fileHelper == null)
            this.fileHelper = new FileHelper();

        MzLog.debug("---alarm clock count = " + total);

        try {
            if (total > 0) {
                ensureDir(path);
                File file = new File(path + "/AlarmClock.xml");
                stream = this.fileHelper.openOutputStream(file);
                writeXmlHeader(stream, "<AlarmClockTable>");
                for (int i = 0; i < total; ++i) {
                    // Rows are addressed by index from 0 to total - 1; writeAlarmRow reads
                    // whatever row the cursor is on.
                    c.moveToPosition(i);
                    writeAlarmRow(stream, c);
                }
                writeTag(stream, "</AlarmClockTable>");
            } else {
                ensureDir(path);
                File file = new File(path + "/NoneAlarm.xml");
                stream = this.fileHelper.openOutputStream(file);
                writeXmlHeader(stream, "<AlarmTable>");
                writeNoAlarmRecord(stream);
                writeTag(stream, "</AlarmTable>");
            }
        } catch (Exception e) {
            this.writeFailed = true;
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();

            this.fileHelper.closeQuietly(stream);
        }
    }

    private void deleteAlarmRecords(Context context) {
        // A null selection with null arguments matches every row, so all alarms and all their
        // instances are removed.
        context.getContentResolver().delete(AlarmProviderContract.alarmsUri, null, null);
        context.getContentResolver().delete(AlarmProviderContract.instancesUri, null, null);
    }

    private void parseAlarmXml(Context context) throws Exception {
        // The restore location is fixed under ActionBase.externalDir and does not use cacheKey.
        String basePath = ActionBase.externalDir + File.separator + "/Download/DataMigration" + File.separator + "AlarmClock";
        String xmlPath = basePath + File.separator + "AlarmClock.xml";
        File noneAlarmFlag = new File(basePath + File.separator + "NoneAlarm.xml");

        // Only the marker's existence is checked, never its content. With neither file present,
        // the FileReader below throws FileNotFoundException before anything is deleted.
        if (!noneAlarmFlag.exists()) {
            MzLog.errorMessage("AlarmClockAction", "Restore alarm clock!");
            FileReader is = null;
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // AlarmXmlHandler keys on localName, which is empty unless the parser is
            // namespace-aware (Android's is by default, the JVM's is not).
            factory.setNamespaceAware(true);
            try {
                XMLReader xr = factory.newSAXParser().getXMLReader();
                // The backup file lies in shared storage; never resolve external entities from it
                xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                is = new FileReader(xmlPath);
                // No content handler is set yet, so this pass only checks that the whole file
                // parses; a SAXException here is rethrown with the provider left untouched.
                xr.parse(new InputSource(is));
                // Closed before the variable is reassigned, since finally only closes the second
                // reader.
                is.close();
                // The provider is emptied only once the backup file has been read through.
                deleteAlarmRecords(context);
                AlarmXmlHandler alarmXmlHandler = new AlarmXmlHandler(context);
                xr.setContentHandler(alarmXmlHandler);
                is = new FileReader(xmlPath);
                // AlarmXmlHandler calls the provider for each alarm while this pass runs; if it
                // fails midway, the calls already made are not undone.
                xr.parse(new InputSource(is));
            } catch (ParserConfigurationException e) {
                // Each failure is printed and rethrown; restoreAlarms catches it.
                e.printStackTrace();
                throw e;
            } catch (SAXException e) {
                e.printStackTrace();
                throw e;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Tries three queries in turn and returns the first non-null cursor: alarmsUri with
     * alarmProjection, then the singular alarm URI with the same projection, then that URI with
     * alarmInstanceProjection. A query that throws or returns null moves on to the next, and null
     * is returned when all three fail.
     */
    private Cursor queryAlarmCursor(Context context) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(AlarmProviderContract.alarmsUri, AlarmProviderContract.alarmProjection, null, null, null);
        } catch (Exception e) {
            MzLog.errorMessage("AlarmClockAction", "Failed to query alarm v1: " + e);
            cursor = null;
        }
        if (cursor != null) return cursor;
        try {
            cursor = context.getContentResolver().query(Uri.parse("content://com.android.alarmclock/alarm"), AlarmProviderContract.alarmProjection, null, null, null);
        } catch (Exception e) {
            MzLog.errorMessage("AlarmClockAction", "Failed to query alarm v2: " + e);
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        if (cursor != null) return cursor;
        try {
            cursor = context.getContentResolver().query(Uri.parse("content://com.android.alarmclock/alarm"), AlarmProviderContract.alarmInstanceProjection, null, null, null);
        } catch (Exception e) {
            MzLog.errorMessage("AlarmClockAction", "Failed to query alarm v3: " + e);
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * Every export file starts with this declaration and fixed Product and SoftwareVersion
     * elements after the root tag; AlarmXmlHandler sets no flag for these, so their text is
     * ignored on restore.
     */
    private void writeXmlHeader(FileOutputStream stream, String root) {
        writeLine(stream, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>", false);
        writeLine(stream, root, false);
        writeLine(stream, "<Product>M9</Product>", false);
        writeLine(stream, "<SoftwareVersion>1.0.0</SoftwareVersion>", false);
    }

    /**
     * Columns are looked up by name: the third query of queryAlarmCursor gives the older column
     * set (alarmInstanceProjection: message, alert, festival_switch, snooze flag plus add_int),
     * which reading alarmProjection's positions mis-assigned. The time, alert and alert file name
     * tags always get fixed values.
     */
    private void writeAlarmRow(FileOutputStream stream, Cursor c) {
        writeLine(stream, "<Alarm>", false);
        // String.valueOf never gives an empty string, so AlarmXmlHandler takes its versionCode
        // bundle layout for every row written here, even when the value is 0.
        writeElement(stream, "<ALARM_VERSION_CODE>", String.valueOf(this.alarmVersionCode), "</ALARM_VERSION_CODE>");
        writeElement(stream, "<ALARM_ID_INDEX>", columnValue(c, null, "_id"), "</ALARM_ID_INDEX>");
        writeElement(stream, "<ALARM_HOUR_INDEX>", columnValue(c, null, "hour"), "</ALARM_HOUR_INDEX>");
        writeElement(stream, "<ALARM_MINUTES_INDEX>", columnValue(c, null, "minutes"), "</ALARM_MINUTES_INDEX>");
        writeElement(stream, "<ALARM_DAYS_OF_WEEK_INDEX>", columnValue(c, null, "daysofweek"), "</ALARM_DAYS_OF_WEEK_INDEX>");
        writeElement(stream, "<ALARM_TIME_INDEX>", "0", "</ALARM_TIME_INDEX>");
        // Vibrate and enabled default to 0 when the column is missing or NULL; AlarmXmlHandler
        // parses enabled with Integer.parseInt, which fails on empty text.
        writeLine(stream, "<ALARM_VIBRATE_INDEX>" + columnValue(c, "0", "vibrate") + "</ALARM_VIBRATE_INDEX>", false);
        writeLine(stream, "<ALARM_ENABLED_INDEX>" + columnValue(c, "0", "enabled") + "</ALARM_ENABLED_INDEX>", false);
        writeElement(stream, "<ALARM_MESSAGE_INDEX>", columnValue(c, null, "label", "message"), "</ALARM_MESSAGE_INDEX>");
        writeElement(stream, "<ALARM_ALERT_INDEX>", "", "</ALARM_ALERT_INDEX>");
        writeElement(stream, "<ALARM_ALERT_FILENAME_INDEX>", "", "</ALARM_ALERT_FILENAME_INDEX>");
        writeElement(stream, "<ALARM_FESTIVAL_SWITCH_INDEX>", columnValue(c, null, "festival", "festival_switch"), "</ALARM_FESTIVAL_SWITCH_INDEX>");
        // SNOOZE_INDEX is only a flag: "-1" gives 0, anything else gives 1. ADD_INT_INDEX keeps
        // the raw value, so snooze "5" writes 1 and 5. Restore reads snooze back from ADD_INT.
        // A NULL snooze means no snooze ("-1"); it used to throw here. In the older column set
        // the snooze column is the flag and add_int the interval.
        String snooze = columnValue(c, "-1", "snooze");
        // Only alarmInstanceProjection has add_int. Traced: snooze 0 gives -1, so SNOOZE 0 and
        // ADD_INT -1; snooze 1 with add_int 10 gives 10, so SNOOZE 1 and ADD_INT 10; a NULL
        // add_int with a nonzero flag gives -1.
        if (c.getColumnIndex("add_int") >= 0) {
            snooze = "0".equals(snooze) ? "-1" : columnValue(c, "-1", "add_int");
        }
        if (snooze.equals("-1")) {
            writeElement(stream, "<ALARM_SNOOZE_INDEX>", "0", "</ALARM_SNOOZE_INDEX>");
            writeElement(stream, "<ALARM_ADD_INT_INDEX>", snooze, "</ALARM_ADD_INT_INDEX>");
        } else {
            writeElement(stream, "<ALARM_SNOOZE_INDEX>", "1", "</ALARM_SNOOZE_INDEX>");
            writeElement(stream, "<ALARM_ADD_INT_INDEX>", snooze, "</ALARM_ADD_INT_INDEX>");
        }
        // The newer set's ringtone column is used when present; the older set supplies alert
        // instead.
        writeElement(stream, "<ALARM_RINGTONE_INDEX>", columnValue(c, null, "ringtone", "alert"), "</ALARM_RINGTONE_INDEX>");
        writeElement(stream, "<ALARM_DELETE_AFTER_USE_INDEX>", columnValue(c, null, "delete_after_use"), "</ALARM_DELETE_AFTER_USE_INDEX>");
        writeElement(stream, "<ALARM_VOLUME_INDEX>", columnValue(c, null, "volume"), "</ALARM_VOLUME_INDEX>");
        writeLine(stream, "</Alarm>", false);
    }

    /**
     * The value of the first of the named columns the cursor has; def when it has none of them
     * or the value is NULL.
     */
    private static String columnValue(Cursor c, String def, String... names) {
        for (String name : names) {
            // getColumnIndex gives -1 for an absent column, so the loop moves to the next name;
            // for example label then message picks message on the older column set.
            int index = c.getColumnIndex(name);
            if (index >= 0) {
                return c.isNull(index) ? def : c.getString(index);
            }
        }
        return def;
    }

    /**
     * The content is a fixed 1; restore only tests whether NoneAlarm.xml exists.
     */
    private void writeNoAlarmRecord(FileOutputStream stream) {
        writeLine(stream, "<NoAlarmRecord>", false);
        writeLine(stream, "1", false);
        writeLine(stream, "</NoAlarmRecord>", false);
    }

    /**
     * The first call exports into cacheKey and records its size in totalLength; a failed export
     * returns false and leaves the action not enabled. Later calls post the log unless the batch
     * was already added.
     */
    @Override
    public boolean prepareData() {
        // enabled is set only after a successful export, so true here means the files are already
        // in cacheKey.
        if (this.enabled) {
            if (isBatchAdded()) {
                MzLog.debugWithTag("AlarmClockAction", " batch is add to wlanclientsession, so pass");
                return true;
            }
            // Called with the export directory, its path below /Download/DataMigration and this
            // action's type.
            this.postNotification(this.cacheKey, "/Download/DataMigration" + File.separator + "AlarmClock", 67843);
        } else {
            // Reset here because writeAlarmXml only ever sets the flag, so a failure from an
            // earlier call would otherwise stick.
            this.writeFailed = false;
            backupAlarms(this.context, this.cacheKey);
            if (this.writeFailed) {
                return false;
            }
            // Measured after the export so the written XML file is included.
            this.totalLength = FileUtils.getPathSize(this.cacheKey);
            this.enabled = true;
        }
        return true;
    }

    @Override
    public boolean handleTask(ActionEvent model) {
        MzLog.debug("startRecoverImpl alarm and clock");
        recoverAlarms(this.context, model);
        // Reported as finished with success true whatever the restore did, since restoreAlarms
        // catches every exception and recoverAlarms returns true.
        this.listener.notifyFinished(this.actionType, true);
        return true;
    }

    public boolean backupAlarms(Context context, String path) {
        MzLog.debug(">>>>>>>>>>alarm clock bakcup folder = " + this.cacheKey);
        // Exports into this.cacheKey, the same directory prepareData later measures.
        exportAlarms(context, this.cacheKey);
        return true;
    }

    public int getAlarmVersionCode(Context context) {
        int versionCode = 0;
        // Scans every installed package for com.android.alarmclock; when it is absent the result
        // stays 0 and the field keeps its previous value.
        for (PackageInfo pi : context.getPackageManager().getInstalledPackages(0)) {
            if (pi.packageName.equals("com.android.alarmclock")) {
                versionCode = pi.versionCode;
                this.alarmVersionCode = versionCode;
                break;
            }
        }
        return versionCode;
    }

    public void restoreAlarms(Context context) {
        try {
            // The provider is emptied inside parseAlarmXml, only after the backup file has been
            // read through. A backup holding NoneAlarm.xml leaves the alarms untouched.
            parseAlarmXml(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeTag(FileOutputStream stream, String tag) {
        writeLine(stream, tag, false);
    }

    private void writeElement(FileOutputStream stream, String leadTag, String text, String trailingTag) {
        this.fileHelper.writeRecord(stream, leadTag, text, trailingTag);
    }

    private void writeLine(FileOutputStream stream, String line, boolean withoutTab) {
        this.fileHelper.writeLine(stream, line, withoutTab, 0);
    }

    @Override
    public int getCurrentCount() {
        // The whole alarm set counts as a single item, here and in getSelectedCount.
        return 1;
    }

    @Override
    public boolean handleFile(MigrationItem item) {
        return false;
    }

    public void exportAlarms(Context context, String path) {
        writeAlarmXml(context, path);
    }

    public boolean recoverAlarms(Context context, ActionEvent model) {
        restoreAlarms(context);
        return true;
    }

    @Override
    public int getSelectedCount() {
        return 1;
    }
}
