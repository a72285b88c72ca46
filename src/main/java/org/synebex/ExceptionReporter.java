package org.synebex;

public class ExceptionReporter {
	/**
	 * Reports only when AppState.Debug is set; otherwise the exception is dropped.
	 */
	public ExceptionReporter(Exception ex) {
		if (AppState.Debug) {
			DebugLog.error(getClass(), ex);
			ex.printStackTrace();
		}
	}
}
