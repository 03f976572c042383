/*
 * Maps an integer data-type code to a new ActionBase subclass and logs which one it built. Every
 * constructor gets the same context, record item, item info and view data. Codes 0 to 4 and 6 to
 * 13 have cases; 5 and every value outside 0 to 13 fall to default and throw UnSupportedType.
 */
package backup.factory;

import android.content.Context;

import contact.ContactAction;
import welvoza.GalleryAction;
import app.launcher.LauncherBackupAction;
import com.quadato.datamigration.backup.controll.ActionBase;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.data.RecordItem;
import com.quadato.datamigration.backup.exception.UnSupportedType;
import com.quadato.datamigration.backup.model.calendar.CalendarBackup;
import com.quadato.datamigration.backup.model.mms.MmsBackupAction;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.AppLog;
import app.sound.backup.DisplaySettingsBackupAction;
import app.sound.backup.SoundBackupAction;
import vmsg.SmsVmsgAction;
import app.crypto.WifiAction;
import app.alarm.AlarmClockAction;
import app.backup.apps.AppAction;
import app.bookmarks.BrowserBackupAction;
import app.calllog2.CallLogAction;

public class ActionFactory {

    /**
     * Each call builds a fresh action and nothing is cached, so two calls with the same type give
     * two objects. e.g. type 12 yields a GalleryAction, and type 5 throws UnSupportedType with the
     * message "5".
     */
    public static ActionBase create(Context context, int type, RecordItem item, ItemInfo itemInfo, ItemContentViewData data)
            throws UnSupportedType {

        // The case labels are the only mapping from type codes to action classes here, so a code
        // added elsewhere needs its own case to stop throwing.
        switch (type) {

            case 0: {
                AppLog.logDebugTagged("ActionFactory", ">>>>>create contact action");
                return new ContactAction(context, item, itemInfo, data);
            }

            case 1: {
                AppLog.logDebugTagged("ActionFactory", ">>>>>create sms action");
                return new SmsVmsgAction(context, item, itemInfo, data);
            }

            case 2: {
                AppLog.logDebugTagged("ActionFactory", ">>>>>create mms action");
                return new MmsBackupAction(context, item, itemInfo, data);
            }

            case 3: {
                AppLog.logDebugTagged("ActionFactory", ">>>>>create calllog action");
                return new CallLogAction(context, item, itemInfo, data);
            }

            case 4: {
                AppLog.logDebugTagged("ActionFactory", ">>>>>create calendar action");
                return new CalendarBackup(context, item, itemInfo, data);
            }

            case 6: {
                AppLog.logDebugTagged("ActionFactory", ">>>>>>>>>create app data  action");
                return new AppAction(context, item, itemInfo, data);
            }

            // Code 7 builds WifiAction even though that class comes from the app.crypto package;
            // the log text is the only other label.
            case 7: {
                AppLog.logDebugTagged("ActionFactory", ">>>>>>>>>create waln  action");
                return new WifiAction(context, item, itemInfo, data);
            }

            case 8: {
                AppLog.logDebugTagged("ActionFactory", ">>>>>>>>>create sound vibration action");
                return new SoundBackupAction(context, item, itemInfo, data);
            }

            case 9: {
                AppLog.logDebugTagged("ActionFactory", ">>>>>>>>>create display setting action");
                return new DisplaySettingsBackupAction(context, item, itemInfo, data);
            }

            case 10: {
                AppLog.logDebugTagged("ActionFactory", ">>>>>>>>>create alarm clock action,");
                return new AlarmClockAction(context, item, itemInfo, data);
            }

            case 11: {
                AppLog.logDebugTagged("ActionFactory", ">>>>>create browser bookmarks  action");
                return new BrowserBackupAction(context, item, itemInfo, data);
            }

            case 12: {
                AppLog.logDebugTagged("ActionFactory", ">>>>>>>>>>create gallery action");
                return new GalleryAction(context, item, itemInfo, data);
            }
            case 13: {
                AppLog.logDebugTagged("ActionFactory", ">>>>>>>>>>create launcher action");
                return new LauncherBackupAction(context, item, itemInfo, data);
            }
            default:
                // The code asked for is reported; data.getType() gave the view's type (5 for
                // every settings sub type) instead.
                throw new UnSupportedType(String.valueOf(type));
        }
    }
}
