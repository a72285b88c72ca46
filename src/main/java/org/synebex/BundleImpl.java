/*
 * Presents a bundle through its BundleRecord. Getters read the state, headers, id, location and
 * symbolic name from the record. Lifecycle calls and service queries go to the Framework, with
 * this bundle as the argument. Class and resource lookups go through the current revision's module
 * class loader. Entry lookups use only the revision's own content loader and the entry list of the
 * newest archive file, so they never follow wires. For an APK bundle, the service and receiver
 * class lists come from its parsed Android manifest.
 */
package org.synebex;

import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;

/**
 * A bundle of the framework. Its state and content live in its BundleRecord; the lifecycle
 * operations are the framework's.
 */
public class BundleImpl implements InstalledBundle {
	/**
	 * The record holds all per-bundle state and nothing is cached here, so each call sees the
	 * record's current revision.
	 */
	private final Framework framework;
	private final BundleRecord record;

	BundleImpl(Framework framework, BundleRecord record) {
		this.framework = framework;
		this.record = record;
	}

	public BundleRecord getRecord() {
		return record;
	}

	public BundleContextWrapper getPluginEnvironment() {
		return record.getAndroidContext();
	}

	public PackageInfo getPackageInfo() {
		return record.getPackageInfo();
	}

	public File getDataFile() {
		// A new File is built on each call from the record's path string; it is not checked for
		// existence.
		return new File(record.getPath());
	}

	public String getVersion() {
		// Null when the header is absent.
		return (String) record.getHeaders().get("Bundle-Version");
	}

	/**
	 * The activity classes of the Bundle-Activity header, comma-separated.
	 */
	public String getBundleActivity() {
		return (String) record.getHeaders().get(AuthBundleActivator.BUNDLE_ACTIVITY_HEADER);
	}

	/**
	 * The service classes of an APK bundle's manifest, comma-separated; null for a jar bundle.
	 */
	public String getBundleService() {
		ManifestInfo manifest = record.getManifest();
		return manifest == null ? null : classNames(manifest.getServices());
	}

	/**
	 * The receiver classes of an APK bundle's manifest, comma-separated; null for a jar bundle.
	 */
	public String getBundleReceiver() {
		ManifestInfo manifest = record.getManifest();
		return manifest == null ? null : classNames(manifest.getReceivers());
	}

	private static String classNames(List<ResolveInfo> infos) {
		// A manifest with no such list gives null, while an empty list gives an empty string.
		if (infos == null) {
			return null;
		}
		StringBuilder names = new StringBuilder();
		for (ResolveInfo info : infos) {
			// Names are joined with commas and no spaces, so [A, B] gives "A,B". A service entry
			// contributes its service class; any other entry, such as a receiver, is read through
			// activityInfo.
			names.append(names.length() == 0 ? "" : ",")
					.append(info.serviceInfo != null ? info.serviceInfo.name : info.activityInfo.name);
		}
		return names.toString();
	}

	public int getState() {
		return record.getState();
	}

	public void start() throws BundleException {
		framework.startBundle(this);
	}

	public void stop() throws BundleException {
		framework.stopBundle(this, true);
	}

	public void update() throws BundleException {
		try {
			// Reads the bundle again from the location it was installed from. Failing to open it
			// becomes a BundleException that names the location.
			update(framework.openLocation(getLocation()));
		} catch (IOException e) {
			throw new BundleException("Unable to read " + getLocation(), e);
		}
	}

	public void update(InputStream in) throws BundleException {
		framework.updateBundle(this, in);
	}

	public void uninstall() throws BundleException {
		framework.uninstallBundle(this);
	}

	public Dictionary getHeaders() {
		// Hashtable's map constructor makes a copy, so callers may change the result without
		// touching the record's headers.
		return new Hashtable(record.getHeaders());
	}

	public Dictionary getHeaders(String locale) {
		// Headers are not localized; every locale gets the same copy.
		return getHeaders();
	}

	public long getBundleId() {
		return record.getBundleId();
	}

	public String getLocation() {
		return record.getLocation();
	}

	public String getSymbolicName() {
		return record.getSymbolicName();
	}

	public ServiceReference[] getRegisteredServices() {
		return framework.getRegisteredServices(this);
	}

