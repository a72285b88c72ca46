package org.synebex;

import java.util.EventObject;

/**
 * A revision that was added to or removed from a ResourceContext.
 */
public class RevisionEvent extends EventObject {
    private final BundleRevision revision;

    public RevisionEvent(ResourceContext source, BundleRevision revision) {
        super(source);
        this.revision = revision;
    }

    public BundleRevision getRevision() {
        return revision;
    }
}
