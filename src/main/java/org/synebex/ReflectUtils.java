/*
 * Lookup helpers over Java reflection that find a field name by type or a method by name,
 * returning null instead of throwing when nothing matches.
 */
package org.synebex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectUtils {
	
	
    /**
     * Searches only fields declared on the object's runtime class, not inherited ones, and
     * requires an exact type match, so subtype fields are skipped. Returns the first match in
     * getDeclaredFields order, or null.
     */
    public static String getFieldNameByType(Object object, Class fieldType) {
        Class cls = object.getClass();
        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            int modifiers = field.getModifiers();
            Modifier.toString(modifiers);
            if (field.getType().equals(fieldType)) {
                return field.getName();
            }
        }
        return null;
    }
    /**
     * Matches by name only among public methods, inherited ones included, so when methods are
     * overloaded, the first in getMethods order is returned whatever its parameters.
     */
    public static Method getMethodByName(Class<?> cls, String methodName) {
        Method method = null;
        Method[] methods = cls.getMethods();  
        for (int i = 0; i < methods.length; i++) {
        	if (methods[i].getName().equals(methodName)) {
        		return methods[i];
			}
		}
        return method;
    }

    /**
     * Requires an exact public signature; a missing method or a security denial prints the trace
     * and yields null.
     */
    public static Method getPublicMethod(Class<?> cls, String methodName, Class<?>... parameterTypes ) {
        Method method = null;
        try {
            method = cls.getMethod(methodName, parameterTypes);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return method;
    }
    
    // 沿继承链向上查找声明的方法，直到Object为止
    public static Method findDeclaredMethod(Object targetObject, String methodName, Class<?>... parameterTypes) {
        Class cls = targetObject.getClass();

        // The loop stops before Object, so methods declared only on Object are never returned.
        // Each lookup failure is swallowed and the search moves to the superclass; a private
        // method found this way still needs setAccessible before invoking.
        while(cls != Object.class) {
            try {
                return cls.getDeclaredMethod(methodName, parameterTypes);
            } catch (Exception e) {

            }
            cls = cls.getSuperclass();
        }
        return null;
    }

}
