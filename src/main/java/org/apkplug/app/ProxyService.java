package org.apkplug.app;

import android.content.Intent;
import android.os.IBinder;

/**
 * The Service callbacks that apkplugService hands on to the framework.
 */
public interface ProxyService {
	/**
	 * Each call comes from apkplugService's callback of the same name; onCreate arrives after its
	 * super.onCreate.
	 */
	void onCreate();

	void onStart(Intent intent, int startId);

	int onStartCommand(Intent intent, int flags, int startId);

	IBinder onBind(Intent intent);

	void onRebind(Intent intent);

	boolean onUnbind(Intent intent);

	void onTaskRemoved(Intent intent);

	void onDestroy();
}
