package org.synebex;

import java.util.EventListener;

/**
 * Told when a ResourceContext adds or removes a revision.
 */
public interface RevisionListener extends EventListener {
    /**
     * Called after the revision is in the list and after the search policy's callbacks.
     */
    public void revisionAdded(RevisionEvent event);

    public void revisionRemoved(RevisionEvent event);
}
