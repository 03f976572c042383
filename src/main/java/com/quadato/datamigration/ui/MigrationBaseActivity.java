/*
 * Base activity for the migration screens: it styles the system bars when created and offers
 * shared helpers for notifications, dialogs, default-SMS requests, APK install and navigation
 * intents. onCreate reads the connected flag from MigrationConfig, styles the status bar and then
 * the navigation bar, may switch to the full-window style, and builds targetIntent.
 * showMigrationNotification later wraps targetIntent in its PendingIntent. Before notifying, it
 * makes sure the channel exists through ensureNotificationChannel and fills the shared
 * notificationManager and notificationBuilder fields on a background thread. Subclasses call the
 * protected helpers and may override configureActionBar.
 */
package com.quadato.datamigration.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.quadato.datamigration.MigrationApplication;
import com.quadato.datamigration.R;
import com.quadato.datamigration.capture.DataMigrationActivity;
import com.quadato.datamigration.capture.UpdateAppActivity;
import com.quadato.datamigration.util.MzLog;
import com.quadato.datamigration.util.MigrationConstants;
import com.quadato.datamigration.util.ReflectUtils;
import com.quadato.datamigration.util.SystemUtils;
import com.quadato.datamigration.util.WindowUtil;
import app.migration.MigrationConfig;

import flyme.support.v7.app.ActionBar;
import flyme.support.v7.app.AppCompatActivity;
import flyme.support.v7.widget.ActionBarOverlayLayout;

import java.io.File;

public abstract class MigrationBaseActivity extends AppCompatActivity {
    private static final String TAG = "MigrationBaseActivity";
    /**
     * Holds the channel found or created by ensureNotificationChannel; it is set to null when
     * creation throws and is never assigned below API 26.
     */
    private NotificationChannel notificationChannel;
    protected NotificationManager notificationManager;
    protected Notification.Builder notificationBuilder;
    /**
     * Built in onCreate by initTargetIntent; the notification's tap action depends on it, so
     * showMigrationNotification must not run before onCreate.
     */
    protected Intent targetIntent = null;
    /**
     * Time in milliseconds of the last click that isRapidClick accepted; it starts at 0, so the
     * first click is never rapid.
     */
    private long lastClickTime;
    /**
     * True when MigrationConfig reported a connected session at creation, which makes onCreate
     * apply applyFullWindowStyle.
     */
    protected boolean fullWindowEnabled = false;

    /**
     * Acts only when SystemUtils.isFlymeOs() is true and chooses by API level. Up to 24 it darkens
     * the navigation icons if a navigation bar exists, and 25 to 27 change nothing. 28 gets a
     * white bar with dark icons, and 29 and up get the light-navigation-bar flag. For example, on
     * API 26 the bar keeps its default look.
     */
    private void setupNavigationBar() {
        // this is flyme system, use a light navigation bar.
        if (SystemUtils.isFlymeOs()) {
            int apiVersion = Build.VERSION.SDK_INT;
            if (apiVersion <= 24) {
                if (WindowUtil.hasNavigationBar(this)) {
                    WindowUtil.setNavigationBarDarkIcon(getWindow(), true);
                }
            } else {
                Window window = getWindow();
                if (apiVersion >= Build.VERSION_CODES.Q) {//  android Q
                    MzLog.debugWithTag(TAG, " run on android q");
                    setLightNavigationBar(this, true);
                } else if (apiVersion > 27) {
                    window.setNavigationBarColor(Color.WHITE);
                    WindowUtil.setNavigationBarDarkIcon(window, true);
                }
            }
        }
    }

