/*
 * Wraps Java reflection to load classes, read and write fields, and call methods and constructors
 * by name. Many helpers catch the failure, log it through LogUtil and return null, -1 or a default
 * instead of throwing. Lookups use one of two scopes: the runtime class only
 * (getDeclaredField/getDeclaredMethod), or a walk up the superclass chain (the ...All helpers,
 * reflectField, reflectMethod). Every reflect overload ends in one recursive method. It evaluates
 * a dotted path such as obj.mList or Cls#m().n() one field or method per step, passing each step's
 * value on as the next target.
 */
package com.vivo.widget.gallery.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Stateless holder of static helpers; nothing is ever stored between calls.
 */
public class ReflectUtils {
    private static final String TAG = "ReflectUtils";

    public ReflectUtils() {
        super();
    }

    public static Class getClass(final String className) {
        // Returns null when the class cannot be loaded; getMethod, invokeMethod(String, ...),
        // getResourceID and getSysPropByReflect test for that null rather than catching an
        // exception.
        Class cls = null;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            LogUtil.e(TAG, className + "is not found!");
        }
        return cls;
    }

    public static Object getFieldValue(final Object object, final String fieldName) {
        // Looks only at fields declared by the runtime class itself, so an inherited field is
        // reported as missing and null is returned. A null result therefore cannot tell a missing
        // field from a field that holds null; getFieldValueAll covers inherited fields.
        Object obj = null;
        Class cls = object.getClass();
        try {
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            obj = field.get(object);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            LogUtil.e(TAG, "getFieldValue: owner= " + object + ", fieldName= " + fieldName + ", e= " + e);
        }
        return obj;
    }

    public static Object getFieldValueAll(final Object object, final String fieldName) {
        // Same as getFieldValue, but the field comes from getFieldAll, so the nearest declaration
        // up the superclass chain wins and a same-named field further up is never reached.
        Object obj = null;
        Field field = getFieldAll(object, fieldName);
        if (field != null) {
            field.setAccessible(true);
            try {
                obj = field.get(object);
            } catch (IllegalAccessException e) {
                LogUtil.e(TAG, "getFieldValueAll: owner= " + object + ", fieldName= " + fieldName + ", e= " + e);
            }
        }
        return obj;
    }

    public static void setFieldValue(final Object object, final String fieldName, final Object value) {
        // Writes only a field declared on the runtime class; a missing field is logged and nothing
        // is written. A value of the wrong type makes set throw IllegalArgumentException, which
        // this catch does not cover, so it reaches the caller.
        Class cls = object.getClass();
        try {
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(object, value);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            LogUtil.e(TAG, "setFieldValue: owner= " + object + ", fieldName= " + fieldName + ", value = " + value + ", e= " + e);
        }
    }

    public static void setFieldValueAll(final Object object, final String fieldName, final Object value) {
        // Unlike setFieldValue, a value of the wrong type is caught here and only logged.
        Field field = getFieldAll(object, fieldName);
        if (field != null) {
            field.setAccessible(true);
            try {
                field.set(object, value);
            } catch (IllegalArgumentException | IllegalAccessException e) {
                LogUtil.e(TAG, "setFieldValueAll: object= " + object + ", fieldName= " + fieldName + ", e= " + e);
            }
        }
    }

    public static Field getField(final Object object, final String fieldName) {
        // Returns the Field without making it accessible, so reading a private field through it
        // still needs setAccessible(true).
        Field field = null;
        Class cls = object.getClass();
        try {
            field = cls.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            LogUtil.e(TAG, "getField: object= " + object + ", fieldName= " + fieldName + ", e= " + e);
        }
        return field;
    }

    public static Field getFieldAll(final Object object, final String fieldName) {
        // Walks from the runtime class up to, but not including, Object and returns the first
        // declaration found. Each class that lacks the field logs an error before the walk moves
        // on, so a field declared two levels up logs twice; null means no class in the chain
        // declares it.
        Field field = null;
        Class cls = object.getClass();
        while (cls != Object.class) {
            try {
                return cls.getDeclaredField(fieldName);
            } catch (Exception e) {
                LogUtil.e(TAG, "getFieldAll: object= " + object + ", fieldName= " + fieldName + ", e= " + e);
            }
            cls = cls.getSuperclass();
        }
        return field;
    }

    public static Object getStaticField(final String className, final String fieldName) {
        // getField sees public fields only, inherited ones included. The argument to get is
        // ignored for a static field; for an instance field the Class object is not a valid
        // target, get throws, and null is returned from the catch.
        Object obj = null;
        try {
            Class cls = Class.forName(className);
            Field field = cls.getField(fieldName);
            obj = field.get(cls);
        } catch (Exception e) {
            LogUtil.e(TAG, "getStaticField: className= " + className + ", fieldName= " + fieldName + ", e= " + e);
        }
        return obj;
    }

    public static Object getStaticField(final Class cls, final String fieldName) {
        // Same lookup as the String overload, but for an already loaded class.
        Object obj = null;
        try {
            Field field = cls.getField(fieldName);
            obj = field.get(cls);
        } catch (Exception e) {
            LogUtil.e(TAG, "getStaticField-2: className= " + cls + ", fieldName= " + fieldName + ", e= " + e);
        }
        return obj;
    }

    public static void setStaticField(Class cls, String key, Object obj) {
        // Public fields only; set gets null as its target, so only a static field can be written,
        // and any failure, including an instance field or a wrong value type, is logged and
        // ignored.
        try {
            Field field = cls.getField(key);
            field.set(null, obj);
        } catch (Exception e) {
            LogUtil.e(TAG, "getStaticField-3: className= " + cls + ", fieldName= " + key + ", e= " + e);
        }
    }

    /*
     * 指定类中为执行一般方法，用getDeclaredMethod
     */
    public static Object invokeMethod(final Object object, final String methodName, Object... obj) {
        // Finds the method only among those declared by the runtime class, with parameter types
        // built from the arguments below, then calls it on object. Any exception, including one
        // thrown inside the called method, is logged and gives null, just as a void method does.
        // Byte, Short and Character keep their boxed class, so a method taking byte, short or char
        // is not found; for example, arguments (3, "a") look up (int, String).
        Object result = null;
        try {
            Class cls = object.getClass();
            Class[] argsClass = new Class[obj.length];
            for (int i = 0, j = obj.length; i < j; i++) {
                // Integer, Float, Double, Long and Boolean are mapped to primitives, so a method
                // declared with those boxed parameters never matches. Others keep their own class.
                // Matching is exact: a subclass argument does not match a supertype parameter. A
                // null argument makes this return null through the catch.
                if (obj[i].getClass() == Integer.class) {
                    argsClass[i] = int.class;
                } else if (obj[i].getClass() == Float.class) {
                    argsClass[i] = float.class;
                } else if (obj[i].getClass() == Double.class) {
                    argsClass[i] = double.class;
                } else if (obj[i].getClass() == Long.class) {
                    argsClass[i] = long.class;
                } else if (obj[i].getClass() == Boolean.class) {
                    argsClass[i] = boolean.class;
                } else {
                    argsClass[i] = obj[i].getClass();
                }
            }

            Method method = cls.getDeclaredMethod(methodName, argsClass);
            method.setAccessible(true);
            result = method.invoke(object, obj);
        } catch (Exception e) {
            LogUtil.e(TAG, "invokeMethod-1: owner= " + object + ", methodName= " + methodName + ", e= " + e);
        }
        return result;
    }

    public static Object invokeMethod(String className, String methodName, Object... obj) {
        // The method is matched by name alone through getMethod, so with overloads the first one
        // getDeclaredMethods lists is used and the arguments must fit it. The Class object is
        // passed as receiver, which invoke ignores for a static method; an instance method fails
        // and yields null. No setAccessible call is made, so a method not accessible from here
        // fails into the catch.
        Object result = null;
        Class cls = getClass(className);
        Method method = getMethod(className, methodName);
        if (method != null) {
            try {
                result = method.invoke(cls, obj);
            } catch (Exception e) {
                LogUtil.e(TAG, "invokeMethod-0: className= " + className + ", method= " + methodName + ", e= " + e);
            }
        }
        return result;
    }

    public static Object invokeMethod1(Object object, String methodName, Class parameterType, Object... obj) {
        // Resolves a one-parameter method declared by the runtime class using parameterType
        // exactly, so a primitive parameter needs int.class rather than Integer.class; errors are
        // logged and give null.
        Object result = null;
        try {
            Class cls = object.getClass();
            Method method = cls.getDeclaredMethod(methodName, parameterType);
            method.setAccessible(true);
            result = method.invoke(object, obj);
        } catch (Exception e) {
            LogUtil.e(TAG, "invokeMethod-1: owner= " + object + ", methodName= " + methodName + ", e= " + e);
        }
        return result;
    }

    public static Object invokeMethod2(Object object, String methodName, Class[] parameterTypes, Object... obj) {
        Object result = null;
        try {
            Class cls = object.getClass();
            // The copy keeps the caller's order; the types must match the declaration exactly, and
            // obj supplies the values in that same order.
            Class[] argsClass = new Class[parameterTypes.length];
            for (int i = 0, j = parameterTypes.length; i < j; i++) {
                argsClass[i] = parameterTypes[i];
            }
            Method method = cls.getDeclaredMethod(methodName, argsClass);
            method.setAccessible(true);
            result = method.invoke(object, obj);
        } catch (Exception e) {
            LogUtil.e(TAG, "invokeMethod-2: owner= " + object + ", methodName= " + methodName + ", e= " + e);
        }
        return result;
    }

    public static Object invokeMethodAll(final Object object, final String methodName, Object... obj) throws InvocationTargetException, IllegalAccessException {
        // A null argument throws NullPointerException when its class is taken below, before any
        // lookup, and nothing here catches it.
        Class cls = object.getClass();

        Class[] argsClass = new Class[obj.length];

        for (int i = 0, j = obj.length; i < j; i++) {
            if (obj[i].getClass() == Integer.class) {
                argsClass[i] = int.class;
            } else if (obj[i].getClass() == Float.class) {
                argsClass[i] = float.class;
            } else if (obj[i].getClass() == Double.class) {
                argsClass[i] = double.class;
            } else if (obj[i].getClass() == Long.class) {
                argsClass[i] = long.class;
            } else if (obj[i].getClass() == Boolean.class) {
                argsClass[i] = boolean.class;
            } else {
                argsClass[i] = obj[i].getClass();
            }
        }
        Method method = null;
        // Stops at the first class below Object that declares a matching method; getDeclaredMethod
        // throws rather than returning null, so the break runs on any success. Unlike
        // invokeMethod, a failure inside the called method is not caught and reaches the caller as
        // InvocationTargetException.
        while (cls != Object.class) {
            try {
                method = cls.getDeclaredMethod(methodName, argsClass);
                if (method != null) {
                    break;
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "invokeMethodAll-1: owner= " + object + ", methodName= " + methodName + ", e= " + e);
            }
            cls = cls.getSuperclass();
        }
        // Not found anywhere in the chain: logged and null returned, which a caller cannot tell
        // apart from a void method or a null result.
        if (method == null) {
            LogUtil.e(TAG, "invokeMethodAll-1: owner= " + object + ", methodName= " + methodName + ", method= " + method);
            return null;
        }
        method.setAccessible(true);
        return method.invoke(object, obj);
    }

    public static Object invokeMethodAll(final Object object, final String methodName, Class<?>[] argsClass, Object[] obj) throws InvocationTargetException, IllegalAccessException {
        // Same hierarchy walk with caller-given parameter types, so primitive and supertype
        // parameters can be named exactly; argsClass and obj must line up one to one.
        Class cls = object.getClass();
        Method method = null;
        while (cls != Object.class) {
            try {
                method = cls.getDeclaredMethod(methodName, argsClass);
                if (method != null) {
                    break;
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "invokeMethodAll-2: owner= " + object + ", methodName= " + methodName + ", e= " + e);
            }
            cls = cls.getSuperclass();
        }
        if (method == null) {
            LogUtil.e(TAG, "invokeMethodAll-2: owner= " + object + ", methodName= " + methodName + ", method= " + method);
            return null;
        }
        method.setAccessible(true);
        return method.invoke(object, obj);
    }

    public static Object invokeStaticMethod(String classs_name, String method_name,
            Object... args) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, ClassNotFoundException {
        // Loads the class and lets every lookup and invocation exception reach the caller. Only
        // Integer and Long are mapped to int and long, so with boxed arguments a method taking
        // float, double or boolean is not found, and a null argument throws NullPointerException.
        // getMethod sees public methods only, inherited ones included, and invoke gets a null
        // target, so the method has to be static.
        Class<?> obj_class = Class.forName(classs_name);

        Class[] argsClass = new Class[args.length];
        for (int i = 0, j = args.length; i < j; i++) {
            Object object = args[i];
            if (object instanceof Integer) {
                argsClass[i] = int.class;
            } else if (object instanceof Long) {
                argsClass[i] = long.class;
            } else {
                argsClass[i] = object.getClass();
            }
        }
        Method method = obj_class.getMethod(method_name, argsClass);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /**
     * 调用类的静态方法
     *
     * @param type 获取方法返回对象的类型
     * @param name 方法名称
     * @param args 参数值
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    public static <T> T callStaticObjectMethod(final Class<?> myClass, Class<T> type, final String name, final Class<?>[] parameterTypes, final Object... args)
        throws NoSuchMethodException, SecurityException, IllegalAccessException,
        IllegalArgumentException, InvocationTargetException {
        // Looks only among methods declared by myClass itself and invokes with a null receiver, so
        // the method has to be static. The cast to T is unchecked and erased, so a wrong return
        // type shows up as ClassCastException where the caller assigns the result, not here.
        Method method = myClass.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return (T) method.invoke(null, args);
    }

    public static Object callStaticObjectMethod(final Class<?> myClass, final String name, final Class<?>[] parameterTypes, final Object... args)
        throws NoSuchMethodException, SecurityException, IllegalAccessException,
        IllegalArgumentException, InvocationTargetException {
        // A null class is logged and null returned without an exception; getSysPropByReflect
        // reaches this case when its class cannot be loaded.
        if (myClass == null) {
            LogUtil.e(TAG, "[callStaticObjectMethod] clazz = null?" + (myClass == null));
            return myClass;
        }
        Method method = myClass.getDeclaredMethod(name, parameterTypes);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /**
     * 创建实例对象
     *
     * @throws ClassNotFoundException
     * @throws IllegalArgumentException
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public static Object newInstance(String name, Object[] args)
            throws NoSuchMethodException, SecurityException, ClassNotFoundException,
            InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        // Passes null types, so the constructor is chosen from the arguments' runtime classes.
        return newInstance(name, args, null);
    }

    /**
     * 创建实例对象
     *
     * @throws ClassNotFoundException
     * @throws IllegalArgumentException
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public static Object newInstance(String name, Object[] args, Class<?>[] types)
            throws NoSuchMethodException, SecurityException,
            ClassNotFoundException, InstantiationException,
            IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        // With null args the no-argument constructor runs through Class.newInstance. Otherwise,
        // without types, each argument's exact runtime class is used with no mapping to
        // primitives: a constructor taking int is not found for an Integer argument, and a null
        // argument throws NullPointerException. getConstructor sees public constructors only, and
        // every failure is thrown to the caller.
        Class<?> cls = Class.forName(name);
        Object object = null;
        if (args == null) {
            object = cls.newInstance();
        } else {
            Constructor<?> ct = null;
            if (types == null) {
                Class<?>[] types2 = new Class[args.length];
                for (int i = 0, length = args.length; i < length; i++) {
                    types2[i] = args[i].getClass();
                }
                ct = cls.getConstructor(types2);
            } else {
                ct = cls.getConstructor(types);
            }
            object = ct.newInstance(args);
        }
        return object;
    }


    public static boolean isInstance(final Object obj, Class<?> tClass) {
        // Returns false for a null obj.
        return tClass.isInstance(obj);
    }

    public static Object getItemInArray(final Object array, int index) {
        // Primitive array elements come back boxed; a non-array or an out-of-range index throws
        // from Array.get.
        return Array.get(array, index);
    }

    public static Class<?> getClassListByPackage(final String packageName) {
        Package pack = Package.getPackage(packageName);
        return pack.getClass();
    }

    public static Method getDeclaredMethodAll(final Object object, final String methodName, Class<?>... parameterTypes) {
        // Same walk as getFieldAll, but for a method with exact parameter types: the nearest
        // declaring class below Object wins, each miss is logged, and null means none matched.
        Method method = null;
        Class cls = object.getClass();
        while (cls != Object.class) {
            try {
                return cls.getDeclaredMethod(methodName, parameterTypes);
            } catch (Exception e) {
                LogUtil.e(TAG, "getDeclaredMethodAll: object= " + object + ", methodName= " + methodName + ", e= " + e);
            }
            cls = cls.getSuperclass();

        }

        return method;
    }

    /**
     * 按名称查找指定类中声明的方法
     *
     * @param className
     * @param name
     */
    public static Method getMethod(String className, String name) {
        // Name-only lookup among the methods declared by the class itself, inherited ones
        // excluded. Parameters are ignored, so for an overloaded name the first in
        // getDeclaredMethods order is returned; a null name or a class that cannot be loaded gives
        // null.
        Class<?> cla = getClass(className);
        Method[] methods;
        Method method = null;

        if (cla == null) {
            return method;
        }

        try {
            methods = cla.getDeclaredMethods();
            for (Method method_ : methods) {
                if (name != null && name.equals(method_.getName())) {
                    return method_;
                }
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "getMethod: className= " + className + ", method= " + name + ", e= " + e);
        }

        return method;
    }

    /**
     * 指定类中为执行一般方法，用getDeclaredMethod
     */
    public static Object invokeMethod(final Object object, final String methodName, Class<?>[] parameterTypes, Object[] args)
            throws ReflectException {
        // Searches the class and its superclasses below Object for exact parameter types. A wrong
        // argument count or type is in the catch as well, so failures from invoke are logged, null
        // is returned, and nothing reaches the caller.
        Method method = getDeclaredMethodAll(object, methodName, parameterTypes);
        if (method == null) {
            LogUtil.e(TAG, "invokeMethod: method == null");
            return null;
        } else {
            method.setAccessible(true);
        }
        Object result = null;
        try {
            result = method.invoke(object, args);
        } catch (IllegalArgumentException | IllegalAccessException |
                InvocationTargetException e) {
            LogUtil.e(TAG, "invokeMethod: object= " + object + ", methodName= " + methodName + ", e= " + e);
        }
        return result;
    }

    public static Object invokeMethod(Method method, Object object, Object... args) {
        // A null object returns null before invoking, so static methods cannot be called through
        // this overload. IllegalArgumentException is not caught, so mismatched arguments reach the
        // caller, and the method is invoked as given, without setAccessible.
        if (method == null || object == null) {
            LogUtil.e(TAG, "invokeMethod-2: method == null");
            return null;
        }

        Object result = null;
        try {
            result = method.invoke(object, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            LogUtil.e(TAG, "invokeMethod: object= " + object + ", method= " + method + ", e= " + e);
        }
        return result;
    }

    /** 获取资源id */
    public static int getResourceID(String className) {
        // Splits at the last '.': "com.example.R$id.title" loads class "com.example.R$id" and
        // reads its public static field "title". A name without '.', a missing class or field, or
        // a non-Integer value ends in the null check or the catch and leaves -1.
        int result = -1;
        try {
            final String packageName = className.substring(0, className.lastIndexOf("."));
            final String resName = className.substring(className.lastIndexOf(".") + 1, className.length());
            if (getClass(packageName) != null) {
                result = (Integer) getStaticField(packageName, resName);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getResourceID: e= " + e);
        }
        return result;
    }

    public static String getSysPropByReflect(String key, String def) {
        String result = null;
        try {
            // Calls the static get(String, String) of android.os.SystemProperties. An exception
            // gives def, but when the class cannot be loaded callStaticObjectMethod returns null
            // without throwing, so null is returned, not def.
            Class<?> myClass = getClass("android.os.SystemProperties");
            result = (String) callStaticObjectMethod(myClass, "get", new Class[]{String.class, String.class}, key, def);
        } catch (Exception e) {
            LogUtil.w(TAG, "[getSysPropByReflect] e = " + e.toString());
            return def;
        }
        return result;
    }

    /**
     * 查找并返回类中的方法。
     */
    public static Method reflectMethod(Class<?> cls, String methodName, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        // Recurses through every superclass up to and including Object, unlike the loops above,
        // and finds private methods of superclasses too. When no class declares the method, the
        // NoSuchMethodException from the top of the chain is rethrown.
        try {
            return cls.getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException nsme) {
            // try superclass
            Class<?> superClass = cls.getSuperclass();
            if (superClass != null) {
                return reflectMethod(superClass, methodName, parameterTypes);
            } else {
                throw nsme;
            }
        }
    }

    /**
     * 查找并返回类中的属性。
     */
    public static Field reflectField(Class<?> cls, String fieldName) throws NoSuchFieldException {
        // Same upward recursion for fields, including Object, rethrowing the top-level
        // NoSuchFieldException when nothing matches.
        try {
            return cls.getDeclaredField(fieldName);
        } catch (NoSuchFieldException nsfe) {
            // try superclass
            Class<?> superClass = cls.getSuperclass();
            if (superClass != null) {
                return reflectField(superClass, fieldName);
            } else {
                throw nsfe;
            }
        }
    }

    /**
     * 获取字段属性值。<p>
     * 例如：reflect(handler.obtainMessage(),"obj.mFmList", value);
     *
     * @param target 对象名称；
     * @param expr   反射路径
     * @param value  要设置的值
     * @return Object
     * @throws ReflectException
     */
    public static Object reflect(Object target, String expr, final Object value)
            throws ReflectException {
        // With a '%' placeholder in expr, value becomes the single method argument, reachable as
        // %0, and nothing is set, because that overload runs with isSet false. Otherwise the
        // five-argument overload runs with isSet true: the last field on the path is assigned
        // value and its old value is returned. For example, "obj.mFmList" with v sets mFmList on
        // target's obj field.
        if (expr.contains("%")) {
            return reflect(target, expr, new Object[]{value});
        }
        return reflect(target, expr, null, null, value);
    }

    /**
     * 获取字段属性值。<p>
     * 例如：reflect(handler.obtainMessage(),"obj.mFmList");
     *
     * @param target 对象名称；
     * @param expr   反射路径
     * @return Object
     * @throws ReflectException
     */
    public static Object reflect(Object target, String expr) throws ReflectException {
        // The null literal selects the Object[] overload as the most specific, so this is a plain
        // read with no arguments and isSet false.
        return reflect(target, expr, null);
    }

    public static Object reflect(Object target, String expr, final Object[] args)
            throws ReflectException {
        // Argument types are exact runtime classes, so placeholders cannot reach methods with
        // primitive or supertype parameters, and a null argument throws NullPointerException. The
        // call goes to the Class[] overload, which reads and never sets.
        Class[] argsClass = null;
        if (args != null) {
            argsClass = new Class[args.length];
            for (int i = 0, j = args.length; i < j; i++) {
                argsClass[i] = args[i].getClass();
            }
        }
        return reflect(target, expr, args, argsClass);
    }

    public static Object reflect(Object target, String expr, final Object[] args, final Object value)
            throws ReflectException {
        // Only this entry trims expr; the other overloads pass it on unchanged. Types are derived
        // as in the overload above, and isSet is true, so a field at the end of the path is
        // assigned value.
        expr = expr.trim();
        Class[] argsClass = null;
        if (args != null) {
            argsClass = new Class[args.length];
            for (int i = 0, j = args.length; i < j; i++) {
                argsClass[i] = args[i].getClass();
            }
        }
        return reflect(target, expr, args, argsClass, value, true);
    }

    public static Object reflect(Object target, String expr, final Object[] args, final Class[] arg_types)
            throws ReflectException {
        // Read-only evaluation with caller-given types, so %n placeholders can name primitive
        // parameters such as int.class.
        return reflect(target, expr, args, arg_types, null, false);
    }

    public static Object reflect(Object target, String expr, final Object[] args, final Class[] arg_types, final Object value)
            throws ReflectException {
        // Same evaluation, except that a field at the end of the path is assigned value.
        return reflect(target, expr, args, arg_types, value, true);
    }

    /**
     * 例如：reflect(handler.obtainMessage(),"obj.mFmList");
     * 静态类例如：reflect(null, "android.app.ActivityThread#currentApplication().getPackageName()");
     *
     * @param target    对象名称；
     * @param expr      反射路径
     * @param arg_types 反射路径对应方法名称类型
     * @throws ReflectException
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Object reflect(Object target, String expr, final Object[] args, final Class[] arg_types, final Object value, boolean isSet)
            throws ReflectException {
        // Evaluates one step per call: the first segment is a method call if it looks like
        // name(...), else a field searched up the class chain; the rest is then evaluated with
        // that step's result as target. With a null target the leading part names a class:
        // "android.app.ActivityThread#currentApplication().getPackageName()" loads ActivityThread,
        // calls static currentApplication(), then recurses with "getPackageName()" on its result.
        // Stripping a leading '.' makes ".a.b" equal to "a.b".
        if (expr.startsWith(".")) {
            expr = expr.substring(1, expr.length());
        }

        Object child = target;
        Class<?> myClass = null;
        String field = null;
        int indexMethod;
        if (child == null) {//静态类

            // Without '#', the class name ends at the first '.' after the last '$':
            // "com.abc$def.ghi" loads "com.abc$def" and reads static field ghi. With no '$',
            // lastIndexOf gives -1 and the search starts at 0, so the first '.' splits and
            // "a.b.C.f" tries to load class "a".
            indexMethod = expr.indexOf('#');
            if (indexMethod == -1) {
                indexMethod = expr.indexOf('.',expr.lastIndexOf("$"));
            }
            if (indexMethod == -1) {
                throw new ReflectException("When processing static classes,you must use the # symbol to separate the target class,for example:android.app.ActivityThread#currentApplication(),Or use $for static inner classes,for example：com.abc$def.ghi.", expr);
            } else {
                String className = expr.substring(0, indexMethod);
                try {
                    myClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    throw new ReflectException("not find class:" + className + ".", expr, e);
                }
                expr = expr.substring(indexMethod + 1, expr.length());

                // indexMethod now points into the shortened expr. If there is no '.', substring(0)
                // makes field the whole member; that value goes unused because this step then
                // returns.
                indexMethod = expr.indexOf('.');

                field = expr.substring(indexMethod + 1, expr.length());
            }
        } else {// 实例类
            // Example: "obj.mFmList" gives member "obj" and remainder "mFmList"; with no '.',
            // field is the whole expr and this is the last step.
            indexMethod = expr.indexOf('.');
            myClass = child.getClass();
            field = expr.substring(indexMethod + 1, expr.length());
        }

        String method = null;
        if (indexMethod == -1) {
            method = expr;
        } else {
            method = expr.substring(0, indexMethod);
        }

        Field field_ = null;
        Method method_ = null;

        // isMethod needs a '(' and a trailing ')', so "get(%0" is taken as a field name and fails
        // the field lookup.
        if (isMethod(method)) {//运行方法
            String method_name = getMethodName(method);
            // The parameter list runs from the first '(' to the first ')'. Each comma-separated
            // entry is a placeholder whose number after '%' indexes args and arg_types directly
            // from 0: "put(%0,%1)" with args {"k", 2} and arg_types {String.class, int.class}
            // calls put(String, int). The same arrays are passed to every step, so placeholders in
            // later calls of the chain index them too.
            String str_pan = method.substring(method.indexOf('(') + 1, method.indexOf(')'));
            Class[] argsClass = null;
            Object[] argsValue = null;

            if (str_pan.equals("")) {
                argsClass = null;
                argsValue = null;
            } else {

                final String[] arr_pan = str_pan.split(",");

                argsClass = new Class[arr_pan.length];
                argsValue = new Object[arr_pan.length];
                if (args == null) {
                    throw new ReflectException("Method detected:" + method_name + " contains parameters,but the actual specified parameters are null.", expr);
                }
                if (args.length < arr_pan.length) {
                    throw new ReflectException("Method detected:" + method_name + " contain " + arr_pan.length + " parameters,but the actual specified parameter length is not enough:" + args.length + ".", expr);
                }
                if (arg_types == null) {
                    throw new ReflectException("Method detected:" + method_name + " contains parameters,but the actual specified parameter type is null.", expr);
                }
                if (arg_types.length < arr_pan.length) {
                    throw new ReflectException("Method detected:" + method_name + " contain " + arr_pan.length + " parameters,but the actual specified parameter type length is not enough:" + args.length + ".", expr);
                }
                for (int i = 0, j = arr_pan.length; i < j; i++) {
                    String temp = null;
                    int indexCom = arr_pan[i].indexOf('%');

                    // par only builds a sample signature for the error messages; three parameters
                    // give (%1,%2,%3).
                    String par = "";
                    for (int k = 0; k < arr_pan.length; k++) {
                        if (k == 0) {
                            par += "%" + (k + 1);
                        } else {
                            par += ",%" + (k + 1);
                        }
                    }
                    par = "(" + par + ")";

                    if (indexCom == -1) {
                        throw new ReflectException("The parameter must be defined in%,written by reference:" + method_name + par + ".", expr);
                    } else {
                        temp = arr_pan[i].substring(indexCom + 1, arr_pan[i].length());
                        int temp_ = -1;
                        try {
                            temp_ = Integer.parseInt(temp);
                        } catch (NumberFormatException e) {
                            throw new ReflectException("Parameter parsing error," + temp + " unable to convert to number,refer to writing method:" + method_name + par + ".", expr);
                        }
                        // Placeholder numbers must be below the lengths of args and arg_types; a
                        // larger one throws ArrayIndexOutOfBoundsException here, outside the
                        // ReflectException checks above.
                        argsClass[i] = arg_types[temp_];
                        argsValue[i] = args[temp_];
                    }
                }
            }
            try {
                // A null argsClass stands for an empty parameter list and matches a no-argument
                // method.
                method_ = reflectMethod(myClass, method_name, argsClass);
            } catch (NoSuchMethodException e) {
                throw new ReflectException("Cannot be used in class:" + myClass + " and its parent class,find the method:" + method_name + ".", expr);
            }

            if (!method_.isAccessible()) {
                method_.setAccessible(true);
            }

            Object result = null;
            try {

                // child is null on a static step, where only a static method can be called. On the
                // last segment the result is returned; otherwise it becomes the next target, and a
                // null result with path left sends the rest into the static-class branch of the
                // next call.
                result = method_.invoke(child, argsValue);
                if (indexMethod == -1) {
                    return result;
                }
                child = result;

            } catch (IllegalAccessException e) {
                throw new ReflectException("Class:" + myClass + " parameter type is " + Arrays.toString(argsClass) + " of method:" + method_name + "，call exception", expr, e);
            } catch (InvocationTargetException e) {
                throw new ReflectException("In class:" + myClass + " execution method:" + method_name + " exception occurred.", expr);
            }
        } else {// get属性 set属性

            try {
                // On this branch method holds the field name.
                field_ = reflectField(myClass, method);
            } catch (NoSuchFieldException e) {
                throw new ReflectException("Cannot be used in class:" + myClass + " and its parent class,find the attribute:" + method, expr);
            }

            if (!field_.isAccessible()) {
                field_.setAccessible(true);
            }

            Object result = null;
            try {
                // The current value is read before any assignment, so a setting call returns the
                // field's previous value. value is assigned only at the last segment and only with
                // isSet true; when the last segment is a method, value is ignored.
                result = field_.get(child);
                if (indexMethod == -1) {
                    if (isSet) {
                        field_.set(child, value);
                    }
                    return result;
                }
                child = result;
            } catch (IllegalAccessException e) {
                throw new ReflectException("Class:" + myClass + " of properties:" + method + " reflex anomaly.", expr, e);
            }
        }

        // Reached only when the step still had a '.' left; a final step has already returned or
        // thrown above.
        return reflect(child, field, args, arg_types, value, isSet);
    }

    /**
     * Checked exception thrown by the reflect path evaluation; the two constructors taking expr
     * append the failing expression to the message.
     */
    public static class ReflectException extends Exception {

        private static final long serialVersionUID = -2504804697196582566L;

        public ReflectException() {
            super();
        }

        public ReflectException(String msg) {
            super(msg);
        }

        public ReflectException(Throwable throwable) {
            super(throwable);
        }

        public ReflectException(String msg, Throwable throwable) {
            super(msg, throwable);
        }

        public ReflectException(String msg, String expr) {
            super(msg + "error location:" + expr);
        }

        public ReflectException(String msg, String expr, Throwable throwable) {
            super(msg + "error location:" + expr, throwable);
        }
    }

    private static boolean isMethod(final String method) {
        // For example "a(%0)" and "m()" are calls, while "a(" and "mField" are fields.
        return method.contains("(") && method.endsWith(")");
    }

    private static String getMethodName(final String method) {
        // Text before the first '('; it is called only after isMethod, so a '(' is present.
        return method.substring(0, method.indexOf('('));
    }


}
