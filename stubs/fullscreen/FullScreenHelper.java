/*
 * Stand-in for the Flyme full-screen helper (vendor library that no registry serves). It answers
 * from the platform's own configuration: a device that shows no navigation bar runs full screen.
 */
package fullscreen;

import android.content.res.Resources;

/**
 * Tells whether the device runs in full-screen (gesture) mode, that is without a navigation bar.
 */
public class FullScreenHelper {

    private FullScreenHelper() {
    }

    /**
     * True when the platform is configured without a navigation bar.
     */
    public static boolean isFullScreen() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id != 0 && !res.getBoolean(id);
    }

    /**
     * Same answer as {@link #isFullScreen()}, under the name the backup screens use.
     */
    public static boolean isEnabled() {
        return isFullScreen();
    }
}
