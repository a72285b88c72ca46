/*
 * Reads and writes fields through reflection, by class name or Class object, opening private
 * fields with setAccessible. Each method catches the reflective exceptions it lists, passes them
 * to a new ExceptionReporter and then returns null or false; setFieldValue returns nothing and
 * also logs the message. Callers therefore see failure only as that fallback result.
 */
package org.synebex;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ReflectUtil {

    /**
     * Only fields declared by the named class itself are found, not inherited ones; object may be
     * null for a static field. A null result means either a caught failure or a field holding
     * null.
     */
    public static Object getFieldValue(String className, Object object,
                                       String fieldName) {

        try {
            Class clazz = Class.forName(className);
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (SecurityException e) {
            new ExceptionReporter(e);
        } catch (NoSuchFieldException e) {
            new ExceptionReporter(e);
        } catch (IllegalArgumentException e) {
            new ExceptionReporter(e);
        } catch (IllegalAccessException e) {
            new ExceptionReporter(e);
        } catch (ClassNotFoundException e) {
            new ExceptionReporter(e);
        }

        return null;
    }

    /**
     * Same lookup as getFieldValue; a failed write leaves target unchanged and is also logged
     * through DebugLog.
     */
    public static void setFieldValue(String className, String fieldName,
                                     Object target, Object value) {
        try {
            Class clazz = Class.forName(className);
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(target, value);
        } catch (SecurityException e) {
            new ExceptionReporter(e);
            DebugLog.debug(ReflectUtil.class, e.getMessage());
        } catch (NoSuchFieldException e) {
            new ExceptionReporter(e);
            DebugLog.debug(ReflectUtil.class, e.getMessage());
        } catch (IllegalArgumentException e) {
            new ExceptionReporter(e);
            DebugLog.debug(ReflectUtil.class, e.getMessage());
        } catch (IllegalAccessException e) {
            new ExceptionReporter(e);
            DebugLog.debug(ReflectUtil.class, e.getMessage());
        } catch (ClassNotFoundException e) {
            new ExceptionReporter(e);
            DebugLog.debug(ReflectUtil.class, e.getMessage());
        }
    }

    /**
     * Chooses one declared field of clazz: the only one if there is exactly one, whatever
     * fieldName says; otherwise the one named fieldName, falling back to the first declared field
     * when fieldName is null or absent. The value is written only if that field's canonical type
     * name equals typeName, such as java.lang.String or int[]; true only then.
     */
    public static boolean setMatchingField(Class clazz, Object target,
                                           Object objValue, String typeName, String fieldName) {
        try {
            List<Field> fields = new ArrayList<Field>();
            // getDeclaredFields lists fields in no guaranteed order, so which field counts as
            // first depends on the runtime.
            Field[] declaredFields = clazz.getDeclaredFields();
            for (int i = 0; i < declaredFields.length; i++) {
                fields.add(declaredFields[i]);
            }
            if (fields.size() == 0) {
                return false;
            }
            Field field = null;

            if (fields.size() == 1) {
                field = fields.get(0);
            } else {
                if (fieldName != null) {
                    for (int i = 0; i < fields.size(); i++) {
                        field = fields.get(i);
                        if (field.getName().equals(fieldName)) {
                            // field is cleared on each miss, so it stays non-null only when a name
                            // matched.
                            break;
                        } else {
                            field = null;
                        }
                    }
                } else {
                    field = fields.get(0);
                }

                if (field == null) {
                    field = fields.get(0);
                }
            }
            // Since the fallback can pick a field other than the one named, the type comparison
            // decides whether anything is written.
            String name = field.getType().getCanonicalName();
            if (name.equals(typeName)) {
                field.setAccessible(true);
                field.set(target, objValue);
                return true;
            }

        } catch (SecurityException e) {
            new ExceptionReporter(e);
        } catch (IllegalArgumentException e) {
            new ExceptionReporter(e);
        } catch (IllegalAccessException e) {
            new ExceptionReporter(e);
        }
        return false;
    }

    /**
     * Same field choice and type check as setMatchingField, with the class loaded by name first;
     * an unknown class name yields false.
     */
    public static boolean setMatchingFieldByName(String className,
                                                 Object target, Object objValue, String typeName, String fieldName) {
        try {
            List<Field> fields = new ArrayList<Field>();
            Class clazz = Class.forName(className);
            Field[] declaredFields = clazz.getDeclaredFields();
            for (int i = 0; i < declaredFields.length; i++) {
                fields.add(declaredFields[i]);
            }
            if (fields.size() == 0) {
                return false;
            }
            Field field = null;

            if (fields.size() == 1) {
                field = fields.get(0);
            } else {
                if (fieldName != null) {
                    for (int i = 0; i < fields.size(); i++) {
                        field = fields.get(i);
                        if (field.getName().equals(fieldName)) {
                            break;
                        } else {
                            field = null;
                        }
                    }
                } else {
                    field = fields.get(0);
                }

                if (field == null) {
                    field = fields.get(0);
                }
            }
            String name = field.getType().getCanonicalName();
            if (name.equals(typeName)) {
                field.setAccessible(true);
                field.set(target, objValue);
                return true;
            }

        } catch (SecurityException e) {
            new ExceptionReporter(e);
        } catch (IllegalArgumentException e) {
            new ExceptionReporter(e);
        } catch (IllegalAccessException e) {
            new ExceptionReporter(e);
        } catch (ClassNotFoundException e) {
            new ExceptionReporter(e);
        }
        return false;
    }

    /**
     * Reads a static declared field by passing null as the instance; null comes back on any caught
     * failure.
     */
    public static Object getStaticFieldValue(String className, String fieldName) {
        Object value = null;
        try {
            Class clazz = Class.forName(className);
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            value = field.get(null);
        } catch (SecurityException e) {
            new ExceptionReporter(e);
        } catch (NoSuchFieldException e) {
            new ExceptionReporter(e);
        } catch (IllegalArgumentException e) {
            new ExceptionReporter(e);
        } catch (IllegalAccessException e) {
            new ExceptionReporter(e);
        } catch (ClassNotFoundException e) {

            new ExceptionReporter(e);
        }
        return value;
    }
}
