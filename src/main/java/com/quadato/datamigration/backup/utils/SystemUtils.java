/*
 * Answers device and platform questions: it maps the manufacturer to a small code when the class
 * loads, checks for an international build through a vendor class looked up by reflection, and
 * compares the locale and SDK level. Each check is independent, and isFeatureEnabled simply
 * delegates to FullScreenHelper.
 */
package com.quadato.datamigration.backup.utils;

import android.os.Build;
import android.text.TextUtils;

import fullscreen.FullScreenHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class SystemUtils {
    /**
     * -1 for an unrecognized or empty manufacturer; otherwise 0, 1 or 2, in the order of the
     * checks below.
     */
    public static int systemType;

    static {

        systemType = -1;
        String manufacturer = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(manufacturer)) {
            // toLowerCase uses the default locale, and the comparison must match the whole
            // lowercased name.
            if ("meizu".equals(manufacturer.toLowerCase())) {
                systemType = 0;
            } else if ("xiaomi".equals(manufacturer.toLowerCase())) {
                systemType = 1;
            } else if ("huawei".equals(manufacturer.toLowerCase())) {
                systemType = 2;
            }
        }
        AppLog.logDebugTagged("SystemUtils", "Build.MANUFACTURER = " + manufacturer + " systemType " + systemType);
    }

    /**
     * Returns false when the vendor class or method does not exist, since those exceptions are
     * only printed.
     */
    public static boolean isInternational() {

        boolean international = false;
        try {
            Class<?> cl = Class.forName("android.os.BuildExt");
            if (cl != null) {
                Method getPropInt = cl.getDeclaredMethod("isProductInternational");
                international = (Boolean) getPropInt.invoke(null);
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return international;
    }


    public static boolean isForeignLanguage() {

        String lang = Locale.getDefault().getLanguage();
        AppLog.logDebugTagged("SystemUtils", "languageCode is :" + lang);

        // CHINA, CHINESE and TAIWAN all report "zh", so this is true for any language other than
        // "zh" or "en".
        if (!lang.equals(Locale.CHINA.getLanguage()) && !lang.equals(Locale.CHINESE.getLanguage())
                && !lang.equals(Locale.ENGLISH.getLanguage()) && !lang.equals(Locale.TAIWAN.getLanguage())) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isPieOrAbove() {
        // O_MR1 is API 27, so this is true from API 28.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1;
    }

    public static boolean isAndroid11OrLater() {
        // Q is API 29, so this is true from API 30.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }

    public static boolean isSupportedDevice() {
        // Returns true on every device.
        return true;
    }

    public static boolean isFeatureEnabled() {
        return FullScreenHelper.isFullScreen();
    }
}