	public ServiceReference[] getServicesInUse() {
		return framework.getServicesInUse(this);
	}

	/**
	 * Permissions are not enforced without a security manager, so every one is held.
	 */
	public boolean hasPermission(Object permission) {
		return true;
	}

	public URL getResource(String name) {
		// The module class loader tries the host first, then wired modules, then the bundle's own
		// content.
		return record.getCurrentRevision().getClassLoader().getResource(name);
	}

	public Enumeration getResources(String name) throws IOException {
		return record.getCurrentRevision().getClassLoader().getResources(name);
	}

	public Class loadClass(String name) throws ClassNotFoundException {
		return record.getCurrentRevision().getClassLoader().loadClass(name);
	}

	/**
	 * An entry of the bundle's own file, without resolving it; null when absent.
	 */
	public URL getEntry(String name) {
		BundleClassLoader content = record.getCurrentRevision().getContentLoader();
		// The leading slash is dropped because archive entry names are relative, so "/a/b.txt" and
		// "a/b.txt" find the same entry. A revision without wires has no content loader and gives
		// null.
		return content == null ? null : content.findOwnResource(name.startsWith("/") ? name.substring(1) : name);
	}

	public Enumeration getEntryPaths(String path) {
		List<String> paths = new ArrayList<String>();
		for (String entry : entryNames(path)) {
			// The slash is searched for only after the prefix, to keep direct children. With path
			// "res", "res/a.png" and the folder "res/img/" pass, but "res/img/b.png" does not.
			int slash = entry.indexOf('/', prefix(path).length());
			if (slash < 0 || slash == entry.length() - 1) {
				paths.add(entry);
			}
		}
		// Null rather than an empty enumeration when nothing matches.
		return paths.isEmpty() ? null : Collections.enumeration(paths);
	}

	/**
	 * filePattern matches the last name of an entry, with "*" for any characters.
	 */
	public Enumeration findEntries(String path, String filePattern, boolean recurse) {
		List<URL> urls = new ArrayList<URL>();
		// Dots are escaped and each "*" becomes ".*", so "*.xml" becomes ".*\.xml". Other
		// characters keep their regex meaning.
		String regex = (filePattern == null ? "*" : filePattern).replace(".", "\\.").replace("*", ".*");
		for (String entry : entryNames(path)) {
			String rest = entry.substring(prefix(path).length());
			// A folder entry's trailing slash is removed so the folder's own name can match.
			String name = rest.endsWith("/") ? rest.substring(0, rest.length() - 1) : rest;
			// Without recurse, only names with no further slash count. The pattern is tested
			// against the last segment only.
			if ((recurse || name.indexOf('/') < 0) && name.length() > 0
					&& name.substring(name.lastIndexOf('/') + 1).matches(regex)) {
				// The full entry name, prefix included, is what getEntry expects.
				urls.add(getEntry(entry));
			}
		}
		return urls.isEmpty() ? null : Collections.enumeration(urls);
	}

	/**
	 * "/res" and "res/" both give "res/". An empty path or "/" gives "", which matches every
	 * entry.
	 */
	private static String prefix(String path) {
		String prefix = path.startsWith("/") ? path.substring(1) : path;
		return (prefix.length() == 0 || prefix.endsWith("/")) ? prefix : prefix + "/";
	}

	private List<String> entryNames(String path) {
		List<String> names = new ArrayList<String>();
		try {
			// Only the newest revision's file is listed. The length test excludes the entry equal
			// to the prefix itself, the folder entry.
			String[] entries = record.getArchive().getEntryNames(record.getArchive().getArchiveCount() - 1);
			for (int i = 0; entries != null && i < entries.length; i++) {
				if (entries[i].startsWith(prefix(path)) && entries[i].length() > prefix(path).length()) {
					names.add(entries[i]);
				}
			}
		} catch (Exception e) {
			Framework.log("Unable to list entries of bundle " + getBundleId(), e);
		}
		return names;
	}

	public long getLastModified() {
		// File.lastModified gives 0 when the file is missing.
		return getDataFile().lastModified();
	}

	public String toString() {
		return getSymbolicName() + " [" + getBundleId() + "]";
	}
}
