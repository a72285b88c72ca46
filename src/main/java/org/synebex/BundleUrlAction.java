/*
 * Builds a "bundle:" URL as a privileged action. The revision id is the host, the port is -1, and
 * the path is the entry index followed by the resource path.
 */
package org.synebex;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

class BundleUrlAction implements PrivilegedExceptionAction
{

    private String bundleId = null;
    private int index = 0;
    private String path = null;
	final BundleUrlPolicy owner;
    public BundleUrlAction(BundleUrlPolicy owner,String bundleId, int index, String path)
    {
    	this.owner = owner;
    	this.bundleId = null;
    	this.index = 0;
    	this.path = null;
        this.bundleId = bundleId;
        this.index = index;
        this.path = path;
    }
    public Object run() throws MalformedURLException
    {
        // For index 0 and path "/a/b.txt" the URL path is "/0/a/b.txt". The owner's streamHandler
        // must already be set, which createUrl does first.
        return new URL("bundle", 
        		bundleId, -1, "/"+ index + path, 
        		owner.streamHandler);
    }

}
