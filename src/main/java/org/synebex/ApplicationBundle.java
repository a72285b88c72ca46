/*
 * Bundle record that stands for the host application itself. Its Android context, application info
 * and Application object all come from the framework (oscar) rather than from a bundle archive.
 * setApplication ignores its argument.
 */
package org.synebex;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

public class ApplicationBundle extends BundleRecord{

	protected ApplicationBundle(Framework framework, BundleArchive archive,	BundleRevision revision) {
		super(framework, archive, revision);
	}

	@Override
	public void setApplication(Application app) {
		
	}

	@Override
	public BundleContextWrapper getAndroidContext() {
		// The wrapper is built on the first call over the framework's own context and reused on
		// later calls.
		if(androidContext==null){
			androidContext=new BundleContextWrapper(oscar,oscar.getContext(), this);
		}
		return androidContext;
	}

	@Override
	public ApplicationInfo getApplicationInfo() {
		return oscar.getApplicationInfo();
	}

	@Override
	public Application getApplication() {
		return oscar.getApplication();
	}

	@Override
	public PackageInfo getPackageInfo() {
		return super.getPackageInfo();
	}

}
