/*
 * Gives a plugin component an Android Context that serves its bundle's resources, assets, class
 * loader, application info and theme, while the host app's context stays underneath. The bundle is
 * found once, from the component's class loader. Service intents addressed to the package this
 * context reports are rewritten to point into the host: either to one proxy service that carries
 * the real class name and bundle id as extras, or to the same class name in the host package.
 * ApkSettings flags choose the reported package, the proxy, and whether the package manager is
 * wrapped.
 */
package org.synebex;

import android.app.Activity;
import android.app.PackageManagerWrapper;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.apkplug.app.apkplugService;

class PluginContext extends ContextWrapper {
    final PluginHost host;
    private InstalledBundle bundle = null;
    private Object target = null;
    private Context baseContext = null;
    private Resources.Theme theme = null;
    private int themeResId = 0;
    private String defaultPackageName = AuthBundleActivator.MAIN_BUNDLE_ACTIVITY_HEADER;
    private PackageManagerWrapper packageManager = null;

    /**
     * target must be an Activity, because its application context is kept as the fallback for
     * getApplicationContext.
     */
    public PluginContext(PluginHost host, Object target, Context base) {
        super(base);
        this.host = host;
        this.baseContext = ((Activity) target).getApplicationContext();
        this.target = target;
        ClassLoader loader = target.getClass().getClassLoader();
        // If the class loader is a BundleInfo, or a BundleClassLoader, the owning bundle is found
        // through its module id. Any other loader means bundle 0.
        if (loader instanceof BundleInfo) {
            BundleInfo bundleInfo = (BundleInfo) loader;
            this.bundle = (InstalledBundle) host.oscar.getBundle(BundleRecord.parseBundleId(bundleInfo.getModule().getId()));
        } else if (loader instanceof BundleClassLoader) {
            BundleInfo bundleInfo = ((BundleClassLoader) loader).getBundleInfo();
            this.bundle = (InstalledBundle) host.oscar.getBundle(BundleRecord.parseBundleId(bundleInfo.getModule().getId()));
        } else {
            this.bundle = (InstalledBundle) host.oscar.getBundle(0L);
        }
        // Settings are loaded before the wrap flag is read, and the wrapped package manager is
        // built once, here.
        ApkSettings.init();
        if (ApkSettings.wrapPackageManager) {
            this.packageManager = new PackageManagerWrapper(base, host.oscar
                    .getHostContext().getPackageName(), bundle.getPluginEnvironment(), bundle.getRecord());
        }
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // Only intents that name a component in this context's reported package are rerouted; the
        // others pass through unchanged. The intent is changed in place.
        if (service.getComponent() != null && service.getComponent().getPackageName().equals(this.getPackageName())) {
            if (ApkSettings.useApkPlugService) {
                // The component now names the proxy, so the real class and the bundle id travel as
                // extras; the bundle id is sent as decimal text.
                service.putExtra("apkplugservicename", service.getComponent().getClassName());
                service.setComponent(new ComponentName(this.host.oscar.getHostContext(), apkplugService.class.getCanonicalName()));
                if (bundle != null) {
                    service.putExtra("apkplugservicebundleid", bundle.getBundleId()+"");
                }
            } else {
                // Without the proxy, the class name is kept and only the package becomes the
                // host's.
                service.setComponent(new ComponentName(this.host.oscar.getHostContext(), service.getComponent().getClassName()));
            }
        }
        return super.bindService(service, conn, flags);
    }

    @Override
    public Context getApplicationContext() {
        // Falls back to the target Activity's application context when the plugin environment has
        // none.
        if (bundle != null && bundle.getPluginEnvironment().getApplicationContext() != null) {
            return this.bundle.getPluginEnvironment().getApplicationContext();
        }
        return this.baseContext;
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        if (bundle != null && bundle.getPluginEnvironment().getApplicationInfo() != null) {
            return this.bundle.getPluginEnvironment().getApplicationInfo();
        }
        return super.getApplicationInfo();
    }

    @Override
    public AssetManager getAssets() {
        // Assets come from getResources, so a bundle's assets come from its plugin environment.
        return getResources().getAssets();
    }

    @Override
    public ClassLoader getClassLoader() {
        // The component's own loader is returned, so classes resolve from its bundle.
        return this.target.getClass().getClassLoader();
    }

    @Override
    public PackageManager getPackageManager() {
        if (this.packageManager != null) {
            return this.packageManager;
        }
        return super.getPackageManager();
    }

    @Override
    public String getPackageName() {
        // A bundle whose Use-Bundle-PackageName header is exactly "true" reports its own package,
        // whatever the global setting. A header of "TRUE" falls through to
        // ApkSettings.usePluginPackage. The service methods compare against this result, so it
        // decides which intents get rerouted.
        if (bundle != null) {
            Object useBundlePackageName = bundle.getHeaders().get("Use-Bundle-PackageName");
            if (useBundlePackageName != null && ((String) useBundlePackageName).equals("true")) {
                return bundle.getPackageInfo().packageName;
            }
        }
        ApkSettings.init();
        if (ApkSettings.usePluginPackage && bundle != null) {
            return this.bundle.getPackageInfo().packageName;
        } else {
            return host.oscar.getHostContext().getPackageName();
        }
    }

    @Override
    public Resources getResources() {
        // Without a bundle, the resources of the wrapped base context are used.
        if (bundle == null) {
            return super.getResources();
        } else {
            return bundle.getPluginEnvironment().getResources();
        }
    }

    @Override
    public Resources.Theme getTheme() {
        // The theme is built once and cached. The plugin theme first copies the host activity's
        // theme, then the activity record's theme is applied over it with force set.
        if (theme == null) {
            theme = getResources().newTheme();
            android.content.res.Resources.Theme hostTheme = host.oscar.getActivity()
                    .getTheme();
            if (hostTheme != null) {
                theme.setTo(hostTheme);
            }
            theme.applyStyle(
                    host.oscar.getActivityRecord().theme,
                    true);
        }
        return theme;
    }

    @Override
    public ComponentName startService(Intent service) {
        // Uses the same rerouting as bindService.
        if (service.getComponent() != null && service.getComponent().getPackageName().equals(this.getPackageName())) {
            if (ApkSettings.useApkPlugService) {
                service.putExtra("apkplugservicename", service.getComponent().getClassName());
                service.setComponent(new ComponentName(this.host.oscar.getHostContext(), apkplugService.class.getCanonicalName()));
                if (bundle != null) {
                    service.putExtra("apkplugservicebundleid", bundle.getBundleId()+"");
                }
            } else {
                service.setComponent(new ComponentName(this.host.oscar.getHostContext(), service.getComponent().getClassName()));
            }
        }
        return super.startService(service);
    }

    @Override
    public boolean stopService(Intent service) {
        if (service.getComponent() != null && service.getComponent().getPackageName().equals(this.getPackageName())) {
            if (ApkSettings.useApkPlugService) {
                service.putExtra("apkplugservicename", service.getComponent().getClassName());
                service.setComponent(new ComponentName(this.host.oscar.getHostContext(), apkplugService.class.getCanonicalName()));
                if (bundle != null) {
                    service.putExtra("apkplugservicebundleid", bundle.getBundleId()+"");
                }
            } else {
                service.setComponent(new ComponentName(this.host.oscar.getHostContext(), service.getComponent().getClassName()));
            }
        }
        return super.stopService(service);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
    }
}
