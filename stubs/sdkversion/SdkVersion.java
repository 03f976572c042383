/*
 * Stand-in for the app-store SDK's own version (vendor library that no registry serves).
 */
package sdkversion;

/**
 * Version code of the app-center SDK, sent with each request.
 */
public class SdkVersion {

    /**
     * The SDK version this stand-in reports.
     */
    private static final int VERSION_CODE = 1;

    private SdkVersion() {
    }

    public static int getVersionCode() {
        return VERSION_CODE;
    }
}
