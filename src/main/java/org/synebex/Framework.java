/*
 * Runs a bundle host. It keeps installed bundles in a map keyed by id; each bundle's BundleRecord
 * holds its state, revisions, registered services and used services. It also keeps a service
 * registry and listener lists for bundle, framework and service events. build must run first: it
 * cross-wires the resolver, module and store objects, and creates the system bundle with id 0. It
 * then starts the internal activators and the host's ones with that bundle's context, restores
 * stored bundles and fires STARTED. Install, start, stop, update and uninstall move bundles
 * through the standard states. Most access to the map, the listener lists and the service records
 * takes lock, while events go to a snapshot of listeners outside it.
 */
package org.synebex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apkplug.Bundle.installCallback;
import org.apkplug.app.FrameworkInstance;
import org.apkplug.app.PropertyInstance;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.SynchronousBundleListener;
import org.osgi.framework.Version;

/**
 * The framework: its bundles with the store that keeps them, the modules that wire their classes,
 * the service registry and the three kinds of events. build starts the system bundle (id 0) with
 * the internal activators and the host's ones, brings back the stored bundles and the auto-install
 * ones, and runs the licence and theme checks.
 */
public class Framework implements FrameworkHost {
	private static final String TAG = "Framework";
	private static final String SYSTEM_PACKAGES = "org.osgi.framework;version=1.3.0,org.apkplug.app,"
			+ "org.apkplug.Bundle,org.apkplug.Bundle.Activity,org.apkplug.Bundle.Theme";
	/**
	 * Set at the end of build only, so it stays null until a build completes.
	 */
	private static FrameworkInstance instance = null;

	final Object lock = new Object();
	private final List hostActivators;
	private final Context context;
	private final PropertyInstance properties;
	private DisplayMetrics metrics;
	private final ClassLoader hostClassLoader = Framework.class.getClassLoader();
	/**
	 * A TreeMap, so iteration runs by ascending id. findBundle and restoreBundles rely on that
	 * order, and id 0 is the system bundle.
	 */
	private final Map<Long, BundleImpl> bundles = new TreeMap<Long, BundleImpl>();
	/**
	 * Each entry is {owning bundle, listener, ServiceFilter or null}. release drops entries by
	 * owner, and remove drops them by listener identity.
	 */
	private final List<Object[]> bundleListeners = new ArrayList<Object[]>();
	private final List<Object[]> frameworkListeners = new ArrayList<Object[]>();
	private final List<Object[]> serviceListeners = new ArrayList<Object[]>();
	private final EventDelivery bundleDispatcher = new BundleEventDispatcher(this);
	private final EventDelivery frameworkDispatcher = new FrameworkEventDispatcher(this);
	private final EventDelivery serviceDispatcher = new ServiceEventDispatcher(this);
	/**
	 * Internal activators first, then host ones, in start order; shutdown stops them in reverse.
	 */
	private final List<BundleActivator> activators = new ArrayList<BundleActivator>();
	private BundleRepository repository;
	private ResourceContext modules;
	private DynamicImportLoader resolver;
	private CompositeLoaderHook hooks;
	private ServiceClassTracker serviceClassTracker;
	private ActivityLifecycleTracker tracker;
	/**
	 * restoreBundles raises nextBundleId past every stored archive, so a new install never takes a
	 * stored id. nextServiceId only grows.
	 */
	private long nextBundleId = 1;
	private long nextServiceId = 1;

	public Framework(List activators, Context context, PropertyInstance properties, DisplayMetrics metrics) {
		// A null host activator list is treated as empty.
		this.hostActivators = (activators == null) ? Collections.emptyList() : activators;
		this.context = context;
		this.properties = properties;
		this.metrics = metrics;
	}

	/**
	 * The framework that was built last, as a host's proxy components reach it.
	 */
	public static FrameworkInstance getInstance() {
		return instance;
	}

	public FrameworkInstance build() {
		// Settings are set before anything else reads them. The crash handler replaces the
		// process-wide default uncaught exception handler.
		ApkSettings.properties = properties;
		ApkSettings.init();
		CrashHandler crashHandler = new CrashHandler();
		crashHandler.mContext = context;
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);

		// These objects are wired to each other before any revision exists, because createRevision
		// passes modules, hooks and serviceClassTracker into every BundleRevision.
		hooks = new CompositeLoaderHook();
		resolver = new DynamicImportLoader(this);
		modules = new ResourceContext(new BundleUrlPolicy(this), resolver);
		modules.addListener((ClassSpaceResolver) resolver.getResolverHook());
		modules.addListener(new BundleStateListener(this));
		resolver.setClassManager(hooks);
		serviceClassTracker = new ServiceClassTracker(this);
		resolver.setBundleManager(serviceClassTracker);
		repository = new DiskBundleRepository(new File(context.getFilesDir(), "apkplug"));
		repository.setFramework(this);

