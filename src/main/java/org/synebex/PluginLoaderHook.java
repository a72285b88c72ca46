/*
 * Redirects lookups of the proxy activity class. supportsResource claims only the apkplugActivity
 * name. getResource answers with the most recently queued target from the owner's activityStack,
 * or with the lifecycle tracker's last activity class when the stack is empty. findClass passes
 * Activity subclasses through and returns null for every other class.
 */
package org.synebex;

import android.app.Activity;

import org.apkplug.app.apkplugActivity;

class PluginLoaderHook implements LoaderHook {

    final PluginActivityBundle owner;

    PluginLoaderHook(PluginActivityBundle owner) {
        this.owner = owner;
    }

    @Override
    public Class findClass(BundleRevision revision, Class foundClass) {
        if (Activity.class.isAssignableFrom(foundClass)) {
            // 只处理Activity子类
            ClassLoader classLoader = foundClass.getClassLoader();
            if (classLoader instanceof BundleInfo) {
                DebugLog.debug(this.getClass(), "loadClassFinish:" + foundClass.getName() + ":ModuleClassLoader");
            }
            else if (classLoader instanceof BundleClassLoader) {
                DebugLog.debug(this.getClass(), "loadClassFinish:" + foundClass.getName() + ":MyPluginClassLoader");
            }

        } else {
            foundClass = null;
        }
        return foundClass;
    }

    @Override
    public boolean supportsResource(BundleRevision revision, String resourceName) {
        return resourceName.equals(apkplugActivity.class.getCanonicalName());
    }

    @Override
    public Object getResource(BundleRevision revision, String resourceName) {
        if (owner.activityStack.size() == 0) {
            return owner.lifecycleTracker.popLastActivityClass();
        }

        // The entry is removed as it is read, so each queued target is handed out once; the target
        // may be a Class or a String.
        ActivityEntry ae = owner.activityStack.get(owner.activityStack.size() - 1);
        owner.activityStack.remove(owner.activityStack.size() - 1);
        return ae.getTarget();
    }
}
