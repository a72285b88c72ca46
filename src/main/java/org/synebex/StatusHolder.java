package org.synebex;

import org.osgi.framework.BundleContext;

/**
 * The licence status that the AuthChecker sets: unchecked until the check runs, then ACTIVATED or
 * EXPIRED.
 */
class StatusHolder {
	/**
	 * Compare statuses with these constants; 0 means the check has not run.
	 */
	static final int UNCHECKED = 0;
	static final int ACTIVATED = 1;
	static final int EXPIRED = 2;
	private static StatusHolder instance = null;
	private int status = UNCHECKED;

	/**
	 * Created on first use under the class lock; later calls return the same holder.
	 */
	static synchronized StatusHolder getInstance() {
		if (instance == null) {
			instance = new StatusHolder();
		}
		return instance;
	}

	int getStatus() {
		return status;
	}

	/**
	 * Set by the licence checker, whose bundle context is given.
	 */
	void setStatus(BundleContext context, int status) {
		this.status = status;
	}
}
