package org.synebex;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Runtime state of one installed bundle: its archive, its revisions with the newest last, its
 * state, activator, components and service registration records.
 */
public class BundleRecord {
	private BundleArchive archive = null;
	private BundleRevision[] revisions = null;
	private int state = 0;
	private BundleActivator activator = null;
	private BundleContext bundleContext = null;
	protected BundleContextWrapper androidContext = null;
	protected Application application = null;
	private boolean removalPending = false;
	private List components = null;
	private Map serviceRecords = null;
	private CustomViewFactory moduleLoader = null;
	private BundlePackageManager packageManager = null;
	private  Object classLoader=null;
	protected Framework oscar = null;
	private Instrumentation instr = null;
	
	protected BundleRecord(Framework oscar,  BundleArchive archive, BundleRevision revision) {
		this.archive = archive;

		if (revision == null) {
			// With no revision the array is empty, and getCurrentRevision would then throw until
			// addRevision is called.
			this.revisions = new BundleRevision[0];
		} else {
			this.revisions = new BundleRevision[] { revision };
		}

		this.oscar = oscar;
		state = Bundle.INSTALLED;
		removalPending = false;
		activator = null;
		bundleContext = null;
		components = new ArrayList();
		serviceRecords = new HashMap();
		instr = new Instrumentation();
		// Must run after oscar is assigned, because getAndroidContext builds the context from it.
		packageManager = new BundlePackageManager(getAndroidContext());
	}
	
	/**
	 * Takes the digits before the first dot, so "12.jar" gives 12 and "12" gives 12; input that is
	 * not numeric gives -1. A null name is not caught and throws.
	 */
	public static long parseBundleId(String bundleName) {
		long bundleId = -1;
		try {
			bundleId = Long
					.parseLong(bundleName.indexOf('.') >= 0 ? bundleName
							.substring(0, bundleName.indexOf('.'))
							: bundleName);
		} catch (NumberFormatException e) {
		}
		return bundleId;
	}

	/**
	 * This method reads the start level from the bundle archive.
	 * 
	 * @param defaultValue
	 *            - defaultValue to use if the read fails.
	 * 
	 * @return startLevel.
	 */
	public int readStartLevel(int defaultValue) {
		int startLevel = defaultValue;

		try {
			startLevel = archive.getStartLevel();
		} catch (Exception e) {
			Framework.error("Unable to read start level.", e);
		}
		return startLevel;
	}
	/**
	 * @return the androidContext
	 */
	public BundleContextWrapper getAndroidContext() {
		// Created lazily and again after releaseArchive clears it.
		if (androidContext == null) {
			this.androidContext = new BundleContextWrapper(oscar,
					oscar.getContext(), this);
		}
		return androidContext;
	}
	
	/**
	 * @return the bundleContext
	 */
	public BundleContext getBundleContext() {
		return bundleContext;
	}

