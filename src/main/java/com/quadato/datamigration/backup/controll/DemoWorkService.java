/*
 * Restores sample data on shop-demo devices from a folder. Each intent from DemoBackupReceiver
 * names one data type, and onHandleIntent builds the matching action with ActionFactory and runs
 * it synchronously on the IntentService worker thread. Each action gets no record, an ItemInfo
 * whose base folder is the sample folder itself, and a listener that only logs. onCreate puts the
 * service in the foreground before any intent is handled.
 */
package com.quadato.datamigration.backup.controll;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.quadato.datamigration.R;
import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.AppLog;

import java.io.File;

import backup.factory.ActionFactory;

public class DemoWorkService extends IntentService {


    /**
     * Notification id for startForeground, which needs a non-zero id.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final String CHANNEL_ID = "backup_demo_channel";

    public DemoWorkService() {
        super("DemoWorkService");
    }

    /**
     * DemoBackupReceiver starts this service with startForegroundService, so it goes to the
     * foreground at once (without it the system stopped it on API 26+).
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every onCreate; low importance keeps the notification silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_stat_backup)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.recovering));
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * The sample folder itself holds the files: with no record the actions read their file
     * straight from the base folder, so the type folder ItemInfo appends outside shop-demo mode
     * is taken off again.
     */
    private static ItemInfo sampleItem(String dirpath, int itemType) {
        ItemInfo itemInfo = new ItemInfo(dirpath, itemType, 0);
        itemInfo.resetBaseFileDir(dirpath);
        return itemInfo;
    }

    /**
     * Only logs; demo restores report progress and failure to no UI.
     */
    private ActionService.ActionListener mListener = new ActionService.ActionListener() {
        @Override
        public void onIncrease() {
            AppLog.logDebug("DemoWorkService increase");
        }

        @Override
        public void onFail(Object... params) {
            AppLog.logDebug("DemoWorkService fail");
        }
    };

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            AppLog.logDebug("DemoWorkService action : " + action);

            // A null action is dropped before dirpath is read.
            if (action == null) {
                AppLog.logDebugTagged("DemoWorkService", " action = null return");
                return;
            }

            // A null or empty dirpath falls back to a folder named after the data type under the
            // external storage root, for example Mms for the MMS action.
            String dirpath = intent.getStringExtra("dirpath");
            ActionBase action1 = null;
            if (action.equals("flyme.intent.action.MMS_SAMPLE_CHANGE")) {
                if (TextUtils.isEmpty(dirpath)) {
                    dirpath = Environment.getExternalStorageDirectory().toString() + File.separator + "Mms";
                }

                try {
                    // Per branch the factory type and item type are 2 and 14 for MMS, 1 and 13 for
                    // SMS, 4 and 16 for calendar, 0 and 15 for contacts, and 3 and 17 for call
                    // log; the first number also goes to ItemContentViewData.
                    action1 = ActionFactory.create(this,
                            2,
                            null,
                            sampleItem(dirpath, 14),
                            new ItemContentViewData(2, 1));

                    action1.setListener(mListener);
                    action1.execute();
                } catch (Exception e) {
                    AppLog.logDebug("DemoWorkService" + e.toString());
                }
            } else if (action.equals("flyme.intent.action.SMS_SAMPLE_CHANGE")) {
                if (TextUtils.isEmpty(dirpath)) {
                    dirpath = Environment.getExternalStorageDirectory().toString() + File.separator + "Sms";
                }

                try {
                    action1 = ActionFactory.create(this,
                            1,
                            null,
                            sampleItem(dirpath, 13),
                            new ItemContentViewData(1, 1));
                    action1.setListener(mListener);
                    action1.execute();
                } catch (Exception e) {
                    AppLog.logDebug("DemoWorkService" + e.toString());
                }
            } else if (action.equals("flyme.intent.action.CALENDAR_SAMPLE_CHANGE")) {
                if (TextUtils.isEmpty(dirpath)) {
                    dirpath = Environment.getExternalStorageDirectory().toString() + File.separator + "Calendar";
                }

                try {
                    action1 = ActionFactory.create(this,
                            4,
                            null,
                            sampleItem(dirpath, 16),
                            new ItemContentViewData(4, 1));
                    action1.setListener(mListener);
                    action1.execute();
                } catch (Exception e) {
                    AppLog.logDebug("DemoWorkService" + e.toString());
                }
            } else if (action.equals("flyme.intent.action.CONTACT_SAMPLE_CHANGE")) {
                if (TextUtils.isEmpty(dirpath)) {
                    dirpath = Environment.getExternalStorageDirectory().toString() + File.separator + "Contacts";
                }

                try {
                    action1 = ActionFactory.create(this,
                            0,
                            null,
                            sampleItem(dirpath, 15),
                            new ItemContentViewData(0, 1));
                    action1.setListener(mListener);
                    // Only the contacts branch calls recoverStep before execute.
                    action1.recoverStep();
                    action1.execute();
                } catch (Exception e) {
                    AppLog.logDebug("DemoWorkService" + e.toString());
                }
            } else if (action.equals("flyme.intent.action.CALL_LOG_SAMPLE_CHANGE")) {
                if (TextUtils.isEmpty(dirpath)) {
                    dirpath = Environment.getExternalStorageDirectory().toString() + File.separator + "CallLog";
                }

                try {
                    action1 = ActionFactory.create(this,
                            3,
                            null,
                            sampleItem(dirpath, 17),
                            new ItemContentViewData(3, 1));
                    action1.setListener(mListener);
                    action1.execute();
                } catch (Exception e) {
                    AppLog.logDebug("DemoWorkService" + e.toString());
                }
            }
        }
    }
}
