/*
 * BundleArchive for the host application itself, with id 0, fixed names and location, archive
 * version 32 and archive count 1. Most entry, manifest, icon and label queries return null, and
 * the setters do nothing. PackageInfo is read once from the host APK and cached. The signing
 * certificate is parsed from the first signature and cached once found. getResources chooses
 * between the host context's resources and resources loaded from the host APK. The choice depends
 * on the AppState flag and on PluginManager, and getResources can turn the flag off.
 */
package org.synebex;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Process;

import java.io.File;
import java.util.Map;

import javax.security.cert.X509Certificate;

import org.osgi.framework.BundleActivator;

public class SystemBundleInfo implements BundleArchive{
	private Map headers=null;
	private PackageInfo packageInfo = null;
	private boolean packageInfoLoaded = false;
	private Resources resources = null;
	/**
	 * Id of the bundle that was current when resources were loaded; when a different bundle
	 * becomes current, the resources are loaded again.
	 */
	private long resourcesBundleId = 0;
	private X509Certificate signingCertificate = null;
	private Framework oscar;
	public SystemBundleInfo(Framework oscar) {
		this.oscar=oscar;
	}
	@Override
	public void writeArchive(int version) {
	}

	@Override
	public Map getHeaders(int version) {
		return headers;
	}
	@Override
	public String[] getEntryNames(int version) {
		return null;
	}

	@Override
	public String readEntry(int version, String entry) {
		return null;
	}

	@Override
	public BundleActivator createActivator(ClassLoader loader) {
		return null;
	}
	/**
	 * headers stay null until set here, and getHeaders ignores its version argument.
	 */
	protected void setHeaders(Map pHeaders) {
		this.headers=pHeaders;
	}
	@Override
	public void dispose() {

	}

	@Override
	public int getArchiveVersion() {
		return 32;
	}

	@Override
	public int getArchiveCount() {
		return 1;
	}

	@Override
	public void setContext(Object context) {

	}

	@Override
	public File getDataFile(String filename) {
		return null;
	}

	@Override
	public long getId() {
		return 0;
	}

	@Override
	public String getLocation() {
		return "System Bundle";
	}

	@Override
	public String getName(int version) {
		return "SystemBundle";
	}

	@Override
	public String getPath() {
		return oscar.getApplicationInfo().sourceDir;
	}

	@Override
	public int getStartLevel() {
		return 0;
	}

	@Override
	public Resources getResources(int version) {
		Resources result = null;
		// When disabled, or when enabled without an active theme bundle, the host context's
		// resources are returned. Only when enabled with an active theme bundle are APK-loaded
		// resources used.
		if (!AppState.getInstance().isEnabled()) {
			result = oscar.getContext().getResources();
		} else {
			if (PluginManager.getInstance(null).isThemeBundleActive()) {
				// For example, resources loaded while bundle 5 is current are reused until bundle
				// 7 becomes current; then they are loaded again.
				if (resources != null && resourcesBundleId==PluginManager.getInstance(null).getCurrentBundle().getBundleId()) {
					result = resources;
				} else {
					int myUid = Process.myUid();
					ApplicationInfo hostAppInfo = oscar.getApplicationInfo();
	
					String sourceDir = null;
					// When the host's uid matches this process, the private sourceDir is used;
					// otherwise publicSourceDir is used.
					if (hostAppInfo.uid == myUid) {
						sourceDir = hostAppInfo.sourceDir;
					} else {
						sourceDir = hostAppInfo.publicSourceDir;
					}
	
					ResourceHolder holder = ApkUtils.loadPluginWithResources(oscar.getContext(),
							oscar.getMetrics(),
							sourceDir, getLocation(), oscar.getContext().getPackageName());
					
					// A failed load falls back to the host resources and turns the flag off, so
					// later calls take the first branch.
					if (holder == null) {
						resources = oscar.getContext().getResources();
						AppState.getInstance().setEnabled(false);// 启动资源加载失败，将载入背景资源
					} else {
						resources = holder.resources;
						holder.resources = null;
						holder.clear();
					}
					// Recorded after a fallback as well, so the cache check compares against this
					// id.
					resourcesBundleId = PluginManager.getInstance(null).getCurrentBundle().getBundleId();
					result = resources;
				}
			} else {
				result = oscar.getContext().getResources();
			}
		}
		return result;
	}

	@Override
	public X509Certificate getCertificate(int state) {
		// Only a successful parse is cached. Any exception, such as a missing signature, is
		// swallowed and yields null, and the next call tries again.
		if (signingCertificate != null) {
            return signingCertificate;
        }

        try {
			PackageInfo info = oscar.getContext().getPackageManager().getPackageInfo(oscar.getContext().getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] signatureBytes = info.signatures[0].toByteArray();
            signingCertificate = ApkUtils.parseCertificate(signatureBytes);
        } catch (Exception e) {
        }
        return signingCertificate;
	}

	@Override
	public void setStartLevel(int level)  {
		
	}

	@Override
	public PackageInfo getPackageInfo(int version) {
		// packageInfoLoaded is set after the first attempt even if that attempt returned null, so
		// a failed load is not retried.
		if (packageInfoLoaded) {
            return packageInfo;
        }

        if (packageInfo == null) {
			int myUid = Process.myUid();
			ApplicationInfo hostAppInfo = oscar.getApplicationInfo();

			String sourceDir = null;
			if (hostAppInfo.uid == myUid) {
				sourceDir = hostAppInfo.sourceDir;
			} else {
				sourceDir = hostAppInfo.publicSourceDir;
			}

			// Requests activities, providers, receivers, services, signatures, meta-data and
			// shared library files in one lookup.
			packageInfo = ApkUtils.getPackageInfoCompat(oscar.getContext(), sourceDir,
					PackageManager.GET_ACTIVITIES
                        | PackageManager.GET_PROVIDERS
                        | PackageManager.GET_RECEIVERS
                        | PackageManager.GET_SERVICES
                        | PackageManager.GET_SIGNATURES
                        | PackageManager.GET_META_DATA
                        | PackageManager.GET_SHARED_LIBRARY_FILES);
        }

        packageInfoLoaded = true;
        return packageInfo;
	}

	@Override
	public ApplicationInfo getApplicationInfo(int version) {
		return oscar.getApplicationInfo();
	}

	@Override
	public Bitmap getIcon(int density) {
		return null;
	}

	@Override
	public String getSymbolicName(int version) {
		return "SystemBundle";
	}

	@Override
	public String getManifestText(int version) {
		return null;
	}

	@Override
	public ManifestInfo getManifest(int version) {
		return null;
	}

	@Override
	public String getLabel(int version) {
		return null;
	}

}
