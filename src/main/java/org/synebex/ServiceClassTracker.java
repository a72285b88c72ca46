/*
 * Keeps a list of (bundle id, class name) pairs, filled by a ServiceClassTrackerListener from each
 * bundle's service and receiver headers. It loads a named class through the matching bundle's
 * current revision class loader. start registers the tracker as the ServiceClassLookupService and
 * adds the listener; stop only unregisters the service. Every access to the list synchronizes on
 * the list itself.
 */
package org.synebex;

import java.util.ArrayList;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class ServiceClassTracker implements BundleActivator, ServiceClassLookupService {
     private ServiceRegistration registration = null;
     private Framework oscar = null;
     /**
      * Service and receiver names share this one list, in insertion order.
      */
     private ArrayList<ServiceClassEntry> entries = new ArrayList<>();

     public ServiceClassTracker(Framework oscar) {
          this.oscar = oscar;
     }

     private boolean addEntry(String b, String pkg) {
          // Returns false and adds nothing when the same bundle id and class name are already
          // present, so a name listed under both headers is stored once.
          if (findEntry(b, pkg) != null) {
               return false;
          }
          synchronized (this.entries) {
               ServiceClassEntry entry = new ServiceClassEntry(this);
               entry.bundleId = b;
               entry.className = pkg;
               this.entries.add(entry);
          }
          return true;
     }

     private ServiceClassEntry findEntry(String b, String pkg) {
          synchronized (this.entries) {
               ServiceClassEntry entry;
               for (int i = 0; i < this.entries.size(); i++) {
                    entry = this.entries.get(i);
                    if (entry.bundleId.equals(b) && entry.className.equals(pkg)) {
                         return entry;
                    }
               }
               return null;
          }
     }

     final void removeEntriesForBundle(String bundleId) {
          synchronized (this.entries) {
               for (int i = 0; i < this.entries.size(); i++) {
                    ServiceClassEntry entry = this.entries.get(i);
                    if (entry.bundleId.equals(bundleId)) {
                         // Removing shifts later entries down, so the index is stepped back to
                         // re-examine the same slot. With [A, A, B], both A entries are removed.
                         this.entries.remove(entry);
                         i--;
                    }
               }
          }
     }

     private ServiceClassEntry findEntryByClassName(String pkg) {
          synchronized (this.entries) {
               ServiceClassEntry entry;
               for (int i = 0; i < this.entries.size(); i++) {
                    entry = this.entries.get(i);
                    if (entry.className.equals(pkg)) {
                         return entry;
                    }
               }
               return null;
          }
     }

     public boolean registerEntry(String b, String pkg) {
          return addEntry(b, pkg);
     }

     @Override
     public Class loadServiceClass(String b, String pkg) {
          // Matches only when this exact class name was recorded for bundle b.
          ServiceClassEntry e = findEntry(b, pkg);
          Class c = null;
          if (e != null) {
               // Ids were stored as decimal strings and are parsed back here. A bundle the
               // framework no longer knows yields null.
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
          // Reached only when no entry matched, so the result is null.
          return c;
     }

     @Override
     public void start(BundleContext ctx) {
          this.registration = ctx.registerService(ServiceClassLookupService.class.getName(), this, null);
          ctx.addBundleListener(new ServiceClassTrackerListener(this));
     }

     @Override
     public void stop(BundleContext ctx) {
          this.registration.unregister();
     }

     @Override
     public Class loadServiceClassByName(String className) {
          // Takes the earliest entry with this name from any bundle, so a class name recorded by
          // two bundles resolves to the earlier registration.
          ServiceClassEntry e = findEntryByClassName(className);
          Class c = null;
          if (e != null) {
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
          return c;
     }
}
