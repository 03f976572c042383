/*
 * Turns the alarm backup XML back into alarms by sending each one to the alarm provider. SAX
 * events drive it: startElement raises the flag for a known element, characters appends text to
 * that element's field, and endElement lowers the flag. An alarm's fields are submitted by
 * recoverAlarm when the next Alarm element starts, or at document end for the last alarm, and are
 * then cleared. recoverAlarm chooses one of three key sets for the provider's recoveryAlarm call
 * from the entry's version code.
 */
package app.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quadato.datamigration.backup.utils.AppLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fields hold the current alarm's text until the next Alarm boundary. One instance handles one
 * document, and allAlarmsDeleted is only ever set to true, so deleteAllAlarms runs at most once
 * per instance.
 */
public class AlarmXmlHandler extends DefaultHandler {
    /**
     * One flag per tracked element, true only between that element's start and end tags.
     */
    private boolean inAlarmId = false;
    private boolean inHour = false;
    private boolean inMinutes = false;
    private boolean inDaysOfWeek = false;
    private boolean inAlarmTime = false;
    private boolean inEnabled = false;
    private boolean inVibrate = false;
    private boolean inSnooze = false;
    private boolean inMessage = false;
    private boolean inAlert = false;
    private boolean inAlertName = false;
    private boolean inFestivalSwitch = false;

    private boolean inAddInt = false;
    private boolean inRingtone = false;
    private boolean inDeleteAfterUse = false;
    private boolean inVolume = false;
    private boolean inVersionCode = false;

    /**
     * Guards the single deleteAllAlarms call made before the first alarm whose version code is
     * above 7004002.
     */
    private boolean allAlarmsDeleted = false;

    private Context context;

    /**
     * Text of the current alarm's elements: message holds ALARM_MESSAGE_INDEX, alertName holds
     * ALARM_ALERT_FILENAME_INDEX and alarmTime holds ALARM_TIME_INDEX. Each starts empty, and
     * empty means the element was absent or held no text.
     */
    String alarmId = "";
    String hour = "";
    String minutes = "";
    String daysOfWeek = "";
    String alarmTime = "";
    String enabled = "";

    String vibrate = "";
    String snooze = "";

    String message = "";

    String alert = "";
    String alertName = "";
    String festivalSwitch = "";

    String addInt = "";
    /**
     * Set when an ALARM_ALERT_FILENAME_INDEX element starts or ends, and cleared together with the
     * other fields.
     */
    private boolean alertFilenameFound = false;
    String ringtone = "";
    String deleteAfterUse = "";
    String volume = "";
    String versionCode = "";

    public AlarmXmlHandler(Context context) {
        this.context = context;
    }

