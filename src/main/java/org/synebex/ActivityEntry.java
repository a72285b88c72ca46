/*
 * Records one activity request from a plugin bundle: the bundle context it came from, plus either
 * a loaded class or only a class name. Two entries match when their contexts are equal and their
 * class names agree, so a class-based entry and a name-based entry for the same activity count as
 * the same.
 */
package org.synebex;

import org.osgi.framework.BundleContext;

class ActivityEntry {

    private BundleContext context = null;
    private Class activityClass = null;
    private String activityName = null;

    final PluginActivityBundle owner;

    public ActivityEntry(PluginActivityBundle owner, BundleContext context, Class activityClass) {
        this.owner = owner;
        this.context = context;
        this.activityClass = activityClass;
    }

    public ActivityEntry(PluginActivityBundle owner, BundleContext context, String activityName) {
        this.owner = owner;
        this.context = context;
        this.activityName = activityName;
    }

    public boolean matches(BundleContext context, String activityClassName) {
        if (!context.equals(this.context)) {
            return false;
        }
        return getClassName().equals(activityClassName);
    }

    /**
     * Gives the Class when one was supplied and the name string otherwise, so callers must handle
     * either type.
     */
    public Object getTarget() {
        return activityClass != null ? activityClass : activityName;
    }

    public boolean matchesEntry(ActivityEntry ae) {
        return matches(ae.context, ae.getClassName());
    }

    public String getClassName() {
        return activityName != null ? activityName : activityClass.getName();
    }

    public String toString() {
        return context.getBundle().toString() + getTarget();
    }
}