		// The system bundle exports only SYSTEM_PACKAGES. Being id 0, it gets no file wire in
		// createRevision.
		SystemBundleInfo archive = new SystemBundleInfo(this);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Export-Package", SYSTEM_PACKAGES);
		archive.setHeaders(headers);
		BundleRecord record = new ApplicationBundle(this, archive, createRevision(archive));
		BundleImpl system = new BundleImpl(this, record);
		// It is put in the map before the activators start, so that systemService and checkRunning
		// can see it. Its STARTING state already lets activators install bundles.
		bundles.put(0L, system);
		BundleContext systemContext = new BundleContextImpl(this, system);
		record.setBundleContext(systemContext);
		record.setState(Bundle.STARTING);

		ImportTracker importTracker = new ImportTracker(this);
		tracker = new ActivityLifecycleTracker(this);
		// Stale records are pruned before the tracker starts receiving activity callbacks.
		tracker.pruneStaleRecords();
		getApplication().registerActivityLifecycleCallbacks(tracker);
		ControlActivator control = new ControlActivator(this);
		FrameworkInstanceBundle frameworkInstance = new FrameworkInstanceBundle(this);
		activators.addAll(Arrays.asList(importTracker, serviceClassTracker, tracker, control,
				new PluginActivityBundle(this, hooks, importTracker, tracker),
				new ServiceProxy(this, serviceClassTracker), new PluginManager(this), frameworkInstance,
				new LicenseCheckBundle(this), new AuthBundleActivator(this), new ShutdownBundle(this)));
		// A failing activator is logged and reported as a FrameworkEvent.ERROR; the remaining ones
		// still start.
		for (BundleActivator activator : activators) {
			startActivator(activator, system);
		}
		// The framework's own checkers go before any host activator could register one of its own.
		new EventHandler(this, Looper.getMainLooper(), (AuthChecker) systemService(AuthChecker.class))
				.sendEmptyMessage(0);
		((ShutdownScheduler) systemService(ShutdownScheduler.class)).shutdown();
		((AuthChecker2) systemService(AuthChecker2.class)).checkAuthorization();
		// Host activators are appended to activators, so shutdown stops them too, and before the
		// internal ones.
		for (Object activator : hostActivators) {
			activators.add((BundleActivator) activator);
			startActivator((BundleActivator) activator, system);
		}
		// ACTIVE is set only after every activator has run; then the stored bundles are started.
		record.setState(Bundle.ACTIVE);

		restoreBundles();
		control.startAutoBundles();

