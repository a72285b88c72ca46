package hello;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** Registers a greeting as a String service with the property lang=en. */
public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("lang", "en");
        // The text includes the bundle's symbolic name, so each bundle built with this activator
        // gives its own greeting. The lang property can be matched by a filter.
        context.registerService(String.class.getName(), "hello from " + context.getBundle().getSymbolicName(), props);
    }

    public void stop(BundleContext context) {
    }
}
