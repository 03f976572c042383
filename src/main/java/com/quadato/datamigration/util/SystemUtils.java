/*
 * Classifies the device's manufacturer and OS build, and wraps a set of API-level-dependent
 * platform calls. The static initializer runs once at class load. It maps Build.MANUFACTURER to a
 * systemType code, falls back to a system property read by reflection, parses the major version
 * from Build.DISPLAY into mFlymeVersion, and reads a reflected boolean into ctaEnabled. Predicates
 * such as isFlymeOs, isXiaomi and isCta read these cached fields, but isFlymeOs may also call
 * isFlymeLite, which reflects again on each call. The remaining helpers format durations, read and
 * write settings, read package metadata, and compare SDK levels.
 */
package com.quadato.datamigration.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.quadato.datamigration.R;

import java.lang.reflect.Field;

public class SystemUtils {
    /**
     * -1 means unknown; 0 to 4 come from the manufacturer match below. isXiaomi, isOppo and isVivo
     * compare against 1, 3 and 4, and isFlymeOs against 0.
     */
    public static int systemType;
    public static int mFlymeVersion;

    public static boolean ctaEnabled;

    static {
        systemType = -1;
        String manufacturer = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(manufacturer)) {
            // Lower-casing makes the match case-insensitive, but the whole string must equal one
            // of the listed names exactly.
            if ("meizu".equals(manufacturer.toLowerCase())) {
                systemType = 0;
            } else if ("xiaomi".equals(manufacturer.toLowerCase())) {
                systemType = 1;
            } else if ("huawei".equals(manufacturer.toLowerCase())) {
                systemType = 2;
            } else if ("oppo".equals(manufacturer.toLowerCase())) {
                systemType = 3;
            } else if ("vivo".equals(manufacturer.toLowerCase())) {
                systemType = 4;
            }
        }

        if (systemType == -1) {
            //使用上一种方法判断失败时，利用以下方法确定flyme系统
            try {
                // Calls SystemProperties.get(key, "") through reflection; any non-empty value sets
                // code 0. An exception is logged and leaves systemType at -1.
                Object result = ReflectUtils.invokeStaticMethodWithArgsReturn("android.os.SystemProperties", "get", new Class[]{String.class, String.class}, "ro.meizu.product.model", "");
                if (result != null && result.toString().length() > 0) {
                    systemType = 0;
                }
            } catch (Exception e) {
                MzLog.error("SystemUtils", e);
            }
        }

        mFlymeVersion = getFlymeVersion();
        MzLog.debugWithTag("SystemUtils", "SystemType = " + systemType + " Build.MANUFACTURER=" + Build.MANUFACTURER + ", flymeVersion = " + mFlymeVersion);