	/**
	 * @return the application
	 */
	public Application getApplication() {
		// Built once; falls back to the platform Application class when the manifest names none or
		// names that same class. onCreate runs only when creation succeeds, and on failure null is
		// returned and creation is tried again on the next call.
		if (application == null) {
			String appClassName = Application.class.getCanonicalName();
			// getApplicationInfo returns null when the archive cannot be read, which would throw
			// here.
			if ((getApplicationInfo().className != null)
					&& (!getApplicationInfo().className.equals(Application.class
							.getCanonicalName()))) {
				appClassName = getApplicationInfo().className;
				
			}
			try {
				Application app = instr
						.newApplication(getCurrentRevision().getClassLoader(),
								appClassName, (Context) getAndroidContext());
				if (app != null) {
					application = app;
					application.onCreate();
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return application;
	}

	/**
	 * This method returns a class loader for this bundle.
	 * 
	 * @param appContext
	 *            the application (the bundle) context of the bundle
	 * @param aInfo
	 *            the application information of the application
	 * @return the class loader for the application
	 */
	public Object getClassLoader(Context appContext, ApplicationInfo aInfo) {
		// Cached after the first success; the arguments of later calls are ignored. If creation
		// fails, null is returned and creation is retried next time.
		if (classLoader != null)
			return classLoader;
		try {
			classLoader = ClassLoaderFactory.createClassLoader(appContext, aInfo);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return classLoader;
	}
	
	/**
	 * @param bundleContext
	 *            the bundleContext to set
	 */
	public void setBundleContext(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	/**
	 * @return the current bundle archive.
	 */
	public BundleArchive getArchive() {
		return archive;
	}

	/**
	 * @param activator
	 *            the activator to set
	 */
	public void setActivator(BundleActivator activator) {
		this.activator = activator;
	}

	/**
	 * @param application
	 *            the application to set
	 */
	public void setApplication(Application application) {
		this.application = application;
	}

	/**
	 * @return the activator
	 */
	public BundleActivator getActivator() {
		return activator;
	}

	/**
	 * This method marks this bundle as pending removal.
	 */
	public void markRemovalPending() {
		this.removalPending = true;
		return;
	}

	/**
	 * This method returns all bundle revisions.
	 * 
	 * @return the bundle revisions.
	 */
	public BundleRevision[] getRevisions() {
		return revisions;
	}

	/**
	 * This method returns the current (most recent) bundle revision.
	 * 
	 * @return the current bundle revision.
	 */
	public BundleRevision getCurrentRevision() {
		// Newest revision is the last element; throws on an empty array.
		return revisions[revisions.length - 1];
	}

	/**
	 * This method adds a bundle revision to this bundle implementation.
	 * 
	 * @param revision
	 *            the revision to add.
	 */
	public void addRevision(BundleRevision revision) {
		// Copies into an array one longer, so the revision appended last becomes current.
		BundleRevision[] newRevisions = new BundleRevision[revisions.length + 1];
		System.arraycopy(revisions, 0, newRevisions, 0, revisions.length);
		newRevisions[revisions.length] = revision;
		revisions = newRevisions;
	}

	/**
	 * This method returns the bundle identifier of the bundle archive.
	 * 
	 * @return the bundle identifier.
	 */
	public long getBundleId() {
		return archive.getId();
		
	}

	/**
	 * This method returns the icon of the current revision.
	 * 
	 * @return the bundle icon or null if it cannot be read.
	 */
	public Bitmap getBundle_icon() {
		Bitmap icon = null;
		try {
			// Like the other readers below, this uses the newest archive revision, count minus
			// one, and logs failures, returning null.
			icon = archive.getIcon(archive.getArchiveCount() - 1);
		} catch (Exception e) {
			Framework.error("Unable to read bundle icon.", e);
		}
		return icon;
	}

	/**
	 * Unlike the other readers, read errors are thrown to the caller rather than logged.
	 */
	public X509Certificate getCertigicate() throws IOException,
			CertificateException {

		return archive.getCertificate(archive.getArchiveCount() - 1);
	}

	public String getLocation() {

		String location = null;
		try {
			location = archive.getLocation();
		} catch (Exception e) {
			Framework.error("Unable to read location.", e);
		}
		return location;
	}

	/**
	 * This method returns the name of the current revision from the bundle
	 * archive.
	 * 
	 * @return the bundle name or null if it cannot be read.
	 */
	public String getName() {

		String name = null;
		try {
			name = getArchive().getName(archive.getArchiveCount() - 1);
		} catch (Exception e) {
			Framework.error("Unable to read getName", e);
		}
		return name;
	}

	/**
	 * This method returns the associated PackageInfo of the bundle.
	 * 
	 * @return the android PackageInfo object
	 */
	public PackageInfo getPackageInfo() {

		PackageInfo packageInfo = null;
		try {
			packageInfo = archive.getPackageInfo(archive
					.getArchiveCount() - 1);
		} catch (Exception e) {
			Framework.error("Unable to read PackageInfo", e);
		}
		return packageInfo;
	}

	/**
	 * This method returns the associated ApplicationInfo of the bundle.
	 * 
	 * @return the android ApplicationInfo object
	 */
	public ApplicationInfo getApplicationInfo() {

		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = archive.getApplicationInfo(archive
					.getArchiveCount() - 1);
		} catch (Exception e) {
			Framework.error("Unable to read ApplicationInfo", e);
		}
		return applicationInfo;
	}

	public String getPath() {
		String path = null;

		try {
			// Failures are dropped without logging and give null.
			path = archive.getPath();
		} catch (Exception e) {

		}

		return path;
	}

	public Resources getResources() {

		Resources resources = null;
		try {
			resources = archive.getResources(archive
					.getArchiveCount() - 1);
		} catch (Exception e) {
			Framework.error("Unable to read Resources", e);
		}
		return resources;
	}

	/**
	 * This method returns the bundle state.
	 * 
	 * @return the bundle state.
	 */
	public int getState() {
		return state;
	}

	public String getSymbolicName() {

		String symbolicName = null;
		try {
			symbolicName = getArchive().getSymbolicName(
					archive.getArchiveCount() - 1);
		} catch (Exception e) {
			Framework.error("Unable to read SymbolicName", e);
		}
		return symbolicName;
	}
	/**
	 * This method is called to know if bundle is pending to be removed.
	 * 
	 * @return false if the bundle is not pending to be removed.
	 */
	public boolean isRemovalPending() {
		return removalPending;
	}

	/**
	 * This method writes the start level to the bundle archive.
	 **/
	public void setStartLevel(int startLevel) {
		try {
			archive.setStartLevel(startLevel);
		} catch (Exception e) {
			Framework.error("Error writing to bundle archive.", e);
		}
	}
	/**
	 * This method sets the bundle state.
	 * 
	 * @param value
	 *            the bundle state.
	 */
	public void setState(int value) {
		state = value;
	}

	/**
	 * This method adds the bundle component to this record.
	 * 
	 * @param component
	 *            the bundle component being added to this record.
	 */
	public void addComponent(BundleComponent component) {
		components.add(component);
	}

	/**
	 * This method returns the bundle component from this record specified by
	 * index.
	 * 
	 * @param i
	 *            index of the bundle component to return from this record.
	 * @return the bundle component from this record specified by index or null
	 *         if no component exists for the specified index.
	 */
	public BundleComponent getComponent(int i) {
		BundleComponent component = null;
		try {
			// An index out of range yields null instead of throwing.
			component = (BundleComponent) components.get(i);
		} catch (IndexOutOfBoundsException ex) {
			// We just return null.
		}
		return component;
	}

	/**
	 * This method returns the associated service registration records.
	 * 
	 * @param ref
	 *            the service reference associated with the service registration
	 *            record.
	 * @return the service registration record associated with the specified
	 *         service reference.
	 */
	public ServiceRegistrationRecord getServiceRecord(ServiceReference ref) {
		return (ServiceRegistrationRecord) serviceRecords.get(ref);
	}

	/**
	 * This method returns a boolean indicating if the specified bundle revision
	 * exists within this bundle.
	 * 
	 * @param revision
	 *            the revision to verify is part of this bundle.
	 */
	public boolean hasRevision(BundleRevision revision) {
		boolean hasRevision = false;
		for (int i = 0; !hasRevision && i < revisions.length; i++) {
			// Compared by identity, not equals.
			if (revisions[i] == revision) {
				hasRevision = true;
			}
		}
		return hasRevision;
	}

	/**
	 * This method returns the headers in the bundle's manifest contained within
	 * the associated bundle archive.
	 * 
	 * @return the headers from the bundle's manifest.
	 */
	public Map getHeaders() {
		Map headers = null;
		try {
			// Read errors are dropped silently and give null, as in getManifest.
			headers = archive.getHeaders(archive.getArchiveCount() - 1);
		} catch (Exception ex) {
		}
		return headers;
	}

	/**
	 * This method returns the ManifestInfo from the bundle's associated bundle
	 * archive.
	 * 
	 * @return ManifestInfo from the bundle's bundle archive.
	 */
	public ManifestInfo getManifest() {
		ManifestInfo info = null;
		try {
			info = archive.getManifest(archive.getArchiveCount() - 1);
		} catch (Exception ex) {
		}
		return info;
	}

	/**
	 * This method writes the bundle persistent state to the bundle archive.
	 */
	public void persistActiveState() {
		try {
			archive.writeArchive(Bundle.ACTIVE);
		} catch (Exception e) {
			Framework.error("Error writing to bundle archive.", e);
		}
	}

	/**
	 * This method writes the bundle persistent state to the bundle archive.
	 */
	public void persistRemovalState() {
		try {
			archive.writeArchive(Bundle.UNINSTALLED);
		} catch (Exception e) {
			Framework.error("Error writing to bundle archive.", e);
		}
	}

	/**
	 * This method writes the bundle persistent state to the bundle archive.
	 */
	public void persistResolvedState() {
		try {
			archive.writeArchive(Bundle.INSTALLED);
		} catch (Exception e) {
			Framework.error("Error writing to bundle archive.", e);
		}
	}

	/**
	 * This method returns the count of the number of components from this
	 * record.
	 */
	public int getComponentCount() {
		return components.size();
	}

	/**
	 * This method returns the set of service records for the bundle container
	 * by this record.
	 * 
	 * @return the set of service records for the bundle container by this
	 *         record.
	 */
	public Iterator getServiceRecordKeys() {
		return serviceRecords.keySet().iterator();
	}

	/**
	 * This method removes the bundle component from this record.
	 * 
	 * @param component
	 *            the bundle component being removed from this record.
	 */
	public void removeComponent(BundleComponent component) {
		components.remove(component);
	}

	/**
	 * This method removes the associated service record for a bundle.
	 * 
	 * @param ref
	 *            the service reference associated with the service registration
	 *            record.
	 */
	public void removeServiceRecord(ServiceReference ref) {
		serviceRecords.remove(ref);
	}

	/**
	 * This method associates a service registration record with a service
	 * reference for the bundle associated with this record.
	 * 
	 * @param ref
	 *            the service reference associated with the service registration
	 *            record.
	 * @param record
	 *            the service registration record.
	 */
	public void putServiceRecord(ServiceReference ref,
			ServiceRegistrationRecord record) {
		serviceRecords.put(ref, record);
	}

	public void setModuleLoader(CustomViewFactory factory) {
		moduleLoader = factory;
	}
	
	public CustomViewFactory getModuleLoader(){
		return moduleLoader;
	}
	
	/**
	 * This method release the archive object and cleans up androidContext.
	 * This method allows the GC to reclaim the archive object and the context
	 * objects.
	 */
	public void releaseArchive() {
		// The archive reference itself is kept; only the context is cleared, so getAndroidContext
		// will build a new one.
		this.archive.dispose();
		this.androidContext = null;
	}

	/**
	 * This method returns the archive version of the associated bundle.
	 * 
	 * @return 2 if the archive version cannot be read.
	 */
	public int getArchiveVersion() {
		// Falls back to 2 when reading the archive fails.
		int version = 2;
		try {
			version = archive.getArchiveVersion();
		} catch (Exception e) {
			Framework.error("Error reading bundle archive.", e);
		}
		return version;
	}
}
