/*
 * Declares access to the stored contents of one installed bundle. Most readers take a revision
 * index, and BundleRecord passes getArchiveCount() - 1 to read the newest one. The archive also
 * holds state that outlives a revision: the start level, the persisted bundle state and the data
 * files.
 */
package org.synebex;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import org.osgi.framework.BundleActivator;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stored archive of an installed bundle, read per revision.
 */
public interface BundleArchive {
	long getId();

	Bitmap getIcon(int revision) throws Exception;

	Map getHeaders(int revision) throws IOException;

	String[] getEntryNames(int revision) throws Exception;

	String getName(int revision) throws Exception;

	String getPath() throws IOException;

	String readEntry(int revision, String entry) throws IOException;

	Resources getResources(int revision) throws Exception;

	/**
	 * BundleRecord.readStartLevel falls back to its caller's default when this throws.
	 */
	int getStartLevel() throws Exception;

	void setStartLevel(int startLevel) throws Exception;

	int getArchiveVersion() throws Exception;

	int getArchiveCount();

	X509Certificate getCertificate(int rev) throws IOException,
			CertificateException;

	PackageInfo getPackageInfo(int revision) throws IOException;

	ApplicationInfo getApplicationInfo(int revision) throws IOException;

	String getLabel(int revision) throws IOException;

	ManifestInfo getManifest(int revision) throws IOException,
			XmlPullParserException;

	String getManifestText(int revision) throws IOException;

	String getSymbolicName(int revision) throws IOException,
			XmlPullParserException;
	
	/**
	 * The activator class is resolved through the loader passed in, not through the archive's own
	 * class loader.
	 */
	BundleActivator createActivator(ClassLoader loader) throws Exception;

	String getLocation() throws Exception;

	File getDataFile(String path) throws Exception;

	/**
	 * BundleRecord passes Bundle.ACTIVE, Bundle.UNINSTALLED or Bundle.INSTALLED as the state to
	 * persist.
	 */
	void writeArchive(int bundleState) throws Exception;

	/**
	 * BundleRecord.releaseArchive calls this and then drops its Android context wrapper.
	 */
	void dispose();
	
	void setContext(Object context);

}
