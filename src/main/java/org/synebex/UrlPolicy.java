package org.synebex;

import java.net.URL;

/**
 * Makes the URL of an entry of one of a module's content sources.
 */
public interface UrlPolicy {
    /**
     * index picks the content source that path is read from.
     */
    public URL createUrl(ResourceContext context, BundleRevision revision, int index, String path);
}
