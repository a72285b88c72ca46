/*
 * Holds only plain values, so a record can be serialized after its activity has gone.
 */
package org.synebex;

import android.app.Activity;

import java.io.Serializable;

/**
 * A plug-in activity that saved its state: the process, the bundle and the activity class.
 */
class ActivityRecord implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int pid;
	private final String symbolicName;
	private final String className;
	private boolean destroyed = false;

	ActivityRecord(int pid, String symbolicName, Activity activity) {
		this.pid = pid;
		this.symbolicName = symbolicName;
		// Only the class name is kept, never the Activity itself.
		this.className = activity.getClass().getName();
	}

	int getPid() {
		return pid;
	}

	String getSymbolicName() {
		return symbolicName;
	}

	String getClassName() {
		return className;
	}

	boolean isDestroyed() {
		return destroyed;
	}

	void setDestroyed(boolean destroyed) {
		this.destroyed = destroyed;
	}

	/**
	 * For example 1234:plugin.app:plugin.app.MainActivity.
	 */
	public String toString() {
		return pid + ":" + symbolicName + ":" + className;
	}
}
