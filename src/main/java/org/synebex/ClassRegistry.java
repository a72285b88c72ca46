package org.synebex;

import java.util.Stack;

/**
 * The classes the proxy activity takes its delegate from: the module class loader pushes one each
 * time the proxy's class is asked for, and each new proxy pops one.
 */
public class ClassRegistry {
	private static ClassRegistry registry = null;
	private final Stack<Class> classStack = new Stack<Class>();

	/**
	 * Lazy singleton. Each stack operation is synchronized, but a push and its matching pop are
	 * not paired.
	 */
	public static synchronized ClassRegistry getRegistry() {
		if (registry == null) {
			registry = new ClassRegistry();
		}
		return registry;
	}

	public Stack<Class> getClassStack() {
		return classStack;
	}
}
