package org.synebex;

/**
 * A revision that was added to or removed from a ResourceContext.
 */
public class RevisionEvent extends ModuleEvent {
    public RevisionEvent(ResourceContext source, BundleRevision revision) {
        super(source, revision);
    }

    /**
     * This is the same object as getModule; only the name differs.
     */
    public BundleRevision getRevision() {
        return getModule();
    }
}
