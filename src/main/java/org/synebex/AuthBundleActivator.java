/*
 * Activator that, on start, publishes an AuthCheckerImpl2 as the AuthChecker2 service and, on
 * stop, withdraws it. The checker reaches the framework through this activator's oscar field. The
 * header-name constants are not read in this file.
 */
package org.synebex;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class AuthBundleActivator  implements BundleActivator{
	public static String MAIN_BUNDLE_ACTIVITY_HEADER = "Main-Bundle-Activity";

	public static String MAIN_ACTIVITY_HEADER = "Main-Activity";

	public static String BUNDLE_ACTIVITY_HEADER = "Bundle-Activity";

	public static String BUNDLE_HIDE_ACTIVITY_HEADER = "Bundle-HideActivity";

	public static String MAIN_BUNDLE_HIDE_HEADER = "Main-Bundle-Hide";
	private ServiceRegistration authRegistration = null;
	Framework oscar = null;

	public AuthBundleActivator(Framework _oscar) {
		this.oscar = _oscar;
	}
	@Override
	public void start(BundleContext chang) {
		authRegistration = chang.registerService(AuthChecker2.class
				.getName(), new AuthCheckerImpl2(this), null);
	}

	@Override
	public void stop(BundleContext changer) {
		// stop must follow a successful start, because authRegistration stays null until start has
		// run.
		authRegistration.unregister();
	}
}
