package android.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.synebex.BundleContextWrapper;
import org.synebex.BundleRecord;

/**
 * The PackageManager of a bundle's Context when ApkSettings.wrapPackageManager is on: the host's
 * package manager, which answers the bundle's own package name with the bundle's package and
 * application info. It sits in android.app to reach the host's ContextImpl.
 */
public class PackageManagerWrapper extends ApplicationPackageManager {
	private final BundleRecord bundle;

	public PackageManagerWrapper(Context context, String hostPackageName,
			BundleContextWrapper bundleContext, BundleRecord bundle) {
		// Built over the host's ContextImpl, so every other package name gets the host's answer.
		super(ContextImpl.getImpl(context), ActivityThread.getPackageManager());
		this.bundle = bundle;
	}

	private boolean isBundlePackage(String packageName) {
		PackageInfo info = bundle.getPackageInfo();
		// False while the bundle has no PackageInfo; then every name goes to the host's manager.
		return info != null && info.packageName.equals(packageName);
	}

	@Override
	public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
		// For the bundle's own package the flags are ignored and the stored info is returned
		// unchanged.
		return isBundlePackage(packageName) ? bundle.getPackageInfo() : super.getPackageInfo(packageName, flags);
	}

	@Override
	public ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException {
		return isBundlePackage(packageName) ? bundle.getApplicationInfo()
				: super.getApplicationInfo(packageName, flags);
	}
}
