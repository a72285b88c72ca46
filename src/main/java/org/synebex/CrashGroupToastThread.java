package org.synebex;

import android.os.Looper;
import android.widget.Toast;

class CrashGroupToastThread extends Thread {
	final CrashThreadGroup owner;

	private final String message;

	CrashGroupToastThread(CrashThreadGroup owner, String errname) {
		super();
		this.owner = owner;
		message = errname;
	}

	public void run() {
		// Toast needs a Looper on the calling thread; loop blocks until the long toast (3.5
		// seconds) is gone, then the looper quits and the thread ends.
		Looper.prepare();
		Toast.makeText(this.owner.mContext, "程序出错啦:" + message, Toast.LENGTH_LONG)
				.show();
		CrashToastThread.quitAfterLongToast();
		Looper.loop();
	}
}
