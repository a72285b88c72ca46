package org.synebex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A native library that a module's Bundle-NativeCode header names: the class loader asks it for a
 * library, and it copies the library out of the bundle file the first time.
 */
public class ModuleCapability {
    private final NativeLibraryEntry entry;
    private final ModuleWire source;
    private final File directory;

    public ModuleCapability(NativeLibraryEntry entry, ModuleWire source, File directory) {
        this.entry = entry;
        this.source = source;
        this.directory = directory;
    }

    /**
     * The path of the library file, or null when this entry is another library.
     */
    public String getPath(String libName) throws IOException {
        String name = entry.getName();
        // Only the file name is compared with the platform name of the library. On Android "foo"
        // maps to "libfoo.so", so "lib/armeabi/libfoo.so" matches.
        if (!name.substring(name.lastIndexOf('/') + 1).equals(System.mapLibraryName(libName))) {
            return null;
        }
        // A file already at this path is returned without being compared with the bundle's entry.
        File file = new File(directory, name);
        if (!file.exists()) {
            byte[] bytes = source.getBytes(name);
            // Null also when the named entry is missing from the bundle file.
            if (bytes == null) {
                return null;
            }
            // Entry names may hold directories, which are created first.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
        return file.getAbsolutePath();
    }
}
