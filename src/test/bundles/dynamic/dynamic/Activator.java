package dynamic;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/** Registers the lib.a.Greeting class that its dynamic import finds, under the name "greeting". */
public class Activator implements BundleActivator {
    public void start(BundleContext context) {
        // The class literal loads Greeting through the dynamic import when start runs. The service
        // object is the Class itself.
        context.registerService("greeting", lib.a.Greeting.class, null);
    }

    public void stop(BundleContext context) {
    }
}
