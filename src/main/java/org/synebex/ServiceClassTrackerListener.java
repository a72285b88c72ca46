/*
 * Keeps ServiceClassTracker's list in step with the bundle lifecycle. It registers every class
 * name from a bundle's service header and its receiver header under that bundle's id. As a
 * synchronous listener, it runs during the lifecycle operation itself.
 */
package org.synebex;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

class ServiceClassTrackerListener implements SynchronousBundleListener {
     final ServiceClassTracker tracker;

     ServiceClassTrackerListener(ServiceClassTracker serviceClassTracker) {
          this.tracker = serviceClassTracker;
     }

     @Override
     public void bundleChanged(BundleEvent evt) {
          String pkgs;
          String[] pkg;
          int i;
          // On an update the old entries are cleared before re-registering.
          if (BundleEvent.UNINSTALLED == evt.getType()) {
               this.tracker.removeEntriesForBundle(String.valueOf(evt.getBundle().getBundleId()));
          } else if (BundleEvent.INSTALLED == evt.getType() || BundleEvent.UPDATED == evt.getType()) {
               if (BundleEvent.UPDATED == evt.getType()) {
                    this.tracker.removeEntriesForBundle(String.valueOf(evt.getBundle().getBundleId()));
               }
               // Casts each event's bundle to BundleImpl to read its service header.
               pkgs = ((BundleImpl) evt.getBundle()).getBundleService();
               if (pkgs != null && pkgs != "") {
                    pkg = StringLists.split(pkgs);
                    for (i = 0; i < pkg.length; i++) {
                         // All names are registered under the same decimal bundle id that
                         // removeEntriesForBundle later matches.
                         this.tracker.registerEntry(Long.toString(evt.getBundle().getBundleId()), pkg[i]);
                    }
               }
               // Receiver names go into the same list as service names; a name already present for
               // this bundle is skipped.
               pkgs = ((BundleImpl) evt.getBundle()).getBundleReceiver();
               if (pkgs != null && pkgs != "") {
                    pkg = StringLists.split(pkgs);
                    for (i = 0; i < pkg.length; i++) {
                         this.tracker.registerEntry(Long.toString(evt.getBundle().getBundleId()), pkg[i]);
                    }
               }
          }
     }
}
