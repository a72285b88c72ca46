package org.synebex;

import java.lang.reflect.Field;

/**
 * Reads a named field of an object, declared by its class or by any of its superclasses.
 */
class FieldGetter<T> {
	private final Object target;
	private final String fieldName;

	FieldGetter(Object target, String fieldName) {
		this.target = target;
		this.fieldName = fieldName;
	}

	@SuppressWarnings("unchecked")
	T get() throws NoSuchFieldException, IllegalAccessException {
		// Starts at the runtime class, so a field nearer it hides one of the same name higher up.
		// setAccessible lets private fields be read.
		for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
			try {
				Field field = cls.getDeclaredField(fieldName);
				field.setAccessible(true);
				return (T) field.get(target);
			} catch (NoSuchFieldException e) {
				// Look in the superclass.
			}
		}
		throw new NoSuchFieldException(fieldName);
	}
}
