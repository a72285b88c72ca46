package org.synebex;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

class CrashToastThread extends Thread {
	final CrashHandler owner;

	private final String message;

	CrashToastThread(CrashHandler owner, String errname) {
		super();
		this.owner = owner;
		message = errname;
	}

	public void run() {
		// A plain thread has no Looper; one is prepared so Toast can post, and loop keeps it alive
		// to show it.
		Looper.prepare();
		Toast.makeText(this.owner.mContext, "程序出错啦:" + message, Toast.LENGTH_LONG)
				.show();
		quitAfterLongToast();
		Looper.loop();
	}

	/**
	 * Quits the calling thread's looper once a long toast (3.5 seconds) is gone, so the thread
	 * ends.
	 */
	static void quitAfterLongToast() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Looper.myLooper().quit();
			}
		}, 4000);
	}
}