        // A null result, meaning the field could not be read, leaves ctaEnabled false.
        Object result = ReflectUtils.getStaticFieldByName("android.os.BuildExt", "IS_CTA");
        if (result != null) {
            ctaEnabled = (Boolean) result;
        } else {
            ctaEnabled = false;
        }

    }

    public static void setLocationMode(Context context, int locationModeNew) {
        MzLog.infoWithTag("SystemUtils", " setLocationMode " + locationModeNew);
        // Writing a secure setting requires WRITE_SECURE_SETTINGS; without it the platform throws
        // SecurityException.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, locationModeNew);
    }

    public static String getChannelNumber(Context context) {
        String channel = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The metadata value may be stored as a string or as an int. The getInt fallback
            // returns 0 when the key is absent, which yields "0".
            channel = info.metaData.getString("uxip_channel_num");
            if (channel == null) {
                channel = String.valueOf(info.metaData.getInt("uxip_channel_num"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channel;
    }

    public static int getColor2(Context context, int id) {
        // Context.getColor exists only from API 23, so older levels use the Resources variant.
        if (Build.VERSION.SDK_INT < 23) {
            return context.getResources().getColor(id);
        } else {
            return context.getColor(id);
        }
    }

    public static Drawable getDrawableCompat(Context context, int id) {
        // API 21 itself still takes the Resources path, because the check is "<= 21".
        if (Build.VERSION.SDK_INT <= 21) {
            return context.getResources().getDrawable(id);
        } else {
            return context.getDrawable(id);
        }
    }

    /**
     * Takes a duration in seconds and picks one string template. For example, 3725 gives h=1, m=2,
     * s=5, and duration_hour_min is used with "1" and "2", dropping the seconds. 3600 gives
     * duration_hour with "1", and 45 gives duration_sec with "45".
     */
    public static String formatDuration(Context context, long duration) {

        // Zero is formatted with the seconds template as "0".
        if (duration == 0) {
            return context.getString(R.string.duration_sec, Integer.toString(0));
        }
        int h = (int) (duration / 3600);
        int m = (int) ((duration % 3600) / 60);
        int s = (int) (duration % 60);

        if (h > 0) {
            if (m != 0) {
                return context.getString(R.string.duration_hour_min,
                        Integer.toString(h), Integer.toString(m));
            } else
                return context.getString(R.string.duration_hour,
                        Integer.toString(h));
        } else if (m > 0) {
            return context.getString(R.string.duration_min, Integer.toString(m));
        } else {
            return context.getString(R.string.duration_sec, Integer.toString(s));
        }
    }

    /**
     * Returns the major version parsed from Build.DISPLAY, or 0 when that string is empty or does
     * not parse.
     */
    public static int getFlymeVersion() {
        String buildImageId = Build.DISPLAY;
        MzLog.errorMessage("SystemUtils", "Flyme version: " + buildImageId);

        if (!TextUtils.isEmpty(buildImageId)) {
            buildImageId = buildImageId.toLowerCase();
            // Lower-casing first makes the token comparisons in parseFlymeVersion
            // case-insensitive.
            int[] version = parseFlymeVersion(buildImageId);
            if (version != null) {
                return version[0];
            }
        }
        return 0;
    }

    /**
     * Parses the Flyme version from a lower-cased Build.DISPLAY string,
     * such as "flyme os 4.2.3.0l" or "flyme 6.0.1.0a".
     *
     * @param osVersion String, Build.DISPLAY
     * @return major and minor version values or null
     */
    private static int[] parseFlymeVersion(String osVersion) {
        String[] flymeVersion = osVersion.split(" ");
        int[] version = null;

        if (flymeVersion.length >= 2 && "flyme".equals(flymeVersion[0])) {
            String versionNumber;

            if ("os".equals(flymeVersion[1]) && flymeVersion.length >= 3) {
                versionNumber = flymeVersion[2];
            } else {
                versionNumber = flymeVersion[1];
            }

            String[] splittedString = versionNumber.split("\\.");

            // At least two dot-separated parts are required, so "6" alone yields null. Only the
            // first two parts are parsed; "4a.2" throws NumberFormatException, which is caught and
            // also yields null.
            if (null != splittedString && splittedString.length >= 2) {
                version = new int[2];
                try {
                    version[0] = Integer.parseInt(splittedString[0]);
                    version[1] = Integer.parseInt(splittedString[1]);
                } catch (NumberFormatException e) {
                    version = null;
                    MzLog.errorMessage("SystemUtils", "Failed to parse Flyme version code: " + osVersion);
                }
            }
        }
        return version;
    }

    public static int getLocationMode(Context context) {
        int locationMode = 0;
        try {
            // getInt without a default throws SettingNotFoundException when the key is absent;
            // that case returns 0.
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return locationMode;
    }

    public static String getPackageVersion(Context context) {
        String versionInfo = "";
        try {
            versionInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName;
            // A null or empty versionName is normalised to "".
            if (versionInfo == null || versionInfo.length() <= 0) {
                return "";
            }
            return versionInfo;
        } catch (Exception e) {
            MzLog.errorMessage("SystemUtils", "getPackageVersion failed");
            e.printStackTrace();
        }
        return versionInfo;
    }

    public static boolean isCustOs() {
        // Reads a system property by reflection; only the exact value "1" counts as true.
        Object result = ReflectUtils.invokeStaticMethodWithArgsReturn("android.os.SystemProperties", "get", new Class[]{String.class}, "ro.boot.vm");

        boolean isCus = false;
        if (result != null && "1".equals((String) result)) {
            isCus = true;
            MzLog.debugWithTag("SystemUtils", "isCustOs = " + result);
        }
        return isCus;
    }

    public static boolean isFlymeLite() {
        boolean isFLyme = false;
        try {
            // Reads a static boolean field by reflection; any failure, such as the class not
            // existing, leaves isFLyme false and falls through to isUnisoc.
            Class aClass = Class.forName("flyme.config.FlymeFeature");
            Field declaredField = aClass.getDeclaredField("FLYME_LITE_VERSION");
            declaredField.setAccessible(true);
            isFLyme = declaredField.getBoolean(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        MzLog.debugWithTag("SystemUtils", "isFlymeLiteOs = " + isFLyme);

        if (!isFLyme) {
            return isUnisoc();
        }

        return isFLyme;
    }

    public static boolean isUnisoc() {
        boolean result = false;
        Object object = ReflectUtils.invokeStaticMethodWithArgsReturn("android.os.SystemProperties", "get", new Class[]{String.class}, "ro.product.other.brand");
        if (object != null) {
            String brandStr = (String) object;
            // The brand property must match one of the two names, ignoring case.
            if ("Unisoc".equalsIgnoreCase(brandStr) || "Bodun".equalsIgnoreCase(brandStr)) {
                result = true;
                MzLog.debugWithTag("SystemUtils", "brandStr = " + brandStr + ", isUnisoc = " + result);
            }
        }
        return result;
    }

    public static boolean isXiaomi() {
        return systemType == 1;
    }

    public static boolean isSdkAtLeast26() {
        return Build.VERSION.SDK_INT >= 26;
    }

    public static boolean isLevelAbove29(int level) {
        boolean result = false;
        // The comparison is strict: 29 gives false and 30 gives true.
        if (level > 29) {
            result = true;
        }
        return result;
    }

    public static boolean isNonFlymeAboveSdk28() {
        return !isFlymeOs() && isSdkAbove28();
    }

    public static boolean containsInt(int[] array, int target) {
        if (array == null) {
            return false;
        }
        for (int i : array) {
            if (i == target) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAlwaysFinishActivities(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    public static int getSpecialFlag(int flag) {
        int value = 0;
        // Returns 7 only when isFlymeOs is true and flag is non-zero; otherwise it returns 0.
        if (isFlymeOs() && flag != 0) {
            value = 7;
        }
        return value;
    }

    public static boolean isCta() {
        return ctaEnabled;
    }

    public static boolean isSdkAbove23() {
        // "Above" helpers use a strict ">" and "AtLeast" helpers use ">=", so isSdkAbove23 is
        // first true at API 24.
        return Build.VERSION.SDK_INT > 23;
    }

    public static boolean isSdkAbove25() {
        return Build.VERSION.SDK_INT > 25;
    }

    public static boolean isSdkAbove27() {
        return Build.VERSION.SDK_INT > 27;
    }

    public static boolean isSdkAbove28() {
        return Build.VERSION.SDK_INT > 28;
    }

    public static boolean isSdkAbove29() {
        return Build.VERSION.SDK_INT > 29;
    }

    public static boolean isSdkAbove32() {
        return Build.VERSION.SDK_INT > 32;
    }

    public static boolean isSdkAtLeast33() {
        return Build.VERSION.SDK_INT >= 33;
    }

    /**
     * Outside Flyme the data access is granted in the system settings, so the texts speak of
     * settings rather than data.
     */
    public static boolean useSettingsWording() {
        return !isFlymeOs();
    }

    public static boolean isFlymeOs() {
        // Evaluated on every call; when the first two checks are false, isFlymeLite runs its
        // reflection and logging again.
        return systemType == 0 || isFlymeVersionAtLeast5() || isFlymeLite();
    }

    public static boolean isOppo() {
        return systemType == 3;
    }

    public static boolean isFlymeVersionAtLeast5() {
        return mFlymeVersion >= 5;
    }

    public static boolean isVivo() {
        return systemType == 4;
    }
}
