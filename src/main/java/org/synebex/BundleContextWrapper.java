/*
 * Makes a plugin bundle's code run as if in its own Android context, while still using the host
 * app underneath. Resources, assets, the class loader and the theme come from the bundle's record.
 * The package name comes from the bundle or the host, depending on a manifest header and on
 * ApkSettings. Service intents aimed at the reported package are retargeted at the host context.
 * In apkplug mode they go through apkplugService, with the real class and bundle id carried as
 * extras. Activity starts are handed to a StartActivity service looked up in the bundle's OSGi
 * context.
 */
package org.synebex;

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
import android.content.res.Resources.Theme;

import org.apkplug.Bundle.StartActivity;
import org.apkplug.app.apkplugService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class BundleContextWrapper extends ContextWrapper {
	private BundlePackageManager bundlePackageManager = null;
	private PackageManagerWrapper packageManager = null;
	/**
	 * Built lazily by getTheme and kept for the wrapper's lifetime, so later changes to the host
	 * theme are not picked up.
	 */
	private Theme theme = null;
	private int themeRes = 0;
	private boolean enabled = false;
	private BundleRecord bundle = null;
	private Framework framework = null;
    public BundleContextWrapper(Framework framework,Context context, BundleRecord bundle) {
        super(context);
        this.bundle = bundle;
        this.framework = framework;
		// Settings are initialised before any flag is read, because the constructor decides on
		// package-manager wrapping here.
		ApkSettings.init();
		if(ApkSettings.wrapPackageManager) {
			// Set only when wrapPackageManager is on; otherwise getPackageManager falls back to
			// the base context's manager.
			packageManager = new PackageManagerWrapper(context,
					framework.getContext().getPackageName(), this, bundle);
		}
		bundlePackageManager = new BundlePackageManager(context);
    }


    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
    	// Only explicit intents are rewritten. An intent whose component package matches
    	// getPackageName is moved into the host context, since the service class runs inside the
    	// host process.
    	if (service.getComponent()!=null){
    		if (service.getComponent().getPackageName().equals(this.getPackageName())){
    			if (ApkSettings.useApkPlugService){
    				// In apkplug mode the real service class travels as an extra, and the
    				// component becomes the single apkplugService host service. For example, a
    				// target of p.MySvc becomes apkplugService, with "apkplugservicename" set to
    				// p.MySvc.
    				service.putExtra("apkplugservicename", service.getComponent().getClassName());
    				service.setComponent(new ComponentName(framework.getContext(),apkplugService.class.getCanonicalName()));
    				if (bundle!=null){
    					// The bundle id is sent as a decimal string, so an id of 12 becomes "12".
    					service.putExtra("apkplugservicebundleid",""+this.bundle.getBundleId());
    				}
    			}else{
    				service.setComponent(new ComponentName(framework.getContext(),service.getComponent().getClassName()));
    			}
    		}
    	}
    	// Loads the host package through the bundle's class loader before the base bind runs;
    	// startService does the same, but stopService does not.
    	bundlePackageManager.loadPackage(bundlePackageManager.resolvePackage(framework.getContext()),this.bundle.getCurrentRevision().getClassLoader());
        return super.bindService(service, conn, flags);
    }

    @Override
    public Context getApplicationContext() {
        // Falls back to this wrapper, so callers get a bundle-scoped context rather than the host
        // application.
        return bundle != null && bundle.getApplication() != null ? bundle.getApplication() : this;
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return bundle != null && bundle.getApplicationInfo() != null ? bundle.getApplicationInfo() : super.getApplicationInfo();
    }

    @Override
    public AssetManager getAssets() {
        return bundle.getResources().getAssets();
    }

    @Override
    public ClassLoader getClassLoader() {
        return bundle.getCurrentRevision().getClassLoader();
    }

    @Override
    public PackageManager getPackageManager() {
    	return packageManager!=null?packageManager:super.getPackageManager();
    }

    @Override
    public String getPackageName() {
    	// The manifest header "Use-Bundle-PackageName: true" takes priority over the global
    	// setting. Any other value, or no header, falls through to ApkSettings.
    	if(bundle != null){
        	Object bd = bundle.getHeaders().get("Use-Bundle-PackageName");
        	if (bd!=null){
        		if (((String)bd).equals("true")){
        			return bundle.getPackageInfo().packageName;
        		}
        	}
    	}
    	ApkSettings.init();
    	if (ApkSettings.usePluginPackage){
            return bundle.getPackageInfo().packageName;
    	}else{
    		return framework.getContext().getPackageName();
    	}
    }

    @Override
    public Resources getResources() {
        return bundle.getResources();
    }

    @Override
    public Theme getTheme() {
        // The theme is built once: it copies the host activity's theme, then forces the activity
        // record's style on top.
        if (theme == null) {
            theme = bundle.getResources().newTheme();
            Theme base = this.framework.getActivity().getTheme();
            if(base != null)
                theme.setTo(base);
            // A true force flag makes the record's style override attributes already copied from
            // the base theme.
            theme.applyStyle(this.framework.getActivityRecord().theme, true);
 	   }
        return theme;
    }
    @Override
    public void startActivity(Intent intent) {
     	if(bundle != null){
    		  BundleContext context = bundle.getBundleContext();
    		  // If no StartActivity service is registered, or it resolves to null, the intent is
    		  // not started at all.
    		  ServiceReference sf = context.getServiceReference(StartActivity.class.getName());
    		  if(sf != null){
    			   StartActivity sa = (StartActivity) context.getService(sf);
    			   if(sa != null){
    				   sa.StartActivity(context,intent);
    			   }
    			   // Releases the reference taken by getService, so the service's use count stays
    			   // balanced.
    			   context.ungetService(sf);
    		  }
     	}
    }
    

    @Override
    public ComponentName startService(Intent service) {
    	if (service.getComponent()!=null){
    		if (service.getComponent().getPackageName().equals(this.getPackageName())){
    			if (ApkSettings.useApkPlugService){
    				service.putExtra("apkplugservicename", service.getComponent().getClassName());
    				service.setComponent(new ComponentName(framework.getContext(),apkplugService.class.getCanonicalName()));
    				if (bundle!=null){
    					service.putExtra("apkplugservicebundleid",""+this.bundle.getBundleId());
    				}
    			}else{
    				service.setComponent(new ComponentName(framework.getContext(),service.getComponent().getClassName()));
    			}
    		}
    	}
    	bundlePackageManager.loadPackage(bundlePackageManager.resolvePackage(framework.getContext()),this.bundle.getCurrentRevision().getClassLoader());
        return super.startService(service);
    }
    @Override
    public boolean stopService(Intent service) {
    	if (service.getComponent()!=null){
    		if (service.getComponent().getPackageName().equals(this.getPackageName())){
    			if (ApkSettings.useApkPlugService){
    				service.putExtra("apkplugservicename", service.getComponent().getClassName());
    				service.setComponent(new ComponentName(framework.getContext(),apkplugService.class.getCanonicalName()));
    				if (bundle!=null){
    					service.putExtra("apkplugservicebundleid",""+this.bundle.getBundleId());
    				}
    			}else{
    				service.setComponent(new ComponentName(framework.getContext(),service.getComponent().getClassName()));
    			}
    		}
    	}
        return super.stopService(service);
    }
}
