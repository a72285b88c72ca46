package org.synebex;

import android.content.pm.PackageInfo;

import java.io.File;

import org.osgi.framework.Bundle;

/**
 * A bundle of this framework with its Android side: its record, its Context, its package info and
 * the file that holds it.
 */
public interface InstalledBundle extends Bundle {
	BundleRecord getRecord();

	/**
	 * The Android Context wrapper that the bundle's plug-in code runs against.
	 */
	BundleContextWrapper getPluginEnvironment();

	PackageInfo getPackageInfo();

	File getDataFile();
}
