/*
 * Registers a ShutdownScheduler service whose repeating checks call exitIfExpired. When the shared
 * StatusHolder reads EXPIRED, that shows the unauthorized message, shuts the framework down and
 * prints the message to standard error.
 */
package org.synebex;

import android.widget.Toast;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ShutdownBundle implements BundleActivator {
    private ServiceRegistration registration = null;
    FrameworkHost framework = null;
    private BundleContext context = null;

    public ShutdownBundle(FrameworkHost framework) {
        this.framework = framework;
    }

    public void exitIfExpired() {
        // EXPIRED is what LicenseCheckBundle.verify records after a failed license check, so
        // nothing happens until a check has failed.
        if (StatusHolder.getInstance().getStatus() == StatusHolder.getInstance().EXPIRED) {
            Toast.makeText(framework.getHostContext(), new UnauthorizedMessage().getMessage(), Toast.LENGTH_LONG).show();
            framework.shutdown();
            System.err.println(new UnauthorizedMessage().getMessage());
        }
    }

    @Override
    public void start(BundleContext context) {
        registration = context.registerService(ShutdownScheduler.class.getName(), new ShutdownSchedulerImpl(this), null);
        this.context = context;
    }

    @Override
    public void stop(BundleContext context) {
        registration.unregister();
    }
}
