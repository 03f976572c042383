/*
 * Styles each backup screen's window before the screen's content exists. onCreate runs the
 * action-bar setup, then the status-bar style, then the navigation-bar style, and only then calls
 * the subclass's initContent. The order matters: the status-bar step replaces the whole system UI
 * visibility value, while setLightNavigationBar ORs its flag into the value already there, so the
 * status-bar flags survive.
 */
package com.quadato.datamigration.backup.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.quadato.datamigration.backup.utils.NavigationBarHelper;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.SystemUtils;

import flyme.support.v7.app.AppCompatActivity;
import flyme.support.v7.app.ActionBar;

/**
 * Base for the backup screens. It styles the action bar and the system bars before a subclass
 * builds its content, and clears notification 1 on every resume.
 */
public abstract class BackupBaseAct extends AppCompatActivity {
    private static final String TAG = "BackupBaseAct";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setupActionBar();
        applyStatusBarStyle();
        applyNavigationBarStyle();
        // Subclasses set their layout here, after every window flag is in place.
        initContent(bundle);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the notification with id 1 is removed each time the screen
        // returns to the front.
        clearNotification();
    }

    private void clearNotification() {
        // Id 1, the one BackupNotification and ActionService post under (0 cancelled nothing).
        ((NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE)).cancel(1);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Called once from onCreate after all window styling; each subclass must set its own content
     * view here.
     */
    public abstract void initContent(Bundle bundle);

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing first makes the action bar's up arrow close the screen; the superclass result
        // is still returned.
        finish();
        return super.onSupportNavigateUp();
    }

    protected void setupActionBar() {
        // Null when the theme has no action bar, and then nothing is set up.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.s(true);
            actionBar.q(null);
        }
    }

    private void applyNavigationBarStyle() {
        // The helper path is taken only at SDK 24 or lower, and only when a navigation bar exists.
        // Example: SDK 26 with a navigation bar fails this test, is neither Q or above nor above
        // 27, so no branch styles the bar.
        if(NavigationBarHelper.hasNavigationBar() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N){
            NavigationBarHelper.setNavigationBarIconColor(getWindow(), true);
        } else {
            final Window window = getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MzLog.debugWithTag(TAG," run on android q");
                setLightNavigationBar(this, true);
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                window.setNavigationBarColor(Color.WHITE);
                NavigationBarHelper.setNavigationBarIconColor(window, true);
            }
        }
    }

    // 设置虚拟按键icon的颜色
    public static void setLightNavigationBar(Activity activity, boolean isLight) {
        // Reads the current flags first, so only the light-navigation bit changes and the flags
        // set by applyStatusBarStyle stay.
        int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        if (isLight) {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    private void applyStatusBarStyle() {
        // The white bar needs the light-status-bar flag, which exists from SDK 23, so on this
        // system nothing changes below that.
        if (SystemUtils.isFlymeOs()) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                final Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // This call replaces every system UI flag, so it must run before
                // applyNavigationBarStyle adds its own light-navigation flag.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                window.setStatusBarColor(Color.WHITE);
            }
        } else {
            final Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // On other systems the bar is black, with no version check, and the light-status flag
            // is left out so the icons stay light on black.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.BLACK);
        }
    }
}