    /**
     * Flips only the light-navigation-bar bit and keeps every other decor-view visibility flag.
     * For example, with LAYOUT_FULLSCREEN already set, isLight true leaves it set and adds the
     * light flag. Because it builds on the current flags, it must run after any call that replaces
     * the whole set, as setupStatusBar does.
     */
    public static void setLightNavigationBar(Activity activity, boolean isLight) {
        int originalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        int newSystemUiVisibility = originalSystemUiVisibility;
        if (isLight) {
            newSystemUiVisibility = (originalSystemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            newSystemUiVisibility = (originalSystemUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(newSystemUiVisibility);
    }

    /**
     * Both branches replace the decor view's visibility flags outright instead of OR-ing them, so
     * this runs first in onCreate. Adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and clearing
     * FLAG_TRANSLUCENT_STATUS lets the later setStatusBarColor take effect. Under isFlymeOs the
     * bar turns white with dark icons from API 23 on and is left alone below that. Elsewhere it
     * turns black and the layout extends behind it.
     */
    private void setupStatusBar() {
        // this is flyme , we set status bar icon black
        if (SystemUtils.isFlymeOs()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                if (this instanceof DataMigrationActivity) {
                    window.setStatusBarColor(Color.WHITE);
                } else {
                    window.setStatusBarColor(Color.WHITE);
                }
            }
        } else {// this is not flyme
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setStatusBarColor(Color.BLACK);
        }
    }

    /**
     * NEW_TASK lets DataMigrationActivity start when the notification's PendingIntent fires, which
     * happens outside any existing task.
     */
    private void initTargetIntent() {
        targetIntent = new Intent();
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        targetIntent.setClass(getApplicationContext(), DataMigrationActivity.class);
    }

    /**
     * Uses type as the request code, so the result reaches onActivityResult with requestCode equal
     * to type. Type 2 asks to hand the default SMS role back to the stored package, and returns
     * false without starting anything when none is stored. Any other type asks for this app's own
     * package. Returns true once the system dialog has been requested.
     */
    protected boolean requestDefaultSmsApp(int type) {
        MzLog.debugWithTag(TAG, "requestDefaultSms type : " + type + ", this: " + this);
        String defaultSmsApp = getPackageName();
        if (type == 2) {
            // SmsVMsgAction stores the previous default SMS package with setRemoteName.
            defaultSmsApp = MigrationConfig.getInstance(this).getRemoteName();
            MzLog.debugWithTag(TAG, "restore package : " + defaultSmsApp);
            if (TextUtils.isEmpty(defaultSmsApp)) {
                return false;
            }
        }
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, defaultSmsApp);
        startActivityForResult(intent, type);
        return true;
    }

    /**
     * Adds the panthea_statusbar_padding_height dimension to the view's current top margin, so
     * each call shifts the view again. For example, a 10px margin with a 24px dimension becomes
     * 34px, then 58px after a second call. Null views and views without margin params are left
     * unchanged.
     */
    protected void applyTopMargin(View view) {
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            int topMargin = getResources().getDimensionPixelSize(R.dimen.panthea_statusbar_padding_height);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.setMargins(lp.leftMargin, lp.topMargin + topMargin, lp.rightMargin, lp.bottomMargin);
            view.setLayoutParams(lp);
        }
    }

