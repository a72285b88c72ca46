package org.synebex;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

/**
 * Local activity manager that routes each start through the class loader factory before starting
 * the embedded activity.
 */
public class ActivityGroupManager extends LocalActivityManager {
	private ClassLoader classLoader = null;
	private ClassLoaderFactory classLoaderFactory = null;
	private Activity activity = null;
	private Instrumentation instr = null;
	private BundlePackageManager packageManager = null;

	/**
	 * @param activity
	 *            the embedding activity of this activity manager
	 * @param singleThreaded
	 *            a boolean for whether it is single threaded
	 * @param classLoaderFactory
	 *            a ClassLoaderFactory object
	 * @param instr
	 *            a Instrumentation object
	 * @param packageManager
	 *            a BundlePackageManager object
	 */
	public ActivityGroupManager(Activity activity, boolean singleThreaded,
			ClassLoaderFactory classLoaderFactory, Instrumentation instr,
			BundlePackageManager packageManager) {
		super(activity, singleThreaded);
		this.activity = activity;
		this.classLoaderFactory = classLoaderFactory;
		this.instr = instr;
		this.packageManager = packageManager;
		// Class loader of the embedding activity, taken when the manager is created.
		this.classLoader = activity.getClass().getClassLoader();
		DebugLog.debug(this.getClass(), activity.getClass().getName());
	}

	/**
	 * Lets the class loader factory prepare the intent before the activity
	 * is started.
	 */
	@Override
	public Window startActivity(String id, Intent intent) {
		// Must run before the parent starts the activity, so that the factory has prepared the
		// intent and activity beforehand.
		classLoaderFactory.prepareActivity(activity, intent,
				instr, packageManager);
		return super.startActivity(id, intent);

	}
	
}
