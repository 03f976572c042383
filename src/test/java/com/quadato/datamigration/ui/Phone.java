package com.quadato.datamigration.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.CallLog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quadato.datamigration.R;
import com.quadato.datamigration.share.service.DataMigrationService;
import com.quadato.datamigration.share.service.WlanApService;
import com.quadato.datamigration.util.SystemUtils;

import host.Host;
import host.HostWifi;
import host.settingsapps.SettingsAppsStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part for the migration screens, as the OS and the user give it: the permissions the
 * user grants, the app's services created when bound, the screens brought to the front as the app
 * starts and finishes them, the hotspot and Wi-Fi joining, the storage's free space, and the data
 * on the phone. Tests name the shadows in their {@code @Config}.
 */
final class Phone {
    /** The screen of a common phone, tall enough for the transfer screens' lists. */
    static final String SCREEN = "w360dp-h780dp-xhdpi";

    private static final String[] PERMISSIONS = {
            "android.permission.GET_PACKAGE_SIZE", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_VIDEO",
            "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
            "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG",
            "android.permission.READ_SMS", "android.permission.ACCESS_MEDIA_LOCATION"
    };

    /** A screen the OS holds: its controller and how far it is from the front. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        boolean paused;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }
    }

    /** The screens the OS holds, the front one last. */
    private static final Deque<Screen> screens = new ArrayDeque<>();
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private Phone() {
    }

    /**
     * A phone with the host installed and the user's grants; a Meizu phone (Flyme) can receive, any
     * phone can send. Each phone has its own device id.
     */
    static Application start(boolean meizu) {
        Host.install(meizu ? "DEVICE-0002" : "DEVICE-0001");
        // Frames come at the display's pace as the clock moves, so a screen that animates for
        // ever (the code input's blink) does not keep one idle call busy.
        ShadowChoreographer.setPaused(true);
        // SystemUtils reads the maker once, when it loads.
        SystemUtils.systemType = meizu ? 0 : -1;
        Hotspot.config = null;
        Hotspot.up = null;
        Hotspot.state = 11;
        Wlan.request = null;
        Wlan.callback = null;
        screens.clear();
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        if (meizu) {
            // Flyme's mail, input-method and account apps, which back up and restore their settings.
            SettingsAppsStandIn.register(app, new File(app.getFilesDir(), "apps"));
        }
        bind(DataMigrationService.class);
        bind(WlanApService.class);
        return app;
    }

    /** The app's run ends: its screens and services are destroyed. */
    static void stop() {
        for (Screen screen : screens) {
            if (!screen.paused) {
                screen.controller.pause();
            }
            if (!screen.stopped) {
                screen.controller.stop();
            }
            screen.controller.destroy();
        }
        screens.clear();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        SystemUtils.systemType = -1;
    }

