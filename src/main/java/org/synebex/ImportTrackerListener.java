/*
 * Keeps ImportTracker's list in step with the bundle lifecycle. As a synchronous listener, it runs
 * during the lifecycle operation itself, so entries change before that operation completes.
 */
package org.synebex;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

class ImportTrackerListener implements SynchronousBundleListener {
    final ImportTracker tracker;

    ImportTrackerListener(ImportTracker importTracker) {
        this.tracker = importTracker;
    }

    @Override
    public void bundleChanged(BundleEvent evt) {
        // An uninstall drops every entry for the bundle. An update drops them and then registers
        // again from the current header, and an install only registers.
        if (BundleEvent.UNINSTALLED == evt.getType()) {
            this.tracker.removeImportsForBundle(String.valueOf(evt.getBundle().getBundleId()));
        } else if (BundleEvent.INSTALLED == evt.getType() || BundleEvent.UPDATED == evt.getType()) {
            if (BundleEvent.UPDATED == evt.getType()) {
                this.tracker.removeImportsForBundle(String.valueOf(evt.getBundle().getBundleId()));
            }
            // Casts each event's bundle to BundleImpl to read its activity header.
            String pkgs = ((BundleImpl) evt.getBundle()).getBundleActivity();
            String[] pkg;
            int i;
            if (pkgs != null && pkgs != "") {
                pkg = StringLists.split(pkgs);
                for (i = 0; i < pkg.length; i++) {
                    // The tracker ignores repeats of the same id and name.
                    this.tracker.registerImport(Long.toString(evt.getBundle().getBundleId()), pkg[i]);
                }
            }
        }
    }
}
