/*
 * Tests ReflectUtils and ReflectWrapper on local fixture classes and JDK classes. Covered are
 * reading and writing private fields on the class itself or up its superclasses, calling methods
 * and constructors with and without explicit parameter types, reading R fields and system
 * properties (overridden through Robolectric's shadow), and the dotted path language of reflect(),
 * including the exception messages for bad paths.
 */
package com.vivo.widget.gallery.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.vivo.widget.gallery.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ReflectUtilsTest {

    /**
     * The private field lives only in the superclass, so it is reached only by lookups that climb
     * the hierarchy.
     */
    static class Parent {
        private String secret = "parent";
    }

    /**
     * The int and Integer overloads tell apart how argument types are matched, and next lets paths
     * walk from one object to another.
     */
    static class Child extends Parent {
        private int count = 1;
        private Child next;

        private String times(int n) {
            return "int" + n;
        }

        private String boxed(Integer n) {
            return "Integer" + n;
        }
    }

    @Test
    public void privateFieldsAreReadAndWrittenOnTheClassAndUpItsParents() {
        Child child = new Child();
        // getFieldValue searches only the object's own class, so the parent's field gives null;
        // getFieldValueAll climbs to Parent and finds it.
        assertEquals(1, ReflectUtils.getFieldValue(child, "count"));
        assertNull(ReflectUtils.getFieldValue(child, "secret"));
        assertEquals("parent", ReflectUtils.getFieldValueAll(child, "secret"));
        ReflectUtils.setFieldValue(child, "count", 5);
        ReflectUtils.setFieldValueAll(child, "secret", "changed");
        assertEquals(5, child.count);
        assertEquals("changed", ((Parent) child).secret);
    }

    @Test
    public void methodsMatchExactTypesWithIntegerAsInt() throws Exception {
        Child child = new Child();
        // The boxed 3 matches times(int) but not boxed(Integer); only invokeMethod2 with
        // Integer.class given finds boxed.
        assertEquals("int3", ReflectUtils.invokeMethod(child, "times", 3));
        assertNull(ReflectUtils.invokeMethod(child, "boxed", 3));
        assertEquals("Integer3", ReflectUtils.invokeMethod2(child, "boxed", new Class[]{Integer.class}, 3));
        assertEquals("ff", ReflectUtils.invokeStaticMethod("java.lang.Integer", "toHexString", 255));
        // A Long argument likewise reaches toHexString(long).
        assertEquals("7fffffffffffffff", ReflectUtils.invokeStaticMethod("java.lang.Long", "toHexString", Long.MAX_VALUE));
        assertEquals("ab", ReflectUtils.newInstance("java.lang.StringBuilder", new Object[]{"ab"}).toString());
        // Unlike invokeMethod, newInstance does not match an Integer argument to an int parameter:
        // without int.class it throws NoSuchMethodException.
        assertEquals("", ReflectUtils.newInstance("java.lang.StringBuilder", new Object[]{16}, new Class[]{int.class}).toString());
        assertThrows(NoSuchMethodException.class, () -> ReflectUtils.newInstance("java.lang.StringBuilder", new Object[]{16}));
    }

    @Test
    public void resourceIdsAndSystemPropertiesAreRead() {
        assertEquals(R.string.app_name, ReflectWrapper.getResourceFieldValue("com.vivo.widget.gallery", "string", "app_name"));
        // A resource name that does not exist gives -1.
        assertEquals(-1, ReflectWrapper.getResourceFieldValue("com.vivo.widget.gallery", "string", "missing"));
        // The shadow's override makes the property visible to the reflective SystemProperties.get;
        // unset keys give the default passed in.
        ShadowSystemProperties.override("ro.vivo.product.model", "PD2250F");
        assertEquals("PD2250F", ReflectWrapper.getStaticValue("android.os.SystemProperties", "get", "ro.vivo.product.model", "unknown"));
        assertEquals("unknown", ReflectWrapper.getStaticValue("android.os.SystemProperties", "get", "ro.no.such.key", "unknown"));
        assertEquals("PD2250F", ReflectUtils.getSysPropByReflect("ro.vivo.product.model", "none"));
        assertEquals("none", ReflectUtils.getSysPropByReflect("ro.no.such.key", "none"));
    }

    @Test
    public void reflectPathsReadWriteAndCallStatics() throws Exception {
        Child child = new Child();
        child.next = new Child();
        // A dotted path reads field by field from the target. With a value, the last field is set
        // and its old value returned: 1 then 9, and 1 then 7.
        assertEquals(1, ReflectUtils.reflect(child, "next.count"));
        assertEquals(1, ReflectUtils.reflect(child, "next.count", (Object) 9));
        assertEquals(9, child.next.count);
        assertEquals(1, ReflectUtils.reflect(child, "count", (Object) 7));
        assertEquals(7, child.count);
        // A leading dot is accepted, and secret is found on Parent through next.
        assertEquals("parent", ReflectUtils.reflect(child, ".next.secret"));
        // %0 names the first element of the argument array; "Class#method" calls a static method
        // with a null target.
        assertEquals("int4", ReflectUtils.reflect(child, "next.times(%0)", new Object[]{4}, new Class[]{int.class}));
        assertEquals("ff", ReflectUtils.reflect(null, "java.lang.Integer#toHexString(%0)", new Object[]{255}, new Class[]{int.class}));
        assertEquals(System.lineSeparator(), ReflectUtils.reflect(null, "java.lang.System#lineSeparator()"));

        // Each pair is a path and a fragment its exception message must contain; the third path
        // names %0 but passes no arguments.
        String[][] failing = {{"no.such.Clazz#run()", "not find class:no.such.Clazz"},
                {"next.missing", "find the attribute:missing"},
                {"java.lang.Integer#toHexString(%0)", "the actual specified parameters are null"},
                {"noSeparator", "you must use the # symbol"}};
        for (String[] path : failing) {
            // Only the paths starting at next need the child as target; the others use the
            // class#method form with a null target.
            Object target = path[0].startsWith("next") ? child : null;
            ReflectUtils.ReflectException e = assertThrows(ReflectUtils.ReflectException.class,
                    () -> ReflectUtils.reflect(target, path[0]));
            assertTrue(e.getMessage(), e.getMessage().contains(path[1]));
        }
        // A parameter in the brackets that does not start with % is refused even though arguments
        // are given.
        ReflectUtils.ReflectException e = assertThrows(ReflectUtils.ReflectException.class, () -> ReflectUtils.reflect(
                null, "java.lang.Integer#toHexString(x)", new Object[]{255}, new Class[]{int.class}));
        assertTrue(e.getMessage(), e.getMessage().contains("The parameter must be defined in%"));
    }
}