    /**
     * Sends the fields gathered for one alarm to the provider. An entry with no ENABLED text makes
     * Integer.parseInt throw NumberFormatException, which ends the parse. For example, version
     * code "" sends the legacy keys with snooze taken from the SNOOZE element. "0" or "7004002"
     * take the second branch and "7004003" the third; both of those send label, ringtone and
     * volume, and send ADD_INT as snooze.
     */
    private void recoverAlarm() {
        Bundle alarmValues = new Bundle();
        // A nonzero enabled value such as "1" broadcasts an alarm-changed intent with alarmSet
        // true before the alarm is restored; "0" sends no broadcast.
        if (Integer.parseInt(enabled) != 0) {
            // 发送开启闹钟的广播
            Intent intent = new Intent("android.intent.action.ALARM_CHANGED");
            intent.putExtra("alarmSet", true);
            context.sendBroadcast(intent);
        }
        Bundle bundleResult = null;

        // An empty version code means the entry had no ALARM_VERSION_CODE element. Backups written
        // by AlarmClockAction always include one, so this branch serves files without it.
        if (TextUtils.equals(versionCode, "")) {
            alarmValues.clear();
            alarmValues.putString("_id", alarmId);
            alarmValues.putString("hour", hour);
            alarmValues.putString("minutes", minutes);
            alarmValues.putString("daysofweek", daysOfWeek);
            alarmValues.putString("enabled", enabled);
            alarmValues.putString("vibrate", vibrate);
            alarmValues.putString("message", message);
            alarmValues.putString("snooze", snooze);
            alarmValues.putString("festival_switch", festivalSwitch);

            alarmValues.putString("alertname", alertName);
            alarmValues.putString("alert", alert);
            alarmValues.putString("alarmtime", alarmTime);

            alarmValues.putString("add_int", addInt);
            AppLog.logDebug("alarmValues = " + alarmValues.toString());
            bundleResult = context.getContentResolver().call(AlarmProviderUris.ALARMS_URI,
                    "recoveryAlarm", null, alarmValues);
        } else if (Integer.parseInt(versionCode) <= 7004002) {
            alarmValues.clear();
            alarmValues.putString("_id", alarmId);
            alarmValues.putString("hour", hour);
            alarmValues.putString("minutes", minutes);
            alarmValues.putString("daysofweek", daysOfWeek);
            alarmValues.putString("enabled", enabled);
            alarmValues.putString("vibrate", vibrate);
            alarmValues.putString("label", message);
            alarmValues.putString("delete_after_use", deleteAfterUse);
            alarmValues.putString("snooze", addInt);
            alarmValues.putString("festival", festivalSwitch);
            alarmValues.putString("ringtone", ringtone);
            alarmValues.putString("volume", volume);
            alarmValues.putString("versionCode", versionCode);

            AppLog.logDebug("alarmValues = " + alarmValues.toString());
            bundleResult = context.getContentResolver().call(AlarmProviderUris.ALARMS_URI,
                    "recoveryAlarm", null, alarmValues);
        } else if (Integer.parseInt(versionCode) > 7004002) {
            alarmValues.clear();
            alarmValues.putString("_id", alarmId);
            alarmValues.putString("hour", hour);
            alarmValues.putString("minutes", minutes);
            alarmValues.putString("daysofweek", daysOfWeek);
            alarmValues.putString("enabled", enabled);
            alarmValues.putString("vibrate", vibrate);
            alarmValues.putString("label", message);
            alarmValues.putString("delete_after_use", deleteAfterUse);
            alarmValues.putString("snooze", addInt);
            alarmValues.putString("festival", festivalSwitch);
            alarmValues.putString("ringtone", ringtone);
            alarmValues.putString("volume", volume);
            alarmValues.putString("versionCode", versionCode);

            AppLog.logDebug("alarmValues = " + alarmValues.toString());
            // Runs before the first recoveryAlarm of this kind; later alarms skip it because
            // allAlarmsDeleted stays true.
            if (allAlarmsDeleted == false) {
                //解决多次删除闹钟的问题
                context.getContentResolver().call(AlarmProviderUris.INSTANCES_ALIAS_URI, "deleteAllAlarms", null, null);
                allAlarmsDeleted = true;
            }
            bundleResult = context.getContentResolver().call(AlarmProviderUris.ALARMS_URI,
                    "recoveryAlarm", null, alarmValues);
        } else {
            //never touch here
        }

        // A null bundle from the provider call is only logged, and parsing goes on with the next
        // alarm.
        if (bundleResult != null)
            AppLog.logDebug("recovery_result = "
                    + bundleResult.getBoolean("recovery_result") + " id = "
                    + bundleResult.getLong("id"));
        else
            AppLog.logDebug("bundleResult = bundle is null");
    }

