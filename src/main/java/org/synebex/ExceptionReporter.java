package org.synebex;

public class ExceptionReporter {
	/**
	 * Reports only when AppState.debugMode is set; otherwise the exception is dropped.
	 */
	public ExceptionReporter(Exception ex) {
		if (AppState.debugMode) {
			DebugLog.error(getClass(), ex);
			ex.printStackTrace();
		}
	}
}
