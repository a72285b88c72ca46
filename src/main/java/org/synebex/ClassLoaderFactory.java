package org.synebex;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.InvocationTargetException;

import dalvik.system.DexClassLoader;

/**
 * Makes the class loader of an APK from its application info, and points the host's package at a
 * class loader before an embedded activity starts, so that Android loads the activity through it.
 */
public class ClassLoaderFactory {
	private final ClassLoader classLoader;

	public ClassLoaderFactory(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public static Object createClassLoader(Context appContext, ApplicationInfo aInfo)
			throws InvocationTargetException {
		// Optimized dex files go to the host's private "dex" folder. The host's class loader is
		// the parent.
		return new DexClassLoader(aInfo.sourceDir, appContext.getDir("dex", Context.MODE_PRIVATE).getPath(),
				aInfo.nativeLibraryDir, appContext.getClassLoader());
	}

	public void prepareActivity(Activity activity, Intent intent, Instrumentation instr,
			BundlePackageManager packageManager) {
		// Extras are unparcelled with this loader, so the plugin's Parcelable classes can be
		// found.
		intent.setExtrasClassLoader(classLoader);
		// When the package can't be reached, nothing is changed.
		packageManager.loadPackage(packageManager.resolvePackage(activity), classLoader);
	}
}
