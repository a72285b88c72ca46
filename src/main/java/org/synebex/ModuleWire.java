/*
 * Reads the entries of one zip-format file, the bundle's jar or APK, only when asked. Each method
 * opens the file anew and closes it in a finally, so no handle stays open between calls. hasEntry
 * turns an I/O failure into false, while getEntryNames and getBytes pass it on to the caller. copy
 * is the shared stream pump that getBytes and KeyValueStore use.
 */
package org.synebex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One content source of a module: the bundle's jar or APK file, read entry by entry.
 */
public class ModuleWire {
    private final File file;

    public ModuleWire(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public boolean hasEntry(String name) {
        try {
            // A file that cannot be opened as a zip counts as having no entry at all.
            ZipFile zip = new ZipFile(file);
            try {
                return zip.getEntry(name) != null;
            } finally {
                zip.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public String[] getEntryNames() throws IOException {
        List<String> names = new ArrayList<String>();
        ZipFile zip = new ZipFile(file);
        try {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                names.add(e.nextElement().getName());
            }
        } finally {
            zip.close();
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Copies the stream to the end and closes both.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // read gives -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Both streams are closed even when a read or write throws, so callers pass fresh
            // streams and never reuse them.
            in.close();
            out.close();
        }
    }

    /**
     * The bytes of an entry, or null when there is no such entry.
     */
    public byte[] getBytes(String name) throws IOException {
        ZipFile zip = new ZipFile(file);
        try {
            ZipEntry entry = zip.getEntry(name);
            if (entry == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // copy closes the entry's stream before the finally below closes the zip.
            copy(zip.getInputStream(entry), out);
            return out.toByteArray();
        } finally {
            zip.close();
        }
    }
}
