/*
 * Manages one bundle's store folder. It holds text files for location, start level and state, a
 * data subfolder, and numbered revision files. Revisions are sorted by the number in their names,
 * so index 0 is the oldest and getArchiveCount() - 1 the newest. New content is copied to a .jar
 * file and renamed to .apk when it holds AndroidManifest.xml, and each per-revision query branches
 * on that suffix. Headers, parsed manifests and package infos are cached per revision file.
 * setContext must supply the Framework before any call that needs the host Context.
 */
package org.synebex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipFile;

import javax.security.cert.X509Certificate;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;

/**
 * A bundle in the store: its folder holds its location, start level and persisted state, one file
 * per revision (revision-N.jar, or revision-N.apk for an APK) and its data files. An APK's package
 * name, versionName and activities stand in for the OSGi headers it lacks.
 */
class DiskBundleArchive implements BundleArchive {
	private static final String REVISION = "revision-";
	private final File dir;
	private final long id;
	private Framework framework = null;
	/**
	 * Keyed by the revision's File, so each revision is parsed at most once per archive object.
	 */
	private final Map<File, Map> headers = new HashMap<File, Map>();
	private final Map<File, ManifestInfo> manifests = new HashMap<File, ManifestInfo>();
	private final Map<File, PackageInfo> packageInfos = new HashMap<File, PackageInfo>();
	/**
	 * One Resources object for the whole archive, built from whichever revision is asked for first
	 * after it was last cleared.
	 */
	private Resources resources = null;
	/**
	 * Set by delete(). Once non-null, getHeaders returns it for every revision.
	 */
	private Map removedHeaders = null;

	DiskBundleArchive(File dir, long id) {
		this.dir = dir;
		this.id = id;
	}

	/**
	 * A create that fails leaves nothing in the store.
	 */
	void create(String location, InputStream is) throws IOException {
		dir.mkdirs();
		try {
			write("location", location);
			addRevision(is);
		} catch (IOException e) {
			// Covers an IOException from writing the location or copying the revision, and
			// rethrows it to the caller.
			delete(dir);
			throw e;
		}
	}

	void addRevision(InputStream is) throws IOException {
		File[] files = revisions();
		// The next number follows the highest existing one. If only revision-2 is left after a
		// purge, the new file is revision-3.
		int next = (files.length == 0) ? 0 : number(files[files.length - 1]) + 1;
		File file = new File(dir, REVISION + next + ".jar");
		ModuleWire.copy(is, new FileOutputStream(file));
		// The zip is opened only to test for AndroidManifest.xml. A stream that is not a zip makes
		// ZipFile throw, and create then removes the folder.
		ZipFile zip = new ZipFile(file);
		boolean apk = zip.getEntry("AndroidManifest.xml") != null;
		zip.close();
		if (apk) {
			// The .apk suffix is what isApk and every APK branch below test.
			file.renameTo(new File(dir, REVISION + next + ".apk"));
		}
		// Clears the cached Resources so the next getResources builds them from the new file.
		resources = null;
	}

	void purge() {
		File[] files = revisions();
		// Stopping at length - 1 spares the highest-numbered revision. With one revision or none,
		// nothing is deleted.
		for (int i = 0; i < files.length - 1; i++) {
			files[i].delete();
		}
	}

	/**
	 * The headers of the newest revision stay, as an uninstalled bundle still answers them.
	 */
	void delete() throws IOException {
		try {
			// The headers are parsed while the newest file still exists. The finally removes the
			// folder even if parsing fails.
			removedHeaders = getHeaders(getArchiveCount() - 1);
		} finally {
			delete(dir);
		}
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		// Children go first, because File.delete fails on a non-empty directory. listFiles gives
		// null for a plain file, which ends the recursion.
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	private File[] revisions() {
		File[] files = dir.listFiles();
		List<File> list = new ArrayList<File>();
		for (int i = 0; files != null && i < files.length; i++) {
			// Only names with the revision- prefix count, so location, state, startlevel and data
			// are skipped.
			if (files[i].getName().startsWith(REVISION)) {
				list.add(files[i]);
			}
		}
		File[] sorted = list.toArray(new File[list.size()]);
		Arrays.sort(sorted, new Comparator<File>() {
			public int compare(File a, File b) {
				// Sorts by number, so revision-10 comes after revision-9, which a name sort would
				// not do.
				return number(a) - number(b);
			}
		});
		return sorted;
	}

	private static int number(File file) {
		String name = file.getName();
		// The number sits between the prefix and the last dot: revision-12.apk gives 12.
		return Integer.parseInt(name.substring(REVISION.length(), name.lastIndexOf('.')));
	}

	private File file(int revision) {
		// The argument is an index into the sorted list, not a file number. After a purge, index 0
		// can be revision-3.
		return revisions()[revision];
	}

	private boolean isApk(int revision) {
		return file(revision).getName().endsWith(".apk");
	}

	private String read(String name) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ModuleWire.copy(new FileInputStream(new File(dir, name)), out);
		// Trimmed, so surrounding whitespace never reaches Integer.parseInt in the start level or
		// state readers.
		return out.toString("UTF-8").trim();
	}

