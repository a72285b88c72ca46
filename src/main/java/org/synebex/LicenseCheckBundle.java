/*
 * Bundle activator that registers an AuthCheckerImpl as the AuthChecker service and gives that
 * checker a verify method, which marks the shared StatusHolder EXPIRED for the checker's context.
 */
package org.synebex;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class LicenseCheckBundle implements BundleActivator {
    private ServiceRegistration registration = null;
    FrameworkHost oscar = null;

    public LicenseCheckBundle(FrameworkHost oscar) {
        this.oscar = oscar;
    }

    /**
     * The checker calls this on every failed check; it never records success.
     */
    final void verify(BundleContext context) {
        StatusHolder.getInstance().setStatus(context, StatusHolder.EXPIRED);
    }

    @Override
    public void start(BundleContext context) {
        registration = context.registerService(AuthChecker.class.getName(), new AuthCheckerImpl(this, context), null);
    }

    @Override
    public void stop(BundleContext context) {
        registration.unregister();
    }
}
