/*
 * Turns a revision entry into a bundle URL that uses one shared stream handler.
 */
package org.synebex;

import java.net.URL;
import java.security.AccessController;

public class BundleUrlPolicy implements UrlPolicy
{

	private Framework framework = null;
	public BundleUrlPolicy(Framework framework)
	{
		this.framework = framework;
	}
    // Bundle stream handlers.
	BundleUrlHandler streamHandler = null;
    private NullUrlHandler resourceHandler = null;
	public URL createUrl(ResourceContext context, BundleRevision revision,
			int index, String path) {
		// The handler is created from the first context passed in; later contexts do not replace
		// it.
		if (streamHandler == null)
			streamHandler =	new BundleUrlHandler(context);
		// Normalises the path, so "res/x" becomes "/res/x" and the index prefix joins it as
		// "/0/res/x".
		if(!path.startsWith("/"))
			path = "/"+path;
        URL url = null;
        try
        {
        	if (System.getSecurityManager() != null) {
        		url = (URL) AccessController.doPrivileged(
        				new BundleUrlAction(this,revision.getId(), index, path));
        	} else {
                url = new URL("bundle", revision.getId(), -1, "/"+index + path, streamHandler);
            }
        }
        catch (Exception ex)
        {
        	// Any failure is logged to stderr and the method returns null.
        	System.err.println("OSGiURLPolicy: " + ex);
        }

		return url;
	}

}
