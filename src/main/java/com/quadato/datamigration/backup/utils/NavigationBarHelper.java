/*
 * Wraps two hidden platform hooks through reflection: the navigation-bar check reads a system
 * property, and the icon-colour setter calls a Window method resolved once when the class loads.
 */
package com.quadato.datamigration.backup.utils;

import android.view.Window;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NavigationBarHelper {

    private static Method setNavigationBarIconColorMethod;

    static {
        // getDeclaredMethod only sees methods declared on Window itself. When the method is absent
        // the field stays null and setNavigationBarIconColor does nothing.
        try {
            setNavigationBarIconColorMethod = Window.class.getDeclaredMethod("setNavigationBarIconColor", boolean.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public static boolean hasNavigationBar() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method m = systemProperties.getMethod("get", String.class);
            String value = (String) m.invoke(systemProperties, "qemu.hw.mainkeys");

            // Only the exact value "0" means a navigation bar; any other value or a reflection
            // failure returns false.
            return "0".equals(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setNavigationBarIconColor(Window window, boolean isWhite) {
        if (setNavigationBarIconColorMethod != null) {
            try {
                setNavigationBarIconColorMethod.invoke(window, isWhite);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

}
