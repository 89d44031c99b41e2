package com.vivo.widget.gallery.utils;

import java.lang.reflect.Field;

/** 
 * 反射包装类
 */
public class ReflectWrapper {
    private static final String TAG = "ReflectWrapper";

    /** 
     * invoke a static method of the named class
     */
    public static Object getStaticValue(String className, String methodName, Object... args) {
        Object result = null;
        try {
            result = ReflectUtils.invokeStaticMethod(className, methodName, args);
        } catch (Exception e) {
            // Each argument is logged separately on failure, to show which values were passed.
            for (int i = 0; i < args.length; i++) {
                LogUtil.e(TAG, "getStaticValue: i= " + i + ", args[i]= " + args[i]);
            }
            LogUtil.e(TAG, "getStaticValue: className= " + className + ", methodName= " + methodName + ", e= " + e);
        }

        return result;
    }

    /** 
     * get static field of the named class
     */
    public static Object getStaticMemberField(String className, String filed) {
        return ReflectUtils.getStaticField(className, filed);
    }

    /** 
     * invoke a method found by name in the named class
     */
    public static Object getInvokeMethod(String className, String methodName, Object... args) {
        return ReflectUtils.invokeMethod(className, methodName, args);
    }

    /** 
     * invoke a method declared in the owner's class
     */
    public static Object invokeMethod(final Object owner, final String methodName, Object... args) {
        return ReflectUtils.invokeMethod(owner, methodName, args);
    }

    /** 
     * invoke a method declared in the owner's class with one parameter type
     */
    public static Object invokeMethod1(final Object owner, final String methodName, Class paramType, Object... args) {
        return ReflectUtils.invokeMethod1(owner, methodName, paramType, args);
    }

    /** 
     * invoke a method declared in the owner's class with the given parameter types
     */
    public static Object invokeMethod2(final Object owner, final String methodName, Class[] paramType, Object... args) {
        return ReflectUtils.invokeMethod2(owner, methodName, paramType, args);
    }

    /** 
     * invoke a method declared in the object's class or its superclasses
     */
    public static Object getMethodFromInstance(final Object object, final String methodName, Class<?>[] parameterTypes, Object[] args) {
        Object result = null;
        try {
            // A method missing from the whole class chain gives null, which is indistinguishable
            // from a null return value.
            result = ReflectUtils.invokeMethod(object, methodName, parameterTypes, args);
        } catch (Exception e) {
            LogUtil.e(TAG, "getMethodFromInstance: e= " + e);
        }

        return result;
    }

    /** 
     * get resource field value from packagename.R$classname.iDName
     */
    public static int getResourceFieldValue(String packagename, String classname, String iDName) {
        int id = -1;
        // For example, ("com.example.app", "string", "title") reads field "title" of class
        // "com.example.app.R$string".
        final String componentName = packagename + "." + "R$" + classname;
        try {
            final Class R_Class = Class.forName(componentName);
            final Field field = R_Class.getField(iDName);
            // getInt with a null receiver needs a static int field. Any failure leaves the result
            // at -1.
            id = field.getInt(null);
        } catch (Exception e) {
            LogUtil.e(TAG, "getResourceFieldValue: className= " + packagename + ", typeName= " + classname + ", fieldName= " + iDName + ", e= " + e);
        }
        return id;
    }

    /** 
     * get new Object from  class
     */
    public static Object newInstance(final String className, final Object[] args) {
        Object obj = null;
        try {
            obj = ReflectUtils.newInstance(className, args);
        } catch (Exception e) {
            LogUtil.e(TAG, "getStaticField: e= " + e);
        }
        return obj;
    }

    /** 
     * get static field of the named class
     */
    public static Object getStaticField(String className, String fieldName) {
        Object obj = null;
        try {
            // ReflectUtils.getStaticField already catches everything, so failures show up here
            // only as a null result.
            obj = ReflectUtils.getStaticField(className, fieldName);
        } catch (Exception e) {
            LogUtil.e(TAG, "getStaticField: e= " + e);
        }
        return obj;
    }
}
