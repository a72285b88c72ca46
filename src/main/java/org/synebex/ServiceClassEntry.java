/*
 * Record pairing a bundle id, kept as a decimal string, with one class name for
 * ServiceClassTracker's lookup list.
 */
package org.synebex;

class ServiceClassEntry {
    final ServiceClassTracker tracker;
    String bundleId;
    String className;

    ServiceClassEntry(ServiceClassTracker serviceClassTracker) {
        this.tracker = serviceClassTracker;
        this.bundleId = null;
        this.className = null;
    }
}