    @Override
    public void characters(char[] buffer, int start, int length) {
        // The first matching flag wins. Text outside the tracked elements, such as whitespace
        // between tags, arrives with every flag false and is dropped. Every field appends, so a
        // value split across several callbacks stays whole.
        if (inAlarmId) {
            alarmId += new String(buffer, start, length);
        } else if (inHour) {
            hour += new String(buffer, start, length);
        } else if (inMinutes) {
            minutes += new String(buffer, start, length);
        } else if (inDaysOfWeek) {
            daysOfWeek += new String(buffer, start, length);
        } else if (inAlarmTime) {
            alarmTime += new String(buffer, start, length);
        } else if (inVibrate) {
            vibrate += new String(buffer, start, length);
        } else if (inEnabled) {
            enabled += new String(buffer, start, length);
        } else if (inSnooze) {
            snooze += new String(buffer, start, length);
        } else if (inMessage) {
            message += new String(buffer, start, length);
        } else if (inAlert) {
            alert += new String(buffer, start, length);
        } else if (inAlertName) {
            alertName += new String(buffer, start, length);
        } else if (inFestivalSwitch) {
            festivalSwitch += new String(buffer, start, length);
        } else if (inAddInt) {
            addInt += new String(buffer, start, length);
        } else if (inRingtone) {
            ringtone += new String(buffer, start, length);
        } else if (inDeleteAfterUse) {
            deleteAfterUse += new String(buffer, start, length);
        } else if (inVolume) {
            volume += new String(buffer, start, length);
        } else if (inVersionCode) {
            versionCode += new String(buffer, start, length);
        }
    }

    /**
     * Submits the last alarm, which no following Alarm start tag flushes. versionCode is left out
     * of the check, so an entry holding nothing but a version code is not sent.
     */
    @Override
    public void endDocument() throws SAXException {
        if (!TextUtils.isEmpty(alarmId) || !TextUtils.isEmpty(hour)
                || !TextUtils.isEmpty(minutes) || !TextUtils.isEmpty(daysOfWeek)
                || !TextUtils.isEmpty(alarmTime) || !TextUtils.isEmpty(enabled)
                || !TextUtils.isEmpty(vibrate) || !TextUtils.isEmpty(snooze)
                || !TextUtils.isEmpty(message) || !TextUtils.isEmpty(alert)
                || !TextUtils.isEmpty(alertName) || !TextUtils.isEmpty(festivalSwitch)
                || !TextUtils.isEmpty(addInt) || !TextUtils.isEmpty(ringtone)
                || !TextUtils.isEmpty(deleteAfterUse) || !TextUtils.isEmpty(volume)) {
            recoverAlarm();
        }
    }

