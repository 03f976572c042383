/*
 * The static block runs once when the class loads and chooses which endpoint strings and which
 * rpkKey the active fields hold: the test set when d_2.y() returns true, otherwise the production
 * set. The active fields start empty, and the rpk endpoints exist only as literals inside the
 * block. All fields are public and non-final, so code elsewhere can reassign them after loading,
 * and the test and production constants can change before a later read.
 */
package app.elritec;

import com.meizu.statsapp.v3.lib.plugin.utils.d_2;

public class UxipUrls {
    public static String eventUrl = "http://uxip.meizu.com/api/v3/event/";
    public static String umidUrl = "http://uxip-config.meizu.com/api/v3/umid";
    public static String configUrl = "http://uxip-res.meizu.com/resource/v3/config/";
    public static String testEventUrl = "http://ty-uxip.meizu.com/api/v3/event/";
    public static String testUmidUrl = "http://ty-uxip-config.meizu.com/api/v3/umid";
    public static String testConfigUrl = "http://ty-uxip-res.meizu.com/resource/v3/config/";
    public static String activeEventUrl = "";
    public static String activeUmidUrl = "";
    public static String activeConfigUrl = "";
    public static String activeRpkUrl = "";
    public static String rpkKey = "";

    static {
        if (d_2.y()) {
            activeEventUrl = testEventUrl;
            activeUmidUrl = testUmidUrl;
            activeConfigUrl = testConfigUrl;
            activeRpkUrl = "http://ty-uxip-res.meizu.com/resource/v3/config/rpk/";
            rpkKey = "MjU2nYeI0ASYoBgOCT9";
        } else {
            activeEventUrl = eventUrl;
            activeUmidUrl = umidUrl;
            activeConfigUrl = configUrl;
            activeRpkUrl = "http://uxip-res.meizu.com/resource/v3/config/rpk/";
            rpkKey = "OjUiuYe80AUYnbgBNT6";
        }
    }
}
