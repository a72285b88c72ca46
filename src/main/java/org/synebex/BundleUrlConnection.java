/*
 * Serves a bundle: URL. The URL host names a revision in the ResourceContext, and the first path
 * segment indexes its wires. Bytes are read once on connect and cached; each getInputStream
 * returns a fresh stream over them.
 */
package org.synebex;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the entry a bundle: URL names: its host is the revision id and its path
 * "/content index/entry".
 */
class BundleUrlConnection extends URLConnection {
    private final ResourceContext context;
    private byte[] bytes = null;

    BundleUrlConnection(ResourceContext context, URL url) {
        super(url);
        this.context = context;
    }

    @Override
    public void connect() throws IOException {
        if (bytes == null) {
            BundleRevision module = context.getModule(url.getHost());
            String path = url.getPath();
            int slash = path.indexOf('/', 1);
            if (module != null && slash > 0) {
                // For "/0/res/a.png" the index is 0 and the entry is "res/a.png". An unknown host,
                // a path with no second slash, or a missing entry ends in FileNotFoundException.
                bytes = module.getWires()[Integer.parseInt(path.substring(1, slash))]
                        .getBytes(path.substring(slash + 1));
            }
            if (bytes == null) {
                throw new FileNotFoundException(url.toString());
            }
            connected = true;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        return new ByteArrayInputStream(bytes);
    }
}
