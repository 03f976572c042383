package host;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run: registers what the phone's OS gives and Robolectric lacks. The start and the tests
 * call {@link #install()} before the app's code touches any of it.
 */
public final class Host {

    /** Providers of the OS and its stock apps that the app reads and restores into. */
    static final String[] PROVIDERS = {
            "sms", "mms", "mms-sms", "call_log", "com.android.contacts", "com.android.calendar",
            "com.android.alarmclock", "com.android.browser", "media"
    };

    /** 127.0.0.1 as DhcpInfo holds it: the peer phone is a second run of the app on this machine. */
    public static final int LOOPBACK = 0x0100007F;

    private Host() {
    }

    /** Providers, a mounted primary storage volume, a device id, and network info pointing at this machine. */
    public static void install() {
        install("DEVICE-0001");
    }

    public static void install(String deviceId) {
        for (String authority : PROVIDERS) {
            Robolectric.setupContentProvider(HostProvider.class, authority);
        }
        Application app = RuntimeEnvironment.getApplication();
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary",
                Environment.getExternalStorageDirectory(), "Internal", Process.myUserHandle(), "mounted")
                .setIsPrimary(true).setIsEmulated(true).build());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(loopback());
    }

    /** The network info of a WLAN whose gateway and DHCP server are this machine. */
    static DhcpInfo loopback() {
        DhcpInfo info = new DhcpInfo();
        info.gateway = LOOPBACK;
        info.serverAddress = LOOPBACK;
        return info;
    }

    /** The free space the phone's storage reports: what StorageManager.getAllocatableBytes asks the storage service. */
    public static void freeSpace(java.util.function.LongSupplier bytes) {
        StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        Class<?> binder = ReflectionHelpers.getField(storage, "mStorageManager").getClass().getInterfaces()[0];
        ReflectionHelpers.setField(storage, "mStorageManager", java.lang.reflect.Proxy.newProxyInstance(
                binder.getClassLoader(), new Class<?>[] {binder}, (proxy, method, args) -> {
                    Class<?> r = method.getReturnType();
                    return method.getName().equals("getAllocatableBytes") ? bytes.getAsLong()
                            : r == long.class ? 0L : r == int.class ? 0 : r == boolean.class ? false : null;
                }));
    }

    /** Runs the main looper until done holds or ms pass; true when it held. */
    public static boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
