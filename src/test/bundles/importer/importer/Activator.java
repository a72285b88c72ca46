package importer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** Registers the lib.a.Greeting class it sees, under the name "greeting". */
public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        // The service object is the Class itself, loaded through the bundle's imports when start
        // runs.
        context.registerService("greeting", lib.a.Greeting.class, null);
    }

    public void stop(BundleContext context) {
    }
}
