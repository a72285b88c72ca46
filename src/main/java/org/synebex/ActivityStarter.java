/*
 * Implements the plugin activity-start service. It queues the real target activity on the owner's
 * shared activityStack, then points the intent at the host's proxy apkplugActivity. When the proxy
 * class is later resolved, PluginLoaderHook.getResource takes the last queued entry, so each start
 * path clears the stack first and leaves at most one target on it. A target is queued as a Class
 * when a class loader finds it, and by name otherwise.
 */
package org.synebex;

import android.app.Activity;
import android.content.Intent;

import org.apkplug.Bundle.StartActivity;
import org.apkplug.app.apkplugActivity;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

class ActivityStarter implements StartActivity {
    final PluginActivityBundle owner;

    ActivityStarter(PluginActivityBundle owner) {
        this.owner = owner;
    }

    @Override
    public void AddActivity(BundleContext bundleContext, Class myClass) {
        // The proxy activity itself is never queued, so it can never be handed out as its own
        // target.
        if (myClass.getCanonicalName().equals(apkplugActivity.class.getCanonicalName())) {
            return;
        }
        owner.activityStack.clear();
        ActivityEntry ae = new ActivityEntry(owner, bundleContext, myClass);
        for (int i = 0; i < owner.activityStack.size(); ++i) {
            if (owner.activityStack.get(i).matchesEntry(ae)) {
                return;
            }
        }
        owner.activityStack.add(ae);
    }

    @Override
    public void AddActivity(BundleContext bundleContext, String myClass) {
        if (myClass.equals(apkplugActivity.class.getCanonicalName())) {
            return;
        }
        owner.activityStack.clear();
        ActivityEntry ae = new ActivityEntry(owner, bundleContext, myClass);
        for (int i = 0; i < owner.activityStack.size(); ++i) {
            if (owner.activityStack.get(i).matchesEntry(ae)) {
                return;
            }
        }
        owner.activityStack.add(ae);
    }

    public void DestroyActivity(BundleContext bundleContext, Class myClass) {
        ActivityEntry ae = new ActivityEntry(owner, bundleContext, myClass);
        owner.removeEntry(ae);
    }

    @Override
    public void StartActivity(BundleContext context, Intent intent) {
        // Only an explicit component names a target; an implicit intent skips queuing and is
        // started as given.
        if (intent.getComponent() != null) {
            String className = intent.getComponent().getClassName();
            // 分析目标Activity属于哪个模块
            Class cls = owner.dispatcher.loadClassByPackage(className);
            BundleImpl bundle = (BundleImpl) context.getBundle();
            // If the package lookup misses, the calling bundle's own class loader is tried; a
            // second miss leaves cls null, and the bare name is queued instead.
            if (cls == null) {
                try {
                    cls = bundle.getRecord().getCurrentRevision().getClassLoader().loadClass(className);
                } catch (ClassNotFoundException e) {
                }
            }

            owner.activityStack.clear();
            ComponentInfo comp = new ComponentInfo(owner);
            if (cls == null) {
                ActivityEntry ae = new ActivityEntry(owner, context, className);
                owner.activityStack.add(ae);
            } else {
                ActivityEntry ae = new ActivityEntry(owner, context, cls);
                owner.activityStack.add(ae);
            }

            // 交给代理Activity启动
            intent.setClassName(owner.oscar.getHostContext(), apkplugActivity.class.getCanonicalName());

        }
        // Runs for explicit and implicit intents alike; for an explicit one the component now
        // names the proxy, not the plugin class.
        owner.oscar.getHostContext().startActivity(intent);
    }

    /**
     * Skips every class lookup because the caller already holds the Class.
     */
    public void StartActivity(BundleContext context, Intent intent, Class myClass) {
        owner.activityStack.clear();
        ActivityEntry ae = new ActivityEntry(owner, context, myClass);
        owner.activityStack.add(ae);
        // 交给代理Activity启动
        intent.setClass(owner.oscar.getHostContext(), apkplugActivity.class);
        owner.oscar.getHostContext().startActivity(intent);
    }

    public void StartActivity(BundleContext context, Bundle bundle, String className) {
        owner.activityStack.clear();
        BundleImpl bundleImpl = (BundleImpl) bundle;
        try {
            // The class comes from the given bundle's loader, but the entry records the caller's
            // context, and later matching compares that context.
            Class cls = bundleImpl.getRecord().getCurrentRevision().getClassLoader().loadClass(className);
            ActivityEntry ae = new ActivityEntry(owner, context, cls);
            owner.activityStack.add(ae);
            Intent intent = new Intent();
            // 交给代理Activity启动
            intent.setClassName(owner.oscar.getHostContext(), apkplugActivity.class.getCanonicalName());
            owner.oscar.getHostContext().startActivity(intent);
        } catch (ClassNotFoundException e) {
            // When the class is missing, the stack stays empty, no activity is started and only a
            // debug line is logged.
            DebugLog.debug(this.getClass(), bundleImpl.getSymbolicName() + "没有找到" + className);
        }

    }

    /**
     * Rewrites the intent for the caller to start instead of starting it; the target is always
     * queued by name, and an intent without a component comes back unchanged with the stack left
     * empty.
     */
    public Intent getIntentActivity(Activity hostActivity, BundleContext context, Intent intent) {
        owner.activityStack.clear();
        if (intent.getComponent() != null) {
            String className = intent.getComponent().getClassName();
            ActivityEntry ae = new ActivityEntry(owner, context, className);
            owner.activityStack.add(ae);
            // 交给代理Activity启动
            intent.setClassName(owner.oscar.getHostContext(), apkplugActivity.class.getCanonicalName());
        }
        return intent;
    }

}
