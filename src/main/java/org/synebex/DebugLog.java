package org.synebex;

import android.util.Log;

public class DebugLog {

	/**
	 * Logs with an empty tag and only when AppState.debugMode is set. message must not be null.
	 */
	public static void debug(Class cls, Object message) {
		if (AppState.debugMode)
		Log.d("", message.toString());
	}

	/**
	 * Discards the message on purpose.
	 */
	public static void ignore(Object message){
		
	}
	
	/**
	 * Errors are logged regardless of debug state; cls is not used.
	 */
	public static void error(Class cls, Object message) {
		Log.e("", message.toString());		
	}
}
