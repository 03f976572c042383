/*
 * Rebuilds alarms from the exported XML as a SAX handler, with one provider call per Alarm
 * element. startElement and endElement raise and clear a flag per field tag, and characters
 * appends text to the field whose flag is set. An alarm is flushed through recoverAlarm when the
 * next Alarm element starts, and the last one when the document ends, each only if some field
 * holds text; the fields are then cleared for the next alarm. Tag names are matched on localName,
 * so the parser must be namespace-aware.
 */
package app.alarm2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.quadato.datamigration.util.MzLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AlarmXmlHandler extends DefaultHandler {
    /**
     * One flag per tag, set when its element opens and cleared when it closes.
     */
    private boolean inId = false;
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
     * Text gathered for the current alarm; an empty string means the tag was not seen yet or was
     * empty.
     */
    String id = "";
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
    private boolean alertNameSeen = false;
    String ringtone = "";
    String deleteAfterUse = "";
    String volume = "";
    /**
     * Left out of the flush test, so a row holding only a version code is never sent; recoverAlarm
     * uses it to choose the bundle layout.
     */
    String versionCode = "";
    /**
     * Used for the broadcast and for the provider call.
     */
    private Context context;

    public AlarmXmlHandler(Context context) {
        this.context = context;
    }

    /**
     * Sends the gathered fields to the provider's recoveryAlarm method as a Bundle of strings. An
     * empty versionCode selects the older key set (message, snooze flag, add_int, alert,
     * alertname, alarmtime); otherwise the newer keys are used, with label from message, festival
     * from festivalSwitch and snooze from addInt. Traced: SNOOZE 1 with ADD_INT 5 sends snooze 5;
     * SNOOZE 0 with ADD_INT -1 sends snooze -1.
     */
    private void recoverAlarm() {
        Bundle alarmValues = new Bundle();
        Bundle bundleResult;
        // Integer.parseInt throws NumberFormatException on empty or non-numeric enabled text; the
        // exception escapes the parse and stops every alarm after this one.
        if ((Integer.parseInt(this.enabled)) != 0) {
            // An enabled alarm broadcasts ALARM_CHANGED with alarmSet true before it is inserted.
            Intent intent = new Intent("android.intent.action.ALARM_CHANGED");
            intent.putExtra("alarmSet", true);
            this.context.sendBroadcast(intent);
        }
        // Rows written by AlarmClockAction always carry a non-empty version code, so this branch
        // serves only files without ALARM_VERSION_CODE.
        if (TextUtils.equals(this.versionCode, "")) {
            alarmValues.clear();
            alarmValues.putString("_id", this.id);
            alarmValues.putString("hour", this.hour);
            alarmValues.putString("minutes", this.minutes);
            alarmValues.putString("daysofweek", this.daysOfWeek);
            alarmValues.putString("enabled", this.enabled);
            alarmValues.putString("vibrate", this.vibrate);
            alarmValues.putString("message", this.message);
            alarmValues.putString("snooze", this.snooze);
            alarmValues.putString("festival_switch", this.festivalSwitch);
            alarmValues.putString("alertname", this.alertName);
            alarmValues.putString("alert", this.alert);
            // alarmtime comes from ALARM_TIME_INDEX, which the exporter always writes as 0.
            alarmValues.putString("alarmtime", this.alarmTime);
            alarmValues.putString("add_int", this.addInt);
            MzLog.debug("alarmValues = " + alarmValues.toString());
            bundleResult = this.context.getContentResolver()
                    .call(AlarmProviderContract.alarmsUri, "recoveryAlarm", null, alarmValues);
        } else {
            alarmValues.clear();
            alarmValues.putString("_id", this.id);
            alarmValues.putString("hour", this.hour);
            alarmValues.putString("minutes", this.minutes);
            alarmValues.putString("daysofweek", this.daysOfWeek);
            alarmValues.putString("enabled", this.enabled);
            alarmValues.putString("vibrate", this.vibrate);
            alarmValues.putString("label", this.message);
            alarmValues.putString("delete_after_use", this.deleteAfterUse);
            // The SNOOZE_INDEX flag is not sent in this layout; the interval alone stands for
            // snooze, with -1 for none.
            alarmValues.putString("snooze", this.addInt);
            alarmValues.putString("festival", this.festivalSwitch);
            alarmValues.putString("ringtone", this.ringtone);
            alarmValues.putString("volume", this.volume);
            alarmValues.putString("versionCode", this.versionCode);
            MzLog.debug("alarmValues = " + alarmValues.toString());
            bundleResult = this.context.getContentResolver()
                    .call(AlarmProviderContract.alarmsUri, "recoveryAlarm", null, alarmValues);
        }
        // The provider may return null; the result is only logged, so a refused insert does not
        // stop the restore.
        if (bundleResult != null) {
            // getBoolean and getLong fall back to false and 0 when the key is missing.
            MzLog.debug("recovery_result = " + bundleResult.getBoolean("recovery_result") + " id = " + bundleResult.getLong("id"));
        } else {
            MzLog.debug("bundleResult = bundle is null");
        }
    }

    /**
     * A parser may split one element's text over several calls. Every field is appended on each
     * call. Flags are tested in this order, so only the first true one receives text.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        // Text outside any recognised tag, such as Product or whitespace between elements, matches
        // no flag and is dropped.
        if (this.inId) {
            // Only the given slice of ch is copied, since the parser may reuse that array between
            // calls.
            this.id = this.id + new String(ch, start, length);
        } else if (this.inHour) {
            this.hour = this.hour + new String(ch, start, length);
        } else if (this.inMinutes) {
            this.minutes = this.minutes + new String(ch, start, length);
        } else if (this.inDaysOfWeek) {
            this.daysOfWeek = this.daysOfWeek + new String(ch, start, length);
        } else if (this.inAlarmTime) {
            this.alarmTime = this.alarmTime + new String(ch, start, length);
        } else if (this.inVibrate) {
            this.vibrate = this.vibrate + new String(ch, start, length);
        } else if (this.inEnabled) {
            this.enabled = this.enabled + new String(ch, start, length);
        } else if (this.inSnooze) {
            this.snooze = this.snooze + new String(ch, start, length);
        } else if (this.inMessage) {
            this.message = this.message + new String(ch, start, length);
        } else if (this.inAlert) {
            this.alert = this.alert + new String(ch, start, length);
        } else if (this.inAlertName) {
            this.alertName = this.alertName + new String(ch, start, length);
        } else if (this.inFestivalSwitch) {
            this.festivalSwitch = this.festivalSwitch + new String(ch, start, length);
        } else if (this.inAddInt) {
            this.addInt = this.addInt + new String(ch, start, length);
        } else if (this.inRingtone) {
            this.ringtone = this.ringtone + new String(ch, start, length);
        } else if (this.inDeleteAfterUse) {
            this.deleteAfterUse = this.deleteAfterUse + new String(ch, start, length);
        } else if (this.inVolume) {
            this.volume = this.volume + new String(ch, start, length);
        } else if (this.inVersionCode) {
            this.versionCode = this.versionCode + new String(ch, start, length);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // Flushes the last alarm, which no following Alarm start element sends; a file with no
        // filled Alarm rows leaves every field empty and sends nothing.
        if (!TextUtils.isEmpty(this.id)
                || !TextUtils.isEmpty(this.hour)
                || !TextUtils.isEmpty(this.minutes)
                || !TextUtils.isEmpty(this.daysOfWeek)
                || !TextUtils.isEmpty(this.alarmTime)
                || !TextUtils.isEmpty(this.enabled)
                || !TextUtils.isEmpty(this.vibrate)
                || !TextUtils.isEmpty(this.snooze)
                || !TextUtils.isEmpty(this.message)
                || !TextUtils.isEmpty(this.alert)
                || !TextUtils.isEmpty(this.alertName)
                || !TextUtils.isEmpty(this.festivalSwitch)
                || !TextUtils.isEmpty(this.addInt)
                || !TextUtils.isEmpty(this.ringtone)
                || !TextUtils.isEmpty(this.deleteAfterUse)
                || !TextUtils.isEmpty(this.volume)) {
            recoverAlarm();
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Clearing the flag stops text after the closing tag from being appended; the names must
        // match those in startElement and in writeAlarmRow.
        if (localName.equals("ALARM_ID_INDEX")) {
            this.inId = false;
        } else if (localName.equals("ALARM_HOUR_INDEX")) {
            this.inHour = false;
        } else if (localName.equals("ALARM_MINUTES_INDEX")) {
            this.inMinutes = false;
        } else if (localName.equals("ALARM_DAYS_OF_WEEK_INDEX")) {
            this.inDaysOfWeek = false;
        } else if (localName.equals("ALARM_TIME_INDEX")) {
            this.inAlarmTime = false;
        } else if (localName.equals("ALARM_VIBRATE_INDEX")) {
            this.inVibrate = false;
        } else if (localName.equals("ALARM_ENABLED_INDEX")) {
            this.inEnabled = false;
        } else if (localName.equals("ALARM_SNOOZE_INDEX")) {
            this.inSnooze = false;
        } else if (localName.equals("ALARM_MESSAGE_INDEX")) {
            this.inMessage = false;
        } else if (localName.equals("ALARM_ALERT_INDEX")) {
            this.inAlert = false;
        } else if (localName.equals("ALARM_ALERT_FILENAME_INDEX")) {
            alertNameSeen = true;
            this.inAlertName = false;
        } else if (localName.equals("ALARM_FESTIVAL_SWITCH_INDEX")) {
            this.inFestivalSwitch = false;
        } else if (localName.equals("ALARM_ADD_INT_INDEX")) {
            this.inAddInt = false;
        } else if (localName.equals("ALARM_RINGTONE_INDEX")) {
            this.inRingtone = false;
        } else if (localName.equals("ALARM_DELETE_AFTER_USE_INDEX")) {
            this.inDeleteAfterUse = false;
        } else if (localName.equals("ALARM_VOLUME_INDEX")) {
            this.inVolume = false;
        } else if (localName.equals("ALARM_VERSION_CODE")) {
            this.inVersionCode = false;
        }
    }

    @Override
    public void startDocument() throws SAXException {
        // Clears every value so a handler used for a second parse does not carry over the last
        // alarm; the flags are left to endElement.
        id = "";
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
        alertNameSeen = false;
        festivalSwitch = "";
        addInt = "";
        ringtone = "";
        deleteAfterUse = "";
        volume = "";
        versionCode = "";
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        // A new Alarm flushes the previous one first, because endElement has no case for Alarm.
        if (localName.equals("Alarm")) {
            // Same emptiness test as endDocument; versionCode alone does not count.
            if (!TextUtils.isEmpty(this.id)
                    || !TextUtils.isEmpty(this.hour)
                    || !TextUtils.isEmpty(this.minutes)
                    || !TextUtils.isEmpty(this.daysOfWeek)
                    || !TextUtils.isEmpty(this.alarmTime)
                    || !TextUtils.isEmpty(this.enabled)
                    || !TextUtils.isEmpty(this.vibrate)
                    || !TextUtils.isEmpty(this.snooze)
                    || !TextUtils.isEmpty(this.message)
                    || !TextUtils.isEmpty(this.alert)
                    || !TextUtils.isEmpty(this.alertName)
                    || !TextUtils.isEmpty(this.festivalSwitch)
                    || !TextUtils.isEmpty(this.addInt)
                    || !TextUtils.isEmpty(this.ringtone)
                    || !TextUtils.isEmpty(this.deleteAfterUse)
                    || !TextUtils.isEmpty(this.volume)) {
                recoverAlarm();
            }
            // Cleared after the flush so each alarm starts from empty fields and appended text
            // does not run into the next alarm.
            this.id = "";
            this.hour = "";
            this.minutes = "";
            this.daysOfWeek = "";
            this.alarmTime = "";
            this.enabled = "";
            this.vibrate = "";
            this.snooze = "";
            this.message = "";
            this.alert = "";
            this.alertName = "";
            this.festivalSwitch = "";
            this.addInt = "";
            this.alertNameSeen = false;
            this.ringtone = "";
            this.deleteAfterUse = "";
            this.volume = "";
            this.versionCode = "";
        } else if (localName.equals("ALARM_ID_INDEX")) {
            this.inId = true;
        } else if (localName.equals("ALARM_HOUR_INDEX")) {
            this.inHour = true;
        } else if (localName.equals("ALARM_MINUTES_INDEX")) {
            this.inMinutes = true;
        } else if (localName.equals("ALARM_DAYS_OF_WEEK_INDEX")) {
            this.inDaysOfWeek = true;
        } else if (localName.equals("ALARM_TIME_INDEX")) {
            this.inAlarmTime = true;
        } else if (localName.equals("ALARM_VIBRATE_INDEX")) {
            this.inVibrate = true;
        } else if (localName.equals("ALARM_ENABLED_INDEX")) {
            this.inEnabled = true;
        } else if (localName.equals("ALARM_SNOOZE_INDEX")) {
            this.inSnooze = true;
        } else if (localName.equals("ALARM_MESSAGE_INDEX")) {
            this.inMessage = true;
        } else if (localName.equals("ALARM_ALERT_INDEX")) {
            this.inAlert = true;
        } else if (localName.equals("ALARM_ALERT_FILENAME_INDEX")) {
            alertNameSeen = true;
            this.inAlertName = true;
        } else if (localName.equals("ALARM_FESTIVAL_SWITCH_INDEX")) {
            this.inFestivalSwitch = true;
        } else if (localName.equals("ALARM_ADD_INT_INDEX")) {
            this.inAddInt = true;
        } else if (localName.equals("ALARM_RINGTONE_INDEX")) {
            this.inRingtone = true;
        } else if (localName.equals("ALARM_DELETE_AFTER_USE_INDEX")) {
            this.inDeleteAfterUse = true;
        } else if (localName.equals("ALARM_VOLUME_INDEX")) {
            this.inVolume = true;
        } else if (localName.equals("ALARM_VERSION_CODE")) {
            this.inVersionCode = true;
        }
    }


}
