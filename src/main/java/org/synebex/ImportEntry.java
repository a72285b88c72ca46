/*
 * Record pairing a bundle id, kept as a decimal string, with one name for ImportTracker's lookup
 * list.
 */
package org.synebex;

class ImportEntry {
    final ImportTracker tracker;
    String bundleId;
    String packageName;

    ImportEntry(ImportTracker importTracker) {
        this.tracker = importTracker;
        this.bundleId = null;
        this.packageName = null;
    }
}