    /** The service is created, and a bind to it gets its binder, as the OS does. */
    static void bind(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<? extends Service> old = services.remove(type);
        if (old != null) {
            old.destroy();
        }
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        services.put(type, service);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.get().onBind(intent));
    }

    /** Starts the launcher screen as the home screen does, and accepts the privacy notice. */
    static Activity launch() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        step();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.btn_agree).performClick();
        // The entry screen's start-up work ends with starting the migration service.
        if (!run(() -> shadowOf(app).peekNextStartedService() != null, 10000)) {
            throw new AssertionError("The entry screen did not start up");
        }
        return top();
    }

    /** The screen in front. */
    static Activity top() {
        return screens.isEmpty() ? null : screens.peekLast().controller.get();
    }

    /** The screen in front once it is of this type, running the looper up to ms. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T await(Class<T> type, long ms) throws InterruptedException {
        if (!run(() -> type.isInstance(top()), ms)) {
            Activity top = top();
            throw new AssertionError("No " + type.getSimpleName() + " in front but "
                    + (top == null ? null : top.getClass().getSimpleName() + texts(top.getWindow().getDecorView())));
        }
        return (T) top();
    }

    /**
     * Runs the main looper with its clock moving as real time does, until done holds or ms pass;
     * between turns the OS brings screens to the front and destroys finished ones.
     */
    static boolean run(BooleanSupplier done, long ms) throws InterruptedException {
        long start = System.currentTimeMillis();
        long clock = start;
        while (System.currentTimeMillis() - start < ms) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Screens the app started come to the front (the one behind is paused, then stopped),
     * finished screens are destroyed, and the screen left in front is resumed.
     */
    private static void step() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                intent.setClassName(app, info.activityInfo.name);
            }
            if (bringBack(intent)) {
                continue;
            }
            Screen behind = screens.peekLast();
            if (behind != null && !behind.paused) {
                behind.controller.pause();
                behind.paused = true;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                        intent.getComponent().getClassName());
                screens.add(new Screen(Robolectric.buildActivity(type, intent).setup()));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (behind != null && !behind.stopped) {
                behind.controller.stop();
                behind.stopped = true;
            }
        }
        for (Iterator<Screen> it = screens.iterator(); it.hasNext(); ) {
            Screen screen = it.next();
            if (screen.controller.get().isFinishing()) {
                it.remove();
                if (!screen.paused) {
                    screen.controller.pause();
                }
                if (!screen.stopped) {
                    screen.controller.stop();
                }
                screen.controller.destroy();
            }
        }
        Screen front = screens.peekLast();
        if (front != null && front.paused) {
            if (front.stopped) {
                front.controller.restart().start();
            }
            front.controller.resume();
            front.paused = false;
            front.stopped = false;
        }
    }

    /**
     * An intent with FLAG_ACTIVITY_CLEAR_TOP for a screen already held finishes the screens above
     * it; a single-top screen then gets the intent anew. False when no such screen is held.
     */
    private static boolean bringBack(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
            return false;
        }
        Screen held = null;
        for (Screen screen : screens) {
            if (screen.controller.get().getComponentName().equals(intent.getComponent())
                    && !screen.controller.get().isFinishing()) {
                held = screen;
            }
        }
        if (held == null) {
            return false;
        }
        boolean above = false;
        for (Screen screen : screens) {
            if (above) {
                screen.controller.get().finish();
            }
            above |= screen == held;
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info.activityInfo.launchMode == ActivityInfo.LAUNCH_MULTIPLE) {
            held.controller.get().finish();
            return false;
        }
        held.controller.newIntent(intent);
        return true;
    }

    /** A tap on a view the user can tap: shown and enabled. */
    static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    static void tap(View view) {
        if (!view.isShown() || !view.isEnabled()) {
            throw new AssertionError("Cannot tap" + texts(view.getRootView()));
        }
        view.performClick();
    }

    /** The dialog in front, or null when none shows. */
    static android.app.AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof android.app.AlertDialog && dialog.isShowing()
                ? (android.app.AlertDialog) dialog : null;
    }

    /** A tap on the positive button of the dialog in front. */
    static void confirm() {
        tap(dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE));
    }

    /**
     * A touch on the middle of a view, as the screen delivers it to the window; the looper then
     * runs the click the touch posts.
     */
    static void touch(View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(() -> false, 200);
    }

    /** The row of a list whose texts hold text, scrolled into view as the user does; null if none. */
    static View row(RecyclerView list, String text) throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            run(() -> false, 50);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && texts(holder.itemView).contains(text)) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** Whether the row of a list whose texts hold row also says text. */
    static boolean rowSays(RecyclerView list, String row, String text) {
        try {
            View view = row(list, row);
            return view != null && texts(view).contains(text);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The visible texts of a screen. */
    static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Set once the screen's progress shows a percentage, however briefly. */
    static AtomicBoolean percentShown(Activity screen) {
        AtomicBoolean shown = new AtomicBoolean();
        ((TextView) screen.findViewById(R.id.stateview_percent_unit)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                shown.compareAndSet(false, "%".contentEquals(text));
            }
        });
        return shown;
    }

    /** The visible texts of a view and its children, each after a bar. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('|').append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** A call in the phone's call log. */
    static void call(String number) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, 30L);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** An app the user installed, with an apk of size bytes (a sparse file). */
    static void app(String packageName, String label, long size) throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), packageName + ".apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(size);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A file of size bytes under the storage root, registered by the media scanner. */
    static void file(String path, long size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        RuntimeEnvironment.getApplication().getContentResolver().call("media", "scan_file", file.getPath(), null);
    }

    /**
     * The hotspot comes up with the configuration the app set last, as the OS reports it: the
     * hotspot state is a sticky broadcast.
     */
    @SuppressWarnings("deprecation")
    static WifiConfiguration hotspotUp(long ms) throws InterruptedException {
        if (!run(() -> Hotspot.config != null && Hotspot.config != Hotspot.up, ms)) {
            throw new AssertionError("The app set up no hotspot");
        }
        Hotspot.up = Hotspot.config;
        Hotspot.state = 13;
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED")
                .putExtra("wifi_state", 13));
        return Hotspot.up;
    }

    /**
     * The user types the code the new phone shows, digit by digit; the OS joins the new phone's
     * hotspot when the app asks for it.
     */
    static void connect(Peer peer, Activity sender) throws InterruptedException {
        String[] hotspot = type(peer, sender);
        if (!run(() -> join(hotspot[0], hotspot[1]), 5000)) {
            throw new AssertionError("The old phone did not ask for the new phone's hotspot");
        }
    }

    /** The user types the code the new phone shows, digit by digit; its hotspot's SSID, key and code. */
    static String[] type(Peer peer, Activity sender) throws InterruptedException {
        String[] hotspot = peer.await("HOTSPOT ", 40000).split(" ");
        TextView input = sender.findViewById(R.id.code_input);
        for (char digit : hotspot[2].toCharArray()) {
            input.append(String.valueOf(digit));
        }
        return hotspot;
    }

    /**
     * The OS joins the network the app asked for when it is the hotspot with this SSID and key:
     * the request's callback hears of the link, whose gateway is the hotspot's. False when the app
     * asked for another network or none.
     */
    static boolean join(String ssid, String key) {
        NetworkRequest request = Wlan.request;
        if (request == null || !(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) {
            return false;
        }
        WifiNetworkSpecifier specifier = (WifiNetworkSpecifier) request.getNetworkSpecifier();
        if (!ssid.equals(specifier.ssidPatternMatcher.getPath())
                || !("\"" + key + "\"").equals(specifier.wifiConfiguration.preSharedKey)) {
            return false;
        }
        try {
            LinkProperties link = new LinkProperties();
            link.setInterfaceName("wlan0");
            link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.168.43.1"), "wlan0"));
            Network network = ShadowNetwork.newInstance(100);
            Wlan.callback.onAvailable(network);
            Wlan.callback.onLinkPropertiesChanged(network, link);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return true;
    }

    /** The OS's network requests and tethering: keeps the last request the app made. */
    @Implements(ConnectivityManager.class)
    public static class Wlan extends ShadowConnectivityManager {
        static volatile NetworkRequest request;
        static volatile ConnectivityManager.NetworkCallback callback;

        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest networkRequest, ConnectivityManager.NetworkCallback networkCallback) {
            request = networkRequest;
            callback = networkCallback;
            super.requestNetwork(networkRequest, networkCallback);
        }

        @Implementation
        @Override
        protected void unregisterNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
            if (networkCallback == callback) {
                request = null;
                callback = null;
            }
            super.unregisterNetworkCallback(networkCallback);
        }

        /** The hotspot goes down, as the OS reports it. */
        @Implementation
        @SuppressWarnings("deprecation")
        protected void stopTethering(int type) {
            Hotspot.config = null;
            Hotspot.up = null;
            Hotspot.state = 11;
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED")
                    .putExtra("wifi_state", 11));
        }
    }

    /** The OS's storage: the space it can allocate is the free space of the storage directory. */
    @Implements(StorageManager.class)
    public static class Storage extends ShadowStorageManager {
        @Implementation
        protected long getAllocatableBytes(UUID uuid) {
            return Environment.getExternalStorageDirectory().getUsableSpace();
        }
    }

    /** The OS's hotspot: keeps the configuration the app sets and reports the hotspot state. */
    @Implements(WifiManager.class)
    public static class Hotspot extends HostWifi {
        static volatile WifiConfiguration config;
        static volatile WifiConfiguration up;
        static volatile int state = 11;

        @Implementation
        protected int getWifiApState() {
            return state;
        }

        @Implementation
        protected boolean setWifiApConfiguration(WifiConfiguration wifiConfig) {
            config = wifiConfig;
            return true;
        }

        /** Wi-Fi is switched as asked, and the OS reports its new state. */
        @Implementation
        protected boolean setWifiEnabled(boolean enabled) {
            boolean done = super.setWifiEnabled(enabled);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, getWifiState()));
            return done;
        }
    }
}
