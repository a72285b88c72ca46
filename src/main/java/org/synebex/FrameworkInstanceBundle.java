/*
 * Exposes the framework host as a FrameworkInstance service. start registers this object and stop
 * unregisters that registration. The status, metrics and shutdown calls pass straight through to
 * FrameworkHost.
 */
package org.synebex;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.List;

import org.apkplug.app.FrameworkInstance;
import org.apkplug.app.PropertyInstance;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class FrameworkInstanceBundle implements FrameworkInstance, BundleActivator {
    private ServiceRegistration registration = null;
    private FrameworkHost oscar = null;
    public FrameworkInstanceBundle(FrameworkHost oscar){this.oscar = oscar;}

    @Override
    public int getFrameworkStatus() {
        return oscar.getFrameworkStatus();
    }

    @Override
    public Bundle getSystemBundle() {
        // Bundle id 0 is the OSGi system bundle, so both system-bundle getters read it from the
        // host by that id.
        return  oscar.getBundle(0L);
    }

    @Override
    public BundleContext getSystemBundleContext() {
        return ((BundleImpl)oscar.getBundle(0L)).getRecord().getBundleContext();
    }

    @Override
    public void setMetrics(DisplayMetrics metrics) {
        oscar.setMetrics(metrics);
    }

    @Override
    public void shutdown() {
        oscar.shutdown();
    }

    public void start(List providers, Context ctx, PropertyInstance propertyinstance, DisplayMetrics metrics) {

    }

    @Override
    public void start(BundleContext context) {
        registration = context.registerService(FrameworkInstance.class.getName(), this, null);
    }

    @Override
    public void stop(BundleContext context) {
        // stop needs start to have run first, because registration stays null until then.
        registration.unregister();
    }
}
