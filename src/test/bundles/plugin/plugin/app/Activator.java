/*
 * Plug-in bundle activator that records activity lifecycle callbacks and theme-change notices as
 * text lines in one list. On start it first publishes that list as a java.util.List service. It
 * then hands itself to the framework's lifecycle-callback registrar and theme-listener registrar,
 * so a test can read what it heard through the service registry. Each lifecycle callback goes
 * through add, which writes the event word and the activity's simple class name. Of the two theme
 * hooks, only beforeChenge writes anything.
 */
package plugin.app;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.apkplug.Bundle.Activity.BundleActivityLifecycleCallbacks;
import org.apkplug.Bundle.Activity.RegActivityLifecycleCallbacks;
import org.apkplug.Bundle.Theme.OnThemeChengeListener;
import org.apkplug.Bundle.Theme.RegThemeChengeListener;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers itself for activity lifecycle callbacks and theme changes, and what it hears as a
 * java.util.List service.
 */
public class Activator implements BundleActivator, BundleActivityLifecycleCallbacks, OnThemeChengeListener {
    /**
     * The callbacks append here, and this same object is the registered List service, so a reader
     * of the service sees entries as they arrive.
     */
    private final List<String> events = new ArrayList<String>();

    public void start(BundleContext context) {
        // Registered before the callbacks are hooked up, so the list can be found as soon as
        // events start arriving; null properties give a plain registration.
        context.registerService(List.class.getName(), events, null);
        ((RegActivityLifecycleCallbacks) context.getService(context.getServiceReference(
                RegActivityLifecycleCallbacks.class.getName()))).registerActivityLifecycleCallbacks(this);
        ((RegThemeChengeListener) context.getService(context.getServiceReference(
                RegThemeChengeListener.class.getName()))).registerOnThemeListener(this);
    }

    public void stop(BundleContext context) {
    }

    private void add(String event, Activity activity) {
        // For example, onActivityCreated for MainActivity adds "created MainActivity".
        events.add(event + " " + activity.getClass().getSimpleName());
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        add("created", activity);
    }

    public void onActivityStarted(Activity activity) {
        add("started", activity);
    }

    public void onActivityResumed(Activity activity) {
        add("resumed", activity);
    }

    public void onActivityPaused(Activity activity) {
        add("paused", activity);
    }

    public void onActivityStopped(Activity activity) {
        add("stopped", activity);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        add("saved", activity);
    }

    public void onActivityDestroyed(Activity activity) {
        add("destroyed", activity);
    }

    public void beforeChenge(org.osgi.framework.Bundle bundle, int type, org.osgi.framework.Bundle newbundle, int newType) {
        // Records the id of the bundle supplying the new theme, as "theme " followed by that id.
        events.add("theme " + newbundle.getBundleId());
    }

    public void afterChenged(org.osgi.framework.Bundle bundle, int type) {
    }
}