    /**
     * Only lowers the flag for the element that ended; the text stays in its field until the next
     * Alarm start or the end of the document. Elements not listed, such as the root, Product or
     * SoftwareVersion, are ignored.
     */
    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        if (localName.equals("ALARM_ID_INDEX")) {
            inAlarmId = false;
        } else if (localName.equals("ALARM_HOUR_INDEX")) {
            inHour = false;

        } else if (localName.equals("ALARM_MINUTES_INDEX")) {
            inMinutes = false;
        } else if (localName
                .equals("ALARM_DAYS_OF_WEEK_INDEX")) {
            inDaysOfWeek = false;

        } else if (localName.equals("ALARM_TIME_INDEX")) {
            inAlarmTime = false;

        } else if (localName.equals("ALARM_VIBRATE_INDEX")) {
            inVibrate = false;
        } else if (localName.equals("ALARM_ENABLED_INDEX")) {
            inEnabled = false;

        } else if (localName.equals("ALARM_SNOOZE_INDEX")) {
            inSnooze = false;
        } else if (localName.equals("ALARM_MESSAGE_INDEX")) {
            inMessage = false;

        } else if (localName.equals("ALARM_ALERT_INDEX")) {
            inAlert = false;

        } else if (localName
                .equals("ALARM_FESTIVAL_SWITCH_INDEX")) {
            inFestivalSwitch = false;
        } else if (localName.equals("ALARM_ADD_INT_INDEX")) {
            inAddInt = false;

        } else if (localName.equals("ALARM_RINGTONE_INDEX")) {
            inRingtone = false;
        } else if (localName
                .equals("ALARM_ALERT_FILENAME_INDEX")) {
            alertFilenameFound = true;
            inAlertName = false;

        } else if (localName
                .equals("ALARM_DELETE_AFTER_USE_INDEX")) {
            inDeleteAfterUse = false;
        } else if (localName.equals("ALARM_VOLUME_INDEX")) {
            inVolume = false;
        } else if (localName.equals("ALARM_VERSION_CODE")) {
            inVersionCode = false;
        }
    }

    /**
     * Clears the text fields at the start of each document, but leaves the in* flags and
     * allAlarmsDeleted as they are.
     */
    @Override
    public void startDocument() throws SAXException {
        alarmId = "";
        hour = "";
        minutes = "";
        daysOfWeek = "";
        alarmTime = "";
        enabled = "";
        vibrate = "";
        snooze = "";
        message = "";
        alert = "";
        alertName = "";
        alertFilenameFound = false;
        festivalSwitch = "";

        addInt = "";
        ringtone = "";
        deleteAfterUse = "";
        volume = "";
        versionCode = "";

    }

    /**
     * Each tracked element only raises its flag. An Alarm start tag marks the boundary between
     * alarms: the fields still hold the previous alarm, which is sent before they are cleared for
     * the new one.
     */
    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        if (localName.equals("ALARM_ID_INDEX")) {
            inAlarmId = true;
        } else if (localName.equals("ALARM_HOUR_INDEX")) {
            inHour = true;

        } else if (localName.equals("ALARM_MINUTES_INDEX")) {
            inMinutes = true;

        } else if (localName
                .equals("ALARM_DAYS_OF_WEEK_INDEX")) {
            inDaysOfWeek = true;

        } else if (localName.equals("ALARM_TIME_INDEX")) {
            inAlarmTime = true;

        } else if (localName.equals("ALARM_VIBRATE_INDEX")) {
            inVibrate = true;
        } else if (localName.equals("ALARM_ENABLED_INDEX")) {
            inEnabled = true;

        } else if (localName.equals("ALARM_SNOOZE_INDEX")) {
            inSnooze = true;
        } else if (localName.equals("ALARM_MESSAGE_INDEX")) {
            inMessage = true;

        } else if (localName.equals("ALARM_ALERT_INDEX")) {
            inAlert = true;

        } else if (localName
                .equals("ALARM_FESTIVAL_SWITCH_INDEX")) {
            inFestivalSwitch = true;
        } else if (localName.equals("ALARM_ADD_INT_INDEX")) {
            inAddInt = true;

        } else if (localName.equals("ALARM_RINGTONE_INDEX")) {
            inRingtone = true;
        } else if (localName
                .equals("ALARM_ALERT_FILENAME_INDEX")) {
            alertFilenameFound = true;
            inAlertName = true;

        } else if (localName
                .equals("ALARM_DELETE_AFTER_USE_INDEX")) {
            inDeleteAfterUse = true;
        } else if (localName.equals("ALARM_VOLUME_INDEX")) {
            inVolume = true;
        } else if (localName.equals("ALARM_VERSION_CODE")) {
            inVersionCode = true;
        } else if (localName.equals("Alarm")) {
            // Skips the send at the first Alarm, when every field is still empty; as in
            // endDocument, versionCode alone does not count.
            if (!TextUtils.isEmpty(alarmId) || !TextUtils.isEmpty(hour)
                    || !TextUtils.isEmpty(minutes)
                    || !TextUtils.isEmpty(daysOfWeek)
                    || !TextUtils.isEmpty(alarmTime)
                    || !TextUtils.isEmpty(enabled)
                    || !TextUtils.isEmpty(vibrate) || !TextUtils.isEmpty(snooze)
                    || !TextUtils.isEmpty(message) || !TextUtils.isEmpty(alert)
                    || !TextUtils.isEmpty(alertName)
                    || !TextUtils.isEmpty(festivalSwitch)
                    || !TextUtils.isEmpty(addInt)
                    || !TextUtils.isEmpty(ringtone)
                    || !TextUtils.isEmpty(deleteAfterUse)
                    || !TextUtils.isEmpty(volume)) {
                recoverAlarm();
            }
            // Cleared after each send, so one alarm's text cannot append onto the next alarm's
            // fields.
            alarmId = "";
            hour = "";
            minutes = "";
            daysOfWeek = "";
            alarmTime = "";
            enabled = "";
            vibrate = "";
            snooze = "";
            message = "";
            alert = "";
            alertName = "";
            festivalSwitch = "";
            addInt = "";
            alertFilenameFound = false;
            ringtone = "";
            deleteAfterUse = "";
            volume = "";
            versionCode = "";
        }
    }

}
