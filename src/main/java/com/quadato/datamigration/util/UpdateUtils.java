/*
 * Starts an asynchronous update check. When the check succeeds and reports an update, it posts the
 * update display, using the caller's Activity, to the handler's thread. Failure and cancel codes
 * are only logged, and any other code is ignored.
 */
package com.quadato.datamigration.util;

import android.app.Activity;
import android.os.Handler;

import com.meizu.update.UpdateInfo;
import com.meizu.update.component.CheckListener;
import com.meizu.update.component.MzUpdatePlatform;

public class UpdateUtils {
    /**
     * new Handler() binds to the Looper of the thread that first loads this class, so the display
     * call runs on that thread.
     */
    private static Handler mainHandler = new Handler();

    public static void checkForUpdates(final Activity activity) {
        MzLog.debugWithTag("UpdateUtils", "MzUpdatePlatform.checkUpdate");
        // The check receives the application context, but the display below needs the Activity
        // passed in.
        MzUpdatePlatform.checkUpdate(activity.getApplicationContext(), new CheckListener() {
            @Override
            public void onCheckEnd(int code, final UpdateInfo info) {
                switch (code) {
                    case 0:
                        MzLog.debugWithTag("UpdateUtils", "CheckListener.CODE_SUCCESS");
                        if (info.mExistsUpdate) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MzUpdatePlatform.displayUpdateInfo(activity, info);
                                }
                            });
                        }
                        break;
                    case 2:
                        MzLog.debugWithTag("UpdateUtils", "CheckListener.CODE_FAIL");
                        break;
                    case 1:
                        MzLog.debugWithTag("UpdateUtils", "CheckListener.CODE_CANCEL");
                        break;
                }
            }
        });

    }
}
