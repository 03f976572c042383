package host;

import org.robolectric.Robolectric;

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

    private Host() {
    }

    public static void install() {
        for (String authority : PROVIDERS) {
            Robolectric.setupContentProvider(HostProvider.class, authority);
        }
    }
}