		fireFrameworkEvent(FrameworkEvent.STARTED, system, null);
		// Published only after startup has finished.
		instance = frameworkInstance;
		return frameworkInstance;
	}

	private void startActivator(BundleActivator activator, BundleImpl system) {
		try {
			activator.start(system.getRecord().getBundleContext());
		} catch (Exception e) {
			error("Unable to start " + activator, e);
			fireFrameworkEvent(FrameworkEvent.ERROR, system, e);
		}
	}

	/**
	 * Bundles are installed and started only while the system bundle starts or is active.
	 */
	private void checkRunning() throws BundleException {
		// Bundle states are single bits, so this test accepts STARTING or ACTIVE. STOPPING, and
		// RESOLVED after shutdown, both fail.
		if ((getFrameworkStatus() & (Bundle.STARTING | Bundle.ACTIVE)) == 0) {
			throw new BundleException("The framework is not running");
		}
	}

	private Object systemService(Class cls) {
		// Goes through the system bundle's own context, so the class must have been registered as
		// a service by one of the activators.
		BundleContext systemContext = bundles.get(0L).getRecord().getBundleContext();
		return systemContext.getService(systemContext.getServiceReference(cls.getName()));
	}

	/**
	 * The stored bundles are announced as INSTALLED again, and those that were active start, lowest
	 * start level first.
	 */
	private void restoreBundles() {
		List<BundleImpl> restored = new ArrayList<BundleImpl>();
		for (BundleArchive archive : repository.getBundles()) {
			try {
				// The id is raised before the uninstalled check, so the ids of removed archives
				// are not handed out again either.
				nextBundleId = Math.max(nextBundleId, archive.getId() + 1);
				archive.setContext(this);
				// An archive stored as uninstalled is deleted now instead of being restored. Any
				// failure here skips only that archive.
				if (archive.getArchiveVersion() == Bundle.UNINSTALLED) {
					repository.removeBundle(archive);
					continue;
				}
				repository.purgeBundle(archive);
				BundleImpl bundle = createBundle(archive);
				restored.add(bundle);
				fireBundleEvent(BundleEvent.INSTALLED, bundle);
			} catch (Exception e) {
				error("Unable to restore bundle " + archive.getId(), e);
			}
		}
		// Started in ascending start level, and only archives whose stored state is ACTIVE. A
		// failed start becomes a FrameworkEvent.ERROR, and the loop goes on.
		Collections.sort(restored, new StartLevelAscComparator(this));
		for (BundleImpl bundle : restored) {
			if (bundle.getRecord().getArchiveVersion() == Bundle.ACTIVE) {
				try {
					startBundle(bundle);
				} catch (BundleException e) {
					fireFrameworkEvent(FrameworkEvent.ERROR, bundle, e);
				}
			}
		}
	}

	private BundleRevision createRevision(BundleArchive archive) {
		// The revision is the archive count minus one. For example, bundle 5 with three stored
		// contents gets revision 2, module id "5.2" and native libraries under data file "lib2".
		int revision = archive.getArchiveCount() - 1;
		List<ModuleWire> wires = new ArrayList<ModuleWire>();
		List<ModuleCapability> libraries = new ArrayList<ModuleCapability>();
		Map headers;
		try {
			headers = archive.getHeaders(revision);
			if (archive.getId() != 0) {
				ModuleWire wire = new ModuleWire(new File(archive.getPath()));
				wires.add(wire);
				NativeLibraryEntry[] entries = NativeLibraryEntry.parse((String) headers.get("Bundle-NativeCode"));
				for (int i = 0; entries != null && i < entries.length; i++) {
					libraries.add(new ModuleCapability(entries[i], wire, archive.getDataFile("lib" + revision)));
				}
			}
		} catch (Exception e) {
			// Read failures surface as an unchecked IllegalStateException, not a BundleException.
			throw new IllegalStateException("Unable to read bundle " + archive.getId(), e);
		}
		BundleRevision module = new BundleRevision(this, hostClassLoader,
				context.getDir("dex", Context.MODE_PRIVATE).getPath(), modules, hooks, serviceClassTracker,
				archive.getId() + "." + revision, ManifestReader.readAttributes(headers),
				wires.toArray(new ModuleWire[wires.size()]),
				libraries.toArray(new ModuleCapability[libraries.size()]));
		// Every revision joins modules; updateBundle and uninstallBundle take revisions out again.
		modules.addModule(module);
		return module;
	}

	private BundleImpl createBundle(BundleArchive archive) {
		BundleImpl bundle = new BundleImpl(this, new BundleRecord(this, archive, createRevision(archive)));
		synchronized (lock) {
			bundles.put(archive.getId(), bundle);
		}
		return bundle;
	}

	InputStream openLocation(String location) throws IOException {
		// Drops everything up to the first ':' and opens the rest as a local path, whatever the
		// scheme. So "file:/sdcard/a.apk" opens "/sdcard/a.apk".
		return new FileInputStream(location.substring(location.indexOf(':') + 1));
	}

	/**
	 * Installs the bundle at the location ("scheme:path", or a path that becomes "file:path" as
	 * ControlActivator makes it). An installed bundle of that location is returned as it is, or
	 * updated from it when force is set; replace uninstalls a bundle of
	 * the same symbolic name first. The callback gets 4 and the bundle, or 0 and null when the
	 * install fails.
	 */
	public BundleImpl installBundle(String location, installCallback callback, boolean replace,
			boolean force) {
		// For example, "/data/x.jar" becomes "file:/data/x.jar".
		location = (location.indexOf(':') < 0) ? "file:" + location : location;
		BundleImpl bundle = null;
		boolean installed = false;
		try {
			checkRunning();
			synchronized (lock) {
				// The loop doesn't stop at the first match, so if several bundles share the
				// location, the one with the highest id is used.
				for (BundleImpl b : bundles.values()) {
					if (location.equals(b.getLocation())) {
						bundle = b;
					}
				}
				// An existing bundle is updated only with force; without it, it is returned
				// unchanged and no event fires.
				if (bundle != null && force) {
					updateBundle(bundle, openLocation(location));
				} else if (bundle == null) {
					// The archive is stored under nextBundleId, but the counter moves only after
					// the bundle is created, so a failed install leaves that id free.
					BundleArchive archive = repository.installBundle(nextBundleId, location,
							openLocation(location));
					try {
						// The symbolic name comes from the new content, so with replace, an older
						// bundle of that name is uninstalled before the new one joins the map.
						BundleImpl old = findBundle(archive.getSymbolicName(archive.getArchiveCount() - 1));
						if (replace && old != null) {
							uninstallBundle(old);
						}
						bundle = createBundle(archive);
					} catch (Exception e) {
						// The stored archive is removed again, so the store holds no bundle that
						// is missing from the map.
						repository.removeBundle(archive);
						throw e;
					}
					nextBundleId++;
					bundle.getRecord().setStartLevel(getInitialBundleStartLevel());
					installed = true;
				}
			}
		} catch (Exception e) {
			// Failures are logged, not thrown. The caller learns the outcome only from the
			// returned bundle and the callback.
			error("Unable to install " + location, e);
		}
		if (installed) {
			// Fired outside lock, and only for a newly created bundle.
			fireBundleEvent(BundleEvent.INSTALLED, bundle);
		}
		if (callback != null) {
			callback.callback(bundle == null ? 0 : 4, bundle);
		}
		return bundle;
	}

	/**
	 * An APK installs like a jar: the store reads its manifest, package name and versionName.
	 */
	public BundleImpl installApkBundle(String location, installCallback callback, boolean replace,
			boolean force) {
		return installBundle(location, callback, replace, force);
	}

	/**
	 * 1 when the first version is newer, 0 when equal, -1 when older, and 2 when either isn't an
	 * OSGi version.
	 */
	public int compareVersion(String version1, String version2) {
		try {
			// Versions compare by their numeric parts, so "1.2" against "1.10" gives -1.
			int c = Version.parseVersion(version1).compareTo(Version.parseVersion(version2));
			return c > 0 ? 1 : c < 0 ? -1 : 0;
		} catch (IllegalArgumentException e) {
			return 2;
		}
	}

	/**
	 * Resolves the bundle, then runs its Bundle-Activator through its own class loader with its
	 * BundleContext. An import that nothing exports fails the start, naming the package.
	 */
	public void startBundle(BundleImpl bundle) throws BundleException {
		checkRunning();
		BundleRecord record = bundle.getRecord();
		synchronized (lock) {
			// Starting an ACTIVE bundle does nothing. An uninstalled one throws an unchecked
			// exception, not a BundleException.
			if (record.getState() == Bundle.ACTIVE) {
				return;
			}
			if (record.getState() == Bundle.UNINSTALLED) {
				throw new IllegalStateException("Bundle " + bundle.getBundleId() + " is uninstalled");
			}
			BundleRevision revision = record.getCurrentRevision();
			try {
				if (System.getSecurityManager() != null) {
					AccessController.doPrivileged(new BundlePermissionAction(new URL(bundle.getLocation()), bundle));
				}
				// ResolutionException.getKey names the import that nothing exports.
				resolver.resolveModule(revision);
			} catch (ResolutionException e) {
				throw new BundleException("Unresolved package in bundle " + bundle.getBundleId() + ": "
						+ e.getKey(), e);
			} catch (Exception e) {
				throw new BundleException("Bundle " + bundle.getBundleId() + " may not import or export", e);
			}
			// STARTING is set under lock, but the event and the activator run outside it.
			record.setState(Bundle.STARTING);
		}
		fireBundleEvent(BundleEvent.STARTING, bundle);
		BundleContext bundleContext = new BundleContextImpl(this, bundle);
		record.setBundleContext(bundleContext);
		try {
			// The activator class is loaded through the revision's own class loader. When there is
			// none, the bundle becomes ACTIVE without running any code. Any Throwable releases
			// what the activator registered or used so far and leaves the bundle RESOLVED.
			record.setActivator(record.getArchive().createActivator(record.getCurrentRevision().getClassLoader()));
			if (record.getActivator() != null) {
				record.getActivator().start(bundleContext);
			}
		} catch (Throwable e) {
			release(bundle);
			record.setState(Bundle.RESOLVED);
			throw new BundleException("Activator start error in bundle " + bundle.getBundleId(), e);
		}
		record.setState(Bundle.ACTIVE);
		// Storing ACTIVE is what makes restoreBundles start the bundle on the next build.
		record.persistActiveState();
		fireBundleEvent(BundleEvent.STARTED, bundle);
	}

	/**
	 * Runs the activator's stop, then unregisters the bundle's services, releases those it uses and
	 * drops its listeners. persist false keeps the bundle marked active in the store, as at shutdown.
	 */
	void stopBundle(BundleImpl bundle, boolean persist) throws BundleException {
		BundleRecord record = bundle.getRecord();
		// Only an ACTIVE bundle is stopped; every other state returns quietly.
		if (record.getState() != Bundle.ACTIVE) {
			return;
		}
		record.setState(Bundle.STOPPING);
		fireBundleEvent(BundleEvent.STOPPING, bundle);
		// A stop failure is held until the cleanup and the STOPPED event are done, then thrown.
		Throwable failure = null;
		try {
			if (record.getActivator() != null) {
				record.getActivator().stop(record.getBundleContext());
			}
		} catch (Throwable e) {
			failure = e;
		}
		release(bundle);
		record.setState(Bundle.RESOLVED);
		if (persist) {
			record.persistResolvedState();
		}
		fireBundleEvent(BundleEvent.STOPPED, bundle);
		if (failure != null) {
			throw new BundleException("Activator stop error in bundle " + bundle.getBundleId(), failure);
		}
	}

	private void release(BundleImpl bundle) {
		BundleRecord record = bundle.getRecord();
		// Always reads index 0 until the count reaches zero, so the loop ends only because each
		// unregister takes its component out of the record.
		while (record.getComponentCount() > 0) {
			record.getComponent(0).unregister();
		}
		// Service-use records are dropped outright, whatever their counts.
		ServiceReference[] used = getServicesInUse(bundle);
		for (int i = 0; used != null && i < used.length; i++) {
			record.removeServiceRecord(used[i]);
		}
		synchronized (lock) {
			// Removes every listener entry the bundle owns, compared by identity, from all three
			// lists.
			for (List<Object[]> listeners : Arrays.asList(bundleListeners, frameworkListeners, serviceListeners)) {
				for (Iterator<Object[]> it = listeners.iterator(); it.hasNext(); ) {
					if (it.next()[0] == bundle) {
						it.remove();
					}
				}
			}
		}
		record.setActivator(null);
	}

	/**
	 * The new content becomes the bundle's current revision and the old module goes, which unwires
	 * its importers. An active bundle is stopped first and started again.
	 */
	void updateBundle(BundleImpl bundle, InputStream in) throws BundleException {
		BundleRecord record = bundle.getRecord();
		// Captured before stopBundle changes the state.
		boolean active = record.getState() == Bundle.ACTIVE;
		stopBundle(bundle, false);
		try {
			synchronized (lock) {
				// The old revision is saved before the new one is added, so only the old module
				// leaves modules. INSTALLED makes the next start resolve again.
				BundleRevision old = record.getCurrentRevision();
				repository.updateBundle(record.getArchive(), in);
				record.addRevision(createRevision(record.getArchive()));
				modules.removeModule(old);
				record.setState(Bundle.INSTALLED);
			}
		} catch (Exception e) {
			// On failure the bundle stays stopped, even if it was active.
			throw new BundleException("Unable to update bundle " + bundle.getBundleId(), e);
		}
		fireBundleEvent(BundleEvent.UPDATED, bundle);
		if (active) {
			startBundle(bundle);
		}
	}

	void uninstallBundle(BundleImpl bundle) throws BundleException {
		BundleRecord record = bundle.getRecord();
		stopBundle(bundle, false);
		synchronized (lock) {
			// The removal is persisted before the modules and the archive go. Every revision is
			// removed, not just the current one.
			record.markRemovalPending();
			record.persistRemovalState();
			for (BundleRevision revision : record.getRevisions()) {
				modules.removeModule(revision);
			}
			record.setState(Bundle.UNINSTALLED);
			bundles.remove(bundle.getBundleId());
			try {
				repository.removeBundle(record.getArchive());
			} catch (Exception e) {
				// A store failure is logged, and the uninstall still completes.
				error("Unable to remove bundle " + bundle.getBundleId(), e);
			}
		}
		record.releaseArchive();
		fireBundleEvent(BundleEvent.UNINSTALLED, bundle);
	}

	/**
	 * The installed bundle of that symbolic name (a header's directives aside) with the lowest id,
	 * or null.
	 */
	public BundleImpl findBundle(String symbolicName) {
		// Directives are stripped from the header, e.g. ";singleton:=true". Because the map
		// iterates by id, the first match has the lowest id. A null name matches nothing.
		String name = ManifestReader.symbolicName(symbolicName);
		synchronized (lock) {
			for (BundleImpl bundle : bundles.values()) {
				if (name != null && name.equals(bundle.getSymbolicName())) {
					return bundle;
				}
			}
		}
		return null;
	}

	/**
	 * Wires the revision's import of a package (as a dynamic import does) when a bundle exports it
	 * at the version or above; with checkOnly it only tells whether one does.
	 */
	public boolean findExportVersion(BundleRevision revision, String pkgName, int[] version, boolean checkOnly) {
		BundleRevision exporter = resolver.resolveImport(pkgName, version);
		if (exporter != null && !checkOnly) {
			// A copy one longer replaces the attribute, holding {package, version, exporter} as
			// its new last entry.
			Object[][] imports = ModuleResolver.getImports(revision);
			Object[][] added = Arrays.copyOf(imports, imports.length + 1);
			added[imports.length] = new Object[]{pkgName, version, exporter};
			revision.setAttribute("imports", added);
		}
		return exporter != null;
	}

	public Bundle[] findImportingBundles(ExportedPackageImpl pkg) {
		List<Bundle> importers = new ArrayList<Bundle>();
		BundleRevision exporter = ((BundleImpl) pkg.getExportedBundle()).getRecord().getCurrentRevision();
		// Among the modules wired to the exporter's current revision, keeps those whose wire for
		// this package leads to it. Each kept module id, such as "5.2", is turned back into a
		// bundle id.
		List found = ModuleResolver.findImporters(modules, exporter);
		for (int i = 0; found != null && i < found.size(); i++) {
			if (exporter == ModuleResolver.getExporter((BundleRevision) found.get(i), pkg.getName())) {
				importers.add(getBundle(BundleRecord.parseBundleId(((BundleRevision) found.get(i)).getId())));
			}
		}
		return importers.toArray(new Bundle[importers.size()]);
	}

	public Context getContext() {
		return context;
	}

	public Context getHostContext() {
		return getContext();
	}

	/**
	 * The host Activity the framework was started from; null when it was started from the
	 * Application.
	 */
	public Activity getActivity() {
		// Null when the context isn't an Activity, as when the framework is started from the
		// Application.
		return (context instanceof Activity) ? (Activity) context : null;
	}

	public ActivityInfo getActivityRecord() {
		return (ActivityInfo) ReflectUtil.getFieldValue(Activity.class.getName(), getActivity(), "mActivityInfo");
	}

	public Application getApplication() {
		return (Application) context.getApplicationContext();
	}

	public ApplicationInfo getApplicationInfo() {
		return context.getApplicationInfo();
	}

	public DisplayMetrics getMetrics() {
		return metrics;
	}

	public void setMetrics(DisplayMetrics metrics) {
		this.metrics = metrics;
	}

	public PropertyInstance getProperties() {
		return properties;
	}

	public PropertyInstance getSettings() {
		return properties;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public int getInitialBundleStartLevel() {
		// Every newly installed bundle starts at start level 1.
		return 1;
	}

	/**
	 * The system bundle's state: ACTIVE while running, RESOLVED after shutdown.
	 */
	public int getFrameworkStatus() {
		return bundles.get(0L).getState();
	}

	public Bundle getBundle(long id) {
		synchronized (lock) {
			return bundles.get(id);
		}
	}

	public Bundle[] getBundles() {
		synchronized (lock) {
			List<Bundle> list = new ArrayList<Bundle>(bundles.values());
			// Copied and sorted under lock, so callers get an array that later installs don't
			// change.
			Collections.sort(list, new BundleIdComparator(this));
			return list.toArray(new Bundle[list.size()]);
		}
	}

	public File getDataFile(BundleImpl bundle, String filename) {
		try {
			return bundle.getRecord().getArchive().getDataFile(filename);
		} catch (Exception e) {
			error("Unable to get data file " + filename, e);
			return null;
		}
	}

	/**
	 * Stops the bundles, highest start level first, then the system bundle's activators in reverse.
	 * The stored bundles keep their active state for the next start.
	 */
	public void shutdown() {
		BundleImpl system = bundles.get(0L);
		// Runs only from ACTIVE. Setting STOPPING at once makes checkRunning refuse installs and
		// starts during shutdown.
		if (system.getState() != Bundle.ACTIVE) {
			return;
		}
		system.getRecord().setState(Bundle.STOPPING);
		List<BundleImpl> list = new ArrayList<BundleImpl>();
		synchronized (lock) {
			list.addAll(bundles.values());
		}
		list.remove(system);
		Collections.sort(list, new StartLevelDescComparator(this));
		for (BundleImpl bundle : list) {
			try {
				// persist false keeps ACTIVE in the store, so restoreBundles restarts these
				// bundles later.
				stopBundle(bundle, false);
			} catch (BundleException e) {
				error("Unable to stop bundle " + bundle.getBundleId(), e);
			}
		}
		BundleContext systemContext = system.getRecord().getBundleContext();
		// Reverse order stops the host activators before the internal ones.
		for (int i = activators.size() - 1; i >= 0; i--) {
			try {
				activators.get(i).stop(systemContext);
			} catch (Exception e) {
				error("Unable to stop " + activators.get(i), e);
			}
		}
		getApplication().unregisterActivityLifecycleCallbacks(tracker);
		release(system);
		system.getRecord().setState(Bundle.RESOLVED);
	}

	public ServiceRegistration registerService(BundleImpl bundle, String[] classes, Object service,
			Dictionary properties) {
		BundleComponent component;
		synchronized (lock) {
			// The id is taken under lock, so ids follow registration order; getServiceReferences
			// sorts by them.
			component = new BundleComponent(this, bundle, classes, nextServiceId++, service, properties);
			bundle.getRecord().addComponent(component);
		}
		fireServiceEvent(ServiceEvent.REGISTERED, component);
		return component;
	}

	void unregisterService(BundleImpl bundle, BundleComponent component) {
		// Fired before removal, so listeners still see the service registered. Afterwards every
		// bundle's use record of it is dropped.
		fireServiceEvent(ServiceEvent.UNREGISTERING, component);
		synchronized (lock) {
			bundle.getRecord().removeComponent(component);
			for (BundleImpl user : bundles.values()) {
				user.getRecord().removeServiceRecord(component);
			}
		}
	}

	/**
	 * The registered services of that class (all with a null class) that match the filter, in the
	 * order they were registered; null when none does.
	 */
	public ServiceReference[] getServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
		// The filter is parsed first, so a syntax error throws before anything is scanned.
		ServiceFilter serviceFilter = (filter == null) ? null : new ServiceFilter(filter);
		List<ServiceReference> refs = new ArrayList<ServiceReference>();
		for (BundleComponent component : components()) {
			// objectClass holds the String[] of class names given at registration.
			if ((clazz == null || Arrays.asList((String[]) component.getProperty("objectClass")).contains(clazz))
					&& (serviceFilter == null || serviceFilter.match(component))) {
				refs.add(component);
			}
		}
		Collections.sort(refs, new Comparator<ServiceReference>() {
			public int compare(ServiceReference a, ServiceReference b) {
				return ((Long) a.getProperty("service.id")).compareTo((Long) b.getProperty("service.id"));
			}
		});
		// Null, not an empty array, when nothing matches.
		return refs.isEmpty() ? null : refs.toArray(new ServiceReference[refs.size()]);
	}

	private List<BundleComponent> components() {
		List<BundleComponent> list = new ArrayList<BundleComponent>();
		// Copied under lock, so the filter matching runs without holding it.
		synchronized (lock) {
			for (BundleImpl bundle : bundles.values()) {
				for (int i = 0; i < bundle.getRecord().getComponentCount(); i++) {
					list.add(bundle.getRecord().getComponent(i));
				}
			}
		}
		return list;
	}

	ServiceReference[] getRegisteredServices(BundleImpl bundle) {
		List<ServiceReference> refs = new ArrayList<ServiceReference>();
		for (int i = 0; i < bundle.getRecord().getComponentCount(); i++) {
			refs.add(bundle.getRecord().getComponent(i));
		}
		return refs.isEmpty() ? null : refs.toArray(new ServiceReference[refs.size()]);
	}

	ServiceReference[] getServicesInUse(BundleImpl bundle) {
		List<ServiceReference> refs = new ArrayList<ServiceReference>();
		for (Iterator it = bundle.getRecord().getServiceRecordKeys(); it.hasNext(); ) {
			refs.add((ServiceReference) it.next());
		}
		return refs.isEmpty() ? null : refs.toArray(new ServiceReference[refs.size()]);
	}

	Bundle[] getUsingBundles(BundleComponent component) {
		List<Bundle> users = new ArrayList<Bundle>();
		synchronized (lock) {
			for (BundleImpl bundle : bundles.values()) {
				if (bundle.getRecord().getServiceRecord(component) != null) {
					users.add(bundle);
				}
			}
		}
		return users.isEmpty() ? null : users.toArray(new Bundle[users.size()]);
	}

	/**
	 * The service object for the bundle, counting its use; null once the service is unregistered.
	 */
	public Object getService(BundleImpl bundle, ServiceReference ref) {
		BundleComponent component = (BundleComponent) ref;
		synchronized (lock) {
			// An unregistered service yields null.
			if (!component.isRegistered()) {
				return null;
			}
			ServiceRegistrationRecord record = bundle.getRecord().getServiceRecord(ref);
			// The first use caches component.getService() for this bundle, and later calls return
			// that same object. Two gets, for example, leave refCount 2.
			if (record == null) {
				record = new ServiceRegistrationRecord();
				record.serviceObject = component.getService();
				bundle.getRecord().putServiceRecord(ref, record);
			}
			record.refCount++;
			return record.serviceObject;
		}
	}

	/**
	 * Counts one use less; the bundle's record of the service goes at zero. Null when the bundle
	 * did not use the service.
	 */
	public Object ungetService(BundleImpl bundle, ServiceReference ref) {
		synchronized (lock) {
			ServiceRegistrationRecord record = bundle.getRecord().getServiceRecord(ref);
			// At zero the record is removed. The return value is the record, not the service
			// object.
			if (record != null && --record.refCount <= 0) {
				bundle.getRecord().removeServiceRecord(ref);
			}
			return record;
		}
	}

	public void addBundleListener(Bundle bundle, BundleListener listener) {
		synchronized (lock) {
			// The third slot stays null, because bundle and framework listeners take no filter.
			// Adding the same listener twice delivers each event to it twice.
			bundleListeners.add(new Object[]{bundle, listener, null});
		}
	}

	public void addFrameworkListener(Bundle bundle, FrameworkListener listener) {
		synchronized (lock) {
			frameworkListeners.add(new Object[]{bundle, listener, null});
		}
	}

	/**
	 * A listener added again keeps only its new filter.
	 */
	public void addServiceListener(BundleImpl bundle, ServiceListener listener, String filter)
			throws InvalidSyntaxException {
		// The filter is parsed before the old entry goes, so a bad filter leaves the previous
		// registration in place.
		ServiceFilter serviceFilter = (filter == null) ? null : new ServiceFilter(filter);
		synchronized (lock) {
			removeServiceListener(listener);
			serviceListeners.add(new Object[]{bundle, listener, serviceFilter});
		}
	}

	public void removeBundleListener(BundleListener listener) {
		remove(bundleListeners, listener);
	}

	public void removeFrameworkListener(FrameworkListener listener) {
		remove(frameworkListeners, listener);
	}

	public void removeServiceListener(ServiceListener listener) {
		remove(serviceListeners, listener);
	}

	private void remove(List<Object[]> listeners, EventListener listener) {
		synchronized (lock) {
			for (Iterator<Object[]> it = listeners.iterator(); it.hasNext(); ) {
				// Compared by identity, and every matching entry is removed.
				if (it.next()[1] == listener) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Synchronous bundle listeners hear the event first, then the others, which don't hear
	 * STARTING and STOPPING; all on the calling thread.
	 */
	void fireBundleEvent(int type, Bundle bundle) {
		BundleEvent event = new BundleEvent(type, bundle);
		List<Object[]> first = new ArrayList<Object[]>();
		List<Object[]> then = new ArrayList<Object[]>();
		// A snapshot lets listeners add or remove listeners during delivery without changing this
		// round. For STARTING and STOPPING only synchronous listeners are collected.
		for (Object[] entry : snapshot(bundleListeners)) {
			if (entry[1] instanceof SynchronousBundleListener) {
				first.add(entry);
			} else if (type != BundleEvent.STARTING && type != BundleEvent.STOPPING) {
				then.add(entry);
			}
		}
		first.addAll(then);
		deliver(first, bundleDispatcher, event);
	}

	void fireServiceEvent(int type, ServiceReference ref) {
		List<Object[]> matching = new ArrayList<Object[]>();
		for (Object[] entry : snapshot(serviceListeners)) {
			// An entry without a filter hears every service event.
			if (entry[2] == null || ((ServiceFilter) entry[2]).match(ref)) {
				matching.add(entry);
			}
		}
		deliver(matching, serviceDispatcher, new ServiceEvent(type, ref));
	}

	void fireFrameworkEvent(int type, Bundle bundle, Throwable throwable) {
		deliver(snapshot(frameworkListeners), frameworkDispatcher, new FrameworkEvent(type, bundle, throwable));
	}

	private List<Object[]> snapshot(List<Object[]> listeners) {
		synchronized (lock) {
			return new ArrayList<Object[]>(listeners);
		}
	}

	private void deliver(List<Object[]> listeners, EventDelivery dispatcher, EventObject event) {
		for (Object[] entry : listeners) {
			try {
				// Each failure is logged and delivery goes on, so one failing listener doesn't
				// keep the rest from hearing the event.
				dispatcher.deliver((EventListener) entry[1], event);
			} catch (Throwable e) {
				Log.e(TAG, "Listener failed on " + event, e);
			}
		}
	}

	static void debug(String message) {
		DebugLog.debug(Framework.class, message);
	}

	static void warn(String message) {
		Log.w(TAG, message);
	}

	static void error(String message, Exception e) {
		Log.e(TAG, message, e);
	}

	static void log(String message, Exception e) {
		Log.w(TAG, message, e);
	}
}
