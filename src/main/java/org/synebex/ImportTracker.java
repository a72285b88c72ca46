/*
 * Keeps a list of (bundle id, name) pairs, filled by an ImportTrackerListener from each bundle's
 * activity header. It answers lookups by loading the named class through the matching bundle's
 * current revision class loader. start registers the tracker as the ClassLookupService and adds
 * the listener; stop only unregisters the service. Every access to the list synchronizes on the
 * list itself.
 */
package org.synebex;

import java.util.ArrayList;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ImportTracker implements BundleActivator, ClassLookupService {
    private ServiceRegistration registration = null;
    private Framework oscar = null;
    /**
     * Insertion order matters: a lookup by name alone returns the earliest matching entry.
     */
    private ArrayList<ImportEntry> imports = new ArrayList<>();

    public ImportTracker(Framework oscar) {
        this.oscar = oscar;
    }

    private boolean addImport(String b, String pkg) {
        // Returns false and adds nothing when the same bundle id and name are already present.
        if (findImport(b, pkg) != null) {
            return false;
        }
        synchronized (this.imports) {
            ImportEntry entry = new ImportEntry(this);
            entry.bundleId = b;
            entry.packageName = pkg;
            this.imports.add(entry);
        }
        return true;
    }

    private ImportEntry findImport(String b, String pkg) {
        synchronized (this.imports) {
            ImportEntry entry;
            for (int i = 0; i < this.imports.size(); i++) {
                entry = this.imports.get(i);
                if (entry.bundleId.equals(b) && entry.packageName.equals(pkg)) {
                    return entry;
                }
            }
            return null;
        }
    }

    final void removeImportsForBundle(String bundleId) {
        synchronized (this.imports) {
            for (int i = 0; i < this.imports.size(); i++) {
                ImportEntry entry = this.imports.get(i);
                if (entry.bundleId.equals(bundleId)) {
                    // Removing shifts later entries down one place, so the index is stepped back
                    // to re-examine the same slot. With [A, A, B], both A entries are removed.
                    this.imports.remove(entry);
                    i--;
                }
            }
        }
    }

    private ImportEntry findImportByPackage(String pkg) {
        synchronized (this.imports) {
            ImportEntry entry;
            for (int i = 0; i < this.imports.size(); i++) {
                entry = this.imports.get(i);
                if (entry.packageName.equals(pkg)) {
                    return entry;
                }
            }
            return null;
        }
    }

    public boolean registerImport(String b, String pkg) {
        return addImport(b, pkg);
    }

    @Override
    public Class loadImportedClass(String b, String className) {
        // The class name itself is the key, so it matches only if the listener recorded exactly
        // that string for bundle b.
        ImportEntry e = findImport(b, className);
        Class c = null;
        if (e != null) {
            // Ids were stored as decimal strings and are parsed back here. A bundle the framework
            // no longer knows yields null.
            BundleImpl bimpl = (BundleImpl) this.oscar.getBundle(Long.parseLong(e.bundleId));
            if (bimpl == null) {
                return null;
            }
            try {
                return bimpl.getRecord().getCurrentRevision().getClassLoader().loadClass(className);
            } catch (ClassNotFoundException e2) {
                return null;
            }
        }
        // Reached only when no entry matched, so the result is null.
        return c;
    }

    @Override
    public void start(BundleContext ctx) {
        this.registration = ctx.registerService(ClassLookupService.class.getName(), this, null);
        ctx.addBundleListener(new ImportTrackerListener(this));
    }

    @Override
    public void stop(BundleContext ctx) {
        this.registration.unregister();
    }

    @Override
    public Class loadClassByPackage(String pkg) {
        // Takes the earliest entry with this name from any bundle, so when two bundles record the
        // same name, the earlier registration wins.
        ImportEntry e = findImportByPackage(pkg);
        Class c = null;
        if (e != null) {
            BundleImpl bimpl = (BundleImpl) this.oscar.getBundle(Long.parseLong(e.bundleId));
            if (bimpl == null) {
                return null;
            }
            try {
                return bimpl.getRecord().getCurrentRevision().getClassLoader().loadClass(pkg);
            } catch (ClassNotFoundException e2) {
                return null;
            }
        }
        return c;
    }
}