    /**
     * Runs on a new thread for each call; notify id 2 means a later call replaces the one shown
     * notification instead of adding another.
     */
    protected void showMigrationNotification() {
        // show migration notification on a background thread.
        new Thread() {
            @Override
            public void run() {
                // On API 26 and up the "Migration default" channel must exist before notify, and
                // the builder below names the same id.
                ensureNotificationChannel(getApplicationContext());
                notificationManager =
                        (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= 26) {
                    notificationBuilder = new Notification.Builder(
                            getApplicationContext(), "Migration default");
                } else {
                    notificationBuilder = new Notification.Builder(getApplicationContext());
                }
                // Under isFlymeOs, ReflectUtils writes the icon resource and the value 1 into
                // nested builder fields by name, instead of setting a large icon bitmap.
                if (SystemUtils.isFlymeOs()) {
                    ReflectUtils.setNestedIntFields(
                            Notification.Builder.class,
                            notificationBuilder,
                            "mFlymeNotificationBuilder",
                            "mNotificationIcon",
                            "mInternalApp",
                            R.drawable.start_app_share_img_bg, 1);
                } else {
                    notificationBuilder.setLargeIcon(
                            BitmapFactory.decodeResource(
                                    getApplicationContext().getResources(),
                                    R.drawable.start_app_share_img_bg));
                }
                // Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and
                // refreshes its extras from targetIntent on each call.
                PendingIntent contentIntent =
                        PendingIntent.getActivity(
                                getApplicationContext(),
                                2,
                                targetIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(contentIntent);

                notificationBuilder.setSmallIcon(R.drawable.stat_notify_transa);
                notificationBuilder.setContentTitle(
                        getApplicationContext().getString(R.string.notification_title));
                notificationBuilder.setContentText(
                        getApplicationContext().getString(R.string.notification_sub_title));
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                notificationManager.notify(2, notificationBuilder.build());
            }
        }
                .start();
    }

    /**
     * The dialog ignores back and outside touches; only the positive button is added here, and it
     * is wired to the caller's listener.
     */
    protected void showConfirmDialog(DialogInterface.OnClickListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessageText(getString(R.string.update_tip));
        dialog.addButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.begin_updata), listener);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    protected void showToastTip() {
        Toast.makeText(this, getString(R.string.start_download), Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the package installer for a file path through a file Uri. Any exception while building
     * or starting the intent is only logged, so callers get no failure signal.
     */
    protected void installApk(String fileName) {
        try {
            File file = new File(fileName);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            startActivity(intent);
        } catch (Exception e) {
            MzLog.errorMessage(TAG, "startInstallApplication Exception : " + e);
        }
    }

    protected void startUpdateActivity() {
        Intent openIntent = new Intent();
        openIntent.setClass(this, UpdateAppActivity.class);
        startActivity(openIntent);
    }

    /**
     * DataMigrationActivity clears the connected flag before it is read, so it never gets the
     * full-window style; other subclasses follow the stored flag. The status bar is styled before
     * the navigation bar because the first replaces all visibility flags, while the second may
     * only add one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this instanceof DataMigrationActivity) {
            MigrationConfig.getInstance(this).setConnected(false);
        }
        fullWindowEnabled = MigrationConfig.getInstance(this).isConnected();
        setupStatusBar();
        setupNavigationBar();
        if (fullWindowEnabled) {
            applyFullWindowStyle();
        }
        initTargetIntent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void goToHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    protected void startMigrationAction() {
        Intent intent = new Intent("com.quadato.datamigration.ACTION_START_MIGRATION");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Starts the migration screen with extra_event 1. When
     * MigrationApplication.hasDataMigrationActivity(true) returns false, it also starts the data
     * receiver screen with the same extra. Both intents use CLEAR_TOP.
     */
    protected void startMigrationWithReceiver() {
        Intent intent = new Intent("com.quadato.datamigration.ACTION_START_MIGRATION");
        intent.putExtra("extra_event", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // also open the data receiver page when no migration activity is present
        if (!((MigrationApplication) getApplication()).hasDataMigrationActivity(true)) {
            Intent receiver = new Intent("com.quadato.datamigration.action.DATA_RECEIVER_ACTIVITY");
            receiver.putExtra("extra_event", 1);
            receiver.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(receiver);
        }
    }

    /**
     * Looks up the "Migration default" channel and creates it with low importance when it is
     * missing. A NullPointerException during creation is logged and yields null. The channel name
     * comes from this activity, not from the passed context.
     */
    public NotificationChannel ensureNotificationChannel(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            notificationChannel =
                    manager.getNotificationChannel("Migration default");
            if (notificationChannel == null) {
                notificationChannel =
                        new NotificationChannel(
                                "Migration default",
                                MigrationConstants.getDefaultName(this),
                                NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription("this is default Migration channel");
                try {
                    manager.createNotificationChannel(notificationChannel);
                } catch (NullPointerException e) {
                    MzLog.debugWithTag(TAG, " e " + e.toString());
                    notificationChannel = null;
                }
            }
        }
        return notificationChannel;
    }

    /**
     * Replaces the decor flags with light status icons over a stable fullscreen layout and makes
     * the status bar transparent. It also sets immersive, hidden-navigation flags on the window
     * attributes. The overlay-layout call sits inside a catch, so a null action bar or a different
     * view type leaves the content unchanged and only prints the stack trace.
     */
    protected void applyFullWindowStyle() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            window.setAttributes(layoutParams);
            if (getSupportActionBar() != null) {
                MzLog.debugWithTag(TAG, " " + this.getClass().getName());
                if (this instanceof CompleteRecommendActivity) {
                    MzLog.debugWithTag(TAG, " is ActionReceiveActivity");
                    getSupportActionBar().l();
                    getSupportActionBar().u(false);
                }
            }
            try {
                ((ActionBarOverlayLayout) getSupportActionBar().j())
                        .setFullWindowContent(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.s(true);
            actionBar.q(null);
        }
    }

    /**
     * Counts a click within 800 ms of the last accepted one as rapid and does not record it, so a
     * burst cannot extend the window. For example: a click accepted at 1000 ms, one at 1500 ms is
     * rapid, and one at 1900 ms (gap 900) is accepted and stored. A gap of zero or less also
     * counts as accepted.
     */
    protected boolean isRapidClick() {
        long currentTime = System.currentTimeMillis();
        long gap = currentTime - lastClickTime;
        if (0 < gap && gap < 800) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    /**
     * Reads a global integer setting; a missing setting counts as 0, and only the value 1 means
     * night mode.
     */
    public boolean isNightMode() {
        return Settings.Global.getInt(getContentResolver(), "flymelab_flyme_night_mode", 0) == 1;
    }
}
