/*
 * Reflection shortcuts that read fields and call methods by name. Caught failures are logged, and
 * the value-returning helpers return null in their place, so callers cannot tell a failure from a
 * genuine null result.
 */
package com.quadato.datamigration.backup.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectHelper {
    private static String TAG = "MzReflectHelper";

    public static Object getField(Object instance, String fieldName) {
        try {
            // Resolves the concrete runtime class and searches only its own declared fields, so a
            // field inherited from a superclass is not found. setAccessible lets private fields be
            // read. A null instance throws inside the try and also yields null.
            Class clazz = Class.forName(instance.getClass().getName());
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(instance);
            return value;
        } catch (Exception e) {
            AppLog.logErrorTaggedWithException(TAG, "getField", e);
        }
        return null;
    }

    public static Object getStaticField(final Class cls, final String fieldName) {
        try {
            final Field field = cls.getDeclaredField(fieldName);
            // There is no setAccessible here, so only fields already accessible from this class
            // can be read; the argument to get is ignored for a static field.
            Object value = field.get(cls);
            return value;
        } catch (NoSuchFieldException e) {
            AppLog.logErrorTaggedWithException(TAG, "getStaticField", e);
        } catch (IllegalAccessException e) {
            AppLog.logErrorTaggedWithException(TAG, "getStaticField", e);
        } catch (IllegalArgumentException e) {
            AppLog.logErrorTaggedWithException(TAG, "getStaticField", e);
        }
        return null;
    }

    public static void invokeMethod(final Object instance, final String fieldName, final Class[] args, final Object... agrList) {
        try {
            // getMethod finds public methods, including inherited ones, unlike the declared-method
            // lookups below.
            final Method setEnabledMethod = instance.getClass().getMethod(fieldName, args);
            setEnabledMethod.invoke(instance, agrList);
        } catch (Exception e) {
            AppLog.logErrorTaggedWithException(TAG, "invokeMethod", e);
        }
    }

    public static Object invokeMethodWithReturn(final Object instance, final String fieldName) {
        try {
            // Looks only at methods declared on the concrete class and does not call
            // setAccessible, so the method must already be accessible from here.
            final Method method = instance.getClass().getDeclaredMethod(fieldName);
            Object result = method.invoke(instance);
            return result;
        } catch (Exception e) {
            AppLog.logErrorTaggedWithException(TAG, "invokeMethodWithReturn", e);
        }
        return null;
    }

    public static Object invokeMethodWithArgsAndReturn(final Object instance, final String fieldName, final Class[] args, final Object... agrList) {
        try {
            final Method method = instance.getClass().getDeclaredMethod(fieldName, args);
            Object result = method.invoke(instance, agrList);
            return result;
        } catch (Exception e) {
            AppLog.logErrorTaggedWithException(TAG, "invokeMethodWithReturn", e);
        }
        return null;
    }

}