	private void write(String name, String text) throws IOException {
		OutputStream out = new FileOutputStream(new File(dir, name));
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private Context context() {
		// Needs setContext to have run; framework is null before that.
		return framework.getContext();
	}

	public long getId() {
		return id;
	}

	public String getLocation() throws IOException {
		return read("location");
	}

	public String getPath() {
		return file(getArchiveCount() - 1).getPath();
	}

	public int getArchiveCount() {
		return revisions().length;
	}

	public int getStartLevel() throws IOException {
		// A missing startlevel file throws FileNotFoundException. The state file, by contrast, has
		// a default.
		return Integer.parseInt(read("startlevel"));
	}

	public void setStartLevel(int startLevel) throws IOException {
		write("startlevel", Integer.toString(startLevel));
	}

	/**
	 * The persisted bundle state; INSTALLED until one is written.
	 */
	public int getArchiveVersion() throws IOException {
		return new File(dir, "state").exists() ? Integer.parseInt(read("state")) : Bundle.INSTALLED;
	}

	public void writeArchive(int bundleState) throws IOException {
		write("state", Integer.toString(bundleState));
	}

	public synchronized Map getHeaders(int revision) throws IOException {
		// After delete, the saved headers answer for every revision, since the files are gone.
		if (removedHeaders != null) {
			return removedHeaders;
		}
		File file = file(revision);
		Map result = headers.get(file);
		if (result == null) {
			// The parsed map itself is cached and returned, so changes a caller makes to it show
			// up in later calls.
			result = ManifestReader.readManifest(file.getPath());
			if (isApk(revision)) {
				ManifestInfo manifest = getManifest(revision);
				// An APK whose manifest lacks these headers gets its package name, versionName,
				// and the activityInfo names of all manifest infos joined by commas. Values
				// already in the jar manifest win.
				putIfAbsent(result, "Bundle-SymbolicName", manifest.getPackageName());
				putIfAbsent(result, "Bundle-Version", manifest.getVersionName());
				StringBuilder activities = new StringBuilder();
				for (ResolveInfo info : manifest.getAllInfos()) {
					activities.append(activities.length() == 0 ? "" : ",").append(info.activityInfo.name);
				}
				putIfAbsent(result, AuthBundleActivator.BUNDLE_ACTIVITY_HEADER, activities.toString());
			}
			headers.put(file, result);
		}
		return result;
	}

	private static void putIfAbsent(Map headers, String key, String value) {
		// A null value is skipped, so a missing versionName leaves Bundle-Version absent.
		if (headers.get(key) == null && value != null) {
			headers.put(key, value);
		}
	}

	public String[] getEntryNames(int revision) throws IOException {
		// Each call opens a new ModuleWire over the file; nothing is cached.
		return new ModuleWire(file(revision)).getEntryNames();
	}

	public String readEntry(int revision, String entry) throws IOException {
		byte[] bytes = new ModuleWire(file(revision)).getBytes(entry);
		// Null for a missing entry; otherwise the bytes are decoded as UTF-8.
		return bytes == null ? null : new String(bytes, "UTF-8");
	}

	public String getName(int revision) throws IOException {
		String name = (String) getHeaders(revision).get("Bundle-Name");
		// An APK without Bundle-Name falls back to its application label.
		return (name == null && isApk(revision)) ? getLabel(revision) : name;
	}

	public String getSymbolicName(int revision) throws IOException {
		return ManifestReader.symbolicName((String) getHeaders(revision).get("Bundle-SymbolicName"));
	}

	public synchronized Resources getResources(int revision) {
		// A jar bundle shares the host's resources.
		if (!isApk(revision)) {
			return context().getResources();
		}
		if (resources == null) {
			ResourceHolder holder = null;
			try {
				// If building fails with an IOException or yields null, the host's resources are
				// cached instead. No retry happens until a new revision or dispose clears the
				// cache.
				holder = ApkUtils.loadPluginWithResources(context(), framework.getMetrics(),
						file(revision).getPath(), getLocation(), getSymbolicName(revision));
			} catch (IOException e) {
				Framework.log("Unable to read bundle " + id, e);
			}
			resources = (holder == null) ? context().getResources() : holder.resources;
		}
		return resources;
	}

	public synchronized PackageInfo getPackageInfo(int revision) {
		File file = file(revision);
		// Asks for activities, services, receivers, providers and meta-data. A null result is
		// cached as well, because containsKey, not the value, decides whether to parse again.
		if (isApk(revision) && !packageInfos.containsKey(file)) {
			packageInfos.put(file, ApkUtils.getPackageInfoCompat(context(), file.getPath(),
					PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
							| PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS
							| PackageManager.GET_META_DATA));
		}
		return packageInfos.get(file);
	}

	/**
	 * An APK's own application info; a jar bundle gets the host's, without its Application class.
	 */
	public ApplicationInfo getApplicationInfo(int revision) {
		PackageInfo info = getPackageInfo(revision);
		if (info == null) {
			// The copy constructor keeps the host's own ApplicationInfo unchanged when className
			// is cleared.
			ApplicationInfo host = new ApplicationInfo(context().getApplicationInfo());
			host.className = null;
			return host;
		}
		// Points the cached info at the stored revision file; ClassLoaderFactory.createClassLoader
		// builds its DexClassLoader from sourceDir.
		info.applicationInfo.sourceDir = file(revision).getPath();
		info.applicationInfo.publicSourceDir = file(revision).getPath();
		return info.applicationInfo;
	}

	public String getLabel(int revision) throws IOException {
		if (!isApk(revision)) {
			return (String) getHeaders(revision).get("Bundle-Name");
		}
		ApplicationInfo info = getApplicationInfo(revision);
		// A label resource is looked up in the APK's resources; otherwise the literal label is
		// used, or null.
		return info.labelRes != 0 ? getResources(revision).getString(info.labelRes)
				: (info.nonLocalizedLabel == null ? null : info.nonLocalizedLabel.toString());
	}

	public Bitmap getIcon(int revision) {
		ApplicationInfo info = getApplicationInfo(revision);
		// A jar bundle, or an APK without an icon, gets null.
		return (isApk(revision) && info.icon != 0)
				? BitmapFactory.decodeResource(getResources(revision), info.icon) : null;
	}

	public X509Certificate getCertificate(int revision) throws javax.security.cert.CertificateException {
		// Parses the APK again, asking only for signatures, and turns the first signature's bytes
		// into a certificate.
		PackageInfo info = isApk(revision) ? ApkUtils.getPackageInfoCompat(context(),
				file(revision).getPath(), PackageManager.GET_SIGNATURES) : null;
		return (info == null || info.signatures == null || info.signatures.length == 0) ? null
				: ApkUtils.parseCertificate(info.signatures[0].toByteArray());
	}

	public synchronized ManifestInfo getManifest(int revision) {
		File file = file(revision);
		// Parsed once per APK revision file. A jar revision is never mapped and gets null.
		if (isApk(revision) && !manifests.containsKey(file)) {
			ManifestInfo info = new ManifestInfo();
			ManifestParser.readManifestFile(context(), file.getPath(), info);
			manifests.put(file, info);
		}
		return manifests.get(file);
	}

	public String getManifestText(int revision) throws IOException {
		if (!isApk(revision)) {
			// For a jar, this is the text of META-INF/MANIFEST.MF. For an APK, the binary
			// AndroidManifest.xml is decoded instead.
			return readEntry(revision, JarFile.MANIFEST_NAME);
		}
		ZipFile zip = new ZipFile(file(revision));
		try {
			return BinaryXmlDecoder.decode(zip, zip.getEntry("AndroidManifest.xml"));
		} finally {
			zip.close();
		}
	}

	public BundleActivator createActivator(ClassLoader loader) throws Exception {
		// Always the newest revision's header. The trimmed class name is instantiated through its
		// no-argument constructor, and a missing header means no activator.
		String name = (String) getHeaders(getArchiveCount() - 1).get("Bundle-Activator");
		return name == null ? null : (BundleActivator) loader.loadClass(name.trim()).newInstance();
	}

	public File getDataFile(String path) {
		File data = new File(dir, "data");
		// The data folder is created on demand; the returned file is not.
		data.mkdirs();
		return new File(data, path);
	}

	public synchronized void dispose() {
		// Only the Resources are dropped; the header, manifest and package-info caches stay.
		resources = null;
	}

	/**
	 * The framework, whose host Context and display metrics the APK side reads.
	 */
	public void setContext(Object context) {
		this.framework = (Framework) context;
	}
}
