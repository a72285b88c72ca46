/*
 * URL stream handler that answers every openConnection with a new BundleUrlConnection bound to the
 * ResourceContext given at construction.
 */
package org.synebex;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class BundleUrlHandler extends URLStreamHandler {

	private ResourceContext resourceContext = null;

	public BundleUrlHandler(ResourceContext resourceContext) {
		this.resourceContext = resourceContext;
	}

	@Override
	protected URLConnection openConnection(URL url) {
		return new BundleUrlConnection(resourceContext, url);
	}
}
