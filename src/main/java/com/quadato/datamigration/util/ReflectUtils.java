/*
 * Static reflection wrappers that read static fields, set instance fields and call methods by
 * name. Except for invokeMethodOrThrow, they catch lookup and access failures, log them under one
 * tag and return null, false or nothing. A null result can therefore mean either a failed lookup
 * or a real null value.
 */
package com.quadato.datamigration.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtils {
    private static String tag = "MzReflectHelper";

    /**
     * getDeclaredField sees only fields declared on clazz itself, not inherited ones. Without
     * setAccessible, a private field raises IllegalAccessException and the method returns null.
     * For a static field, the argument to get is ignored.
     */
    public static Object getStaticField(Class clazz, String field) {
        try {
            Field cf = clazz.getDeclaredField(field);
            return cf.get(clazz);
        } catch (NoSuchFieldException e) {
            MzLog.errorWithException(tag, "getStaticField", e);
        } catch (IllegalAccessException e) {
            MzLog.errorWithException(tag, "getStaticField", e);
        } catch (IllegalArgumentException e) {
            MzLog.errorWithException(tag, "getStaticField", e);
        }
        return null;
    }

    public static Object getStaticFieldByName(String className, String field) {
        try {
            Class clazz = Class.forName(className);
            Field cf = clazz.getDeclaredField(field);
            // Unlike getStaticField, this makes private fields readable.
            cf.setAccessible(true);
            return cf.get(clazz);
        } catch (NoSuchFieldException e) {
            MzLog.errorWithException(tag, "getStaticField", e);
        } catch (ClassNotFoundException e) {
            MzLog.errorWithException(tag, "getStaticField", e);
        } catch (IllegalAccessException e) {
            MzLog.errorWithException(tag, "getStaticField", e);
        } catch (IllegalArgumentException e) {
            MzLog.errorWithException(tag, "getStaticField", e);
        }
        return null;
    }

    /**
     * Reads pField1 from pObject through pClass, then sets pField2 to value1 and pField3 to value2
     * on that value's runtime class. If pField2 is missing, pField3 is not set. A null value in
     * pField1 throws NullPointerException, which no catch here handles.
     */
    public static void setNestedIntFields(Class<?> pClass, Object pObject, String pField1, String pField2, String pField3, int value1, int value2) {
        try {
            Object annotation = pClass.getDeclaredField(pField1).get(pObject);
            Class<?> cls = annotation.getClass();
            try {
                Field outerUp1 = cls.getDeclaredField(pField2);
                outerUp1.setAccessible(true);
                outerUp1.set(annotation, value1);

                Field outerUp2 = cls.getDeclaredField(pField3);
                outerUp2.setAccessible(true);
                outerUp2.set(annotation, value2);
            } catch (NoSuchFieldException e) {
                MzLog.errorMessage(tag, "invokeMethod NoSuchFieldException : " + e);
            }
        } catch (NoSuchFieldException e) {
            MzLog.errorMessage(tag, "invokeMethod NoSuchFieldException : " + e);
        } catch (IllegalAccessException e) {
            MzLog.errorMessage(tag, "invokeMethod IllegalAccessException : " + e);
        }
    }

    public static void invokeMethod(Object obj, String name, Class<?>[] paramTypes, Object... args) {
        try {
            // getMethod finds only public methods, inherited ones included. Any failure, including
            // an exception thrown by the target, is logged and dropped.
            Method method = obj.getClass().getMethod(name, paramTypes);
            method.invoke(obj, args);
        } catch (Exception e) {
            MzLog.errorWithException(tag, "invokeMethod", e);
        }
    }

    /**
     * Uses the same lookup, but failures reach the caller; an exception thrown by the target
     * arrives wrapped in InvocationTargetException.
     */
    public static void invokeMethodOrThrow(Object obj, String name, Class<?>[] paramTypes, Object... args) throws Exception {
        Method method = obj.getClass().getMethod(name, paramTypes);
        method.invoke(obj, args);
    }

    public static Object invokeMethodWithReturn(Object obj, String methodName) {
        try {
            // getDeclaredMethod searches only the runtime class, not its superclasses, and
            // accessibility is not changed. Private or inherited methods therefore fail and null
            // is returned; a void method also returns null.
            java.lang.reflect.Method method = obj.getClass().getDeclaredMethod(methodName);
            return method.invoke(obj);
        } catch (Exception e) {
            MzLog.errorWithException(tag, "invokeMethodWithReturn", e);
        }
        return null;
    }

    public static Object invokeDeclaredMethodWithReturn(Object obj, String methodName, Class<?>[] paramTypes, Object... args) {
        try {
            java.lang.reflect.Method method = obj.getClass().getDeclaredMethod(methodName, paramTypes);
            return method.invoke(obj, args);
        } catch (Exception e) {
            MzLog.errorWithException(tag, "invokeMethodWithReturn", e);
        }
        return null;
    }

    public static Object invokeStaticMethodWithReturn(String className, String methodName) {
        try {
            Class clazz = Class.forName(className);
            java.lang.reflect.Method method = clazz.getDeclaredMethod(methodName);
            // null is passed as the receiver, so a non-static method fails and null is returned.
            return method.invoke(null);
        } catch (Exception e) {
            MzLog.errorWithException(tag, "invokeStaticMethodWithReturn", e);
        }
        return null;
    }

    public static Object invokeStaticMethodWithArgsReturn(String className, String methodName, Class<?>[] paramTypes, Object... args) {
        try {
            Class clazz = Class.forName(className);
            java.lang.reflect.Method method = clazz.getDeclaredMethod(methodName, paramTypes);
            return method.invoke(null, args);
        } catch (Exception e) {
            MzLog.errorWithException(tag, "invokeStaticMethodWithReturn", e);
        }
        return null;
    }

    public static Object setField(Object obj, String fieldName, Object fieldVal) {
        try {
            java.lang.reflect.Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(obj, fieldVal);
            // The return type is Object, so callers get a boxed Boolean. A value of the wrong type
            // throws IllegalArgumentException, which is not caught here.
            return true;
        } catch (NoSuchFieldException e) {
            MzLog.errorWithException(tag, "setField", e);
        } catch (IllegalAccessException e) {
            MzLog.errorWithException(tag, "setField", e);
        }
        return false;
    }
}
