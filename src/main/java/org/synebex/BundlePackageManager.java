package org.synebex;

import android.content.Context;

/**
 * Points the host's package (its LoadedApk) at a class loader, so that the classes Android makes
 * for the host, activities and services, load through it.
 */
class BundlePackageManager {
	/**
	 * The context is not used.
	 */
	BundlePackageManager(Context context) {
	}

	/**
	 * The LoadedApk behind the context, or null when it can't be reached.
	 */
	Object resolvePackage(Context context) {
		try {
			// Two reflective field reads, one on the result of the other. Any failure is logged
			// and gives null.
			Context base = (Context) new FieldGetter<>(context, StringResolver.getInstance(null).getString(2)).get();
			return new FieldGetter<>(base, StringResolver.getInstance(null).getString(3)).get();
		} catch (Exception e) {
			Framework.log("Unable to reach the host's package", e);
			return null;
		}
	}

	void loadPackage(Object loadedApk, ClassLoader loader) {
		// A null package, as resolvePackage returns on failure, leaves the loader unchanged.
		if (loadedApk != null) {
			ReflectUtil.setMatchingField(loadedApk.getClass(), loadedApk, loader,
					ClassLoader.class.getCanonicalName(), "mClassLoader");
		}
	}
}
