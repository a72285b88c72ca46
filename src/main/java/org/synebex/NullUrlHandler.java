/*
 * URL stream handler whose openConnection returns null for every URL.
 */
package org.synebex;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class NullUrlHandler extends URLStreamHandler {
    NullUrlHandler() {
    }

    @Override
    protected URLConnection openConnection(URL u) {
        return null;
    }
}
