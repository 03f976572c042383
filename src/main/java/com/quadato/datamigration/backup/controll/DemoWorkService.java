package com.quadato.datamigration.backup.controll;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.quadato.datamigration.backup.data.ItemInfo;
import com.quadato.datamigration.backup.ui.ItemContentViewData;
import com.quadato.datamigration.backup.utils.AppLog;

import java.io.File;

import backup.factory.ActionFactory;

public class DemoWorkService extends IntentService {


    public DemoWorkService() {
        super("DemoWorkService");
    }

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

            if (action == null) {
                AppLog.logDebugTagged("DemoWorkService", " action = null return");
                return;
            }

            String dirpath = intent.getStringExtra("dirpath");
            ActionBase action1 = null;
            if (action.equals("flyme.intent.action.MMS_SAMPLE_CHANGE")) {
                if (TextUtils.isEmpty(dirpath)) {
                    dirpath = Environment.getExternalStorageDirectory().toString() + File.separator + "Mms";
                }

                try {
                    action1 = ActionFactory.create(this,
                            2,
                            null,
                            new ItemInfo(dirpath, 14, 0),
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
                            new ItemInfo(dirpath, 13, 0),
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
                            new ItemInfo(dirpath, 16, 0),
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
                            new ItemInfo(dirpath, 15, 0),
                            new ItemContentViewData(0, 1));
                    action1.setListener(mListener);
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
                            new ItemInfo(dirpath, 17, 0),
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
