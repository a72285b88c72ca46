package org.apkplug.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.osgi.framework.BundleContext;
import org.synebex.Framework;

/**
 * The proxy service a host declares in its manifest: it hands every callback to the ProxyService
 * of the running framework, which runs the bundle's Service that the Intent names.
 */
public class apkplugService extends Service {
	/**
	 * Set in onCreate, which Android always calls before the other callbacks.
	 */
	private ProxyService proxy = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The running framework must already have registered ProxyService.
		BundleContext context = Framework.getInstance().getSystemBundleContext();
		proxy = (ProxyService) context.getService(context.getServiceReference(ProxyService.class.getName()));
		proxy.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		proxy.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return proxy.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return proxy.onBind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		proxy.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return proxy.onUnbind(intent);
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		proxy.onTaskRemoved(intent);
	}

	@Override
	public void onDestroy() {
		// The bundle's service ends before this service's super.onDestroy, while the host service
		// is still live.
		proxy.onDestroy();
		super.onDestroy();
	}
}
