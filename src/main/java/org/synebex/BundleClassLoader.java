package org.synebex;

import java.io.IOException;
import java.net.URL;

import dalvik.system.DexClassLoader;

/**
 * The loader of a bundle's own code: a dex class loader over the bundle file. It answers with the
 * bundle's own classes and entries first; for anything else it asks the module class loader, which
 * does not come back to it for the same lookup.
 */
public class BundleClassLoader extends DexClassLoader {
    private final BundleInfo bundleInfo;
    /**
     * Marks a lookup already handed on from this thread, so a module loader that asks back fails
     * instead of looping. Being per thread, it doesn't affect lookups on other threads.
     */
    private final ThreadLocal<Boolean> delegating = new ThreadLocal<Boolean>();

    BundleClassLoader(String dexPath, String optimizedDirectory, BundleInfo bundleInfo) {
        // bundleInfo is the parent loader; there is no library path, so native libraries come only
        // through findLibrary.
        super(dexPath, optimizedDirectory, null, bundleInfo);
        this.bundleInfo = bundleInfo;
    }

    public BundleInfo getBundleInfo() {
        return bundleInfo;
    }

    /**
     * A class of the bundle file, or null.
     */
    Class<?> loadOwnClass(String name) {
        // A class already defined here is returned again instead of being looked up anew.
        Class<?> cls = findLoadedClass(name);
        if (cls == null) {
            try {
                cls = findClass(name);
            } catch (ClassNotFoundException e) {
                // Null lets the caller ask elsewhere.
                return null;
            }
        }
        return cls;
    }

    /**
     * A bundle: URL of an entry of the bundle's content, or null.
     */
    URL findOwnResource(String name) {
        BundleRevision module = bundleInfo.getModule();
        ModuleWire[] wires = module.getWires();
        for (int i = 0; i < wires.length; i++) {
            if (wires[i].hasEntry(name)) {
                // The first wire holding the entry wins, and its index goes into the URL.
                return module.getManager().getUrlPolicy().createUrl(module.getManager(), module, i, name);
            }
        }
        return null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The bundle's own classes come before delegation, unlike the default parent-first order.
        Class<?> cls = loadOwnClass(name);
        if (cls == null) {
            // A second delegation on the same thread means the module loader asked back.
            if (delegating.get() != null) {
                throw new ClassNotFoundException(name);
            }
            delegating.set(Boolean.TRUE);
            try {
                cls = bundleInfo.loadClass(name);
            } finally {
                // Removed in finally so that a failed lookup doesn't leave the flag set for this
                // thread's next one.
                delegating.remove();
            }
        }
        return cls;
    }

    @Override
    public URL getResource(String name) {
        URL url = findOwnResource(name);
        // For resources a re-entry gives null instead of throwing.
        if (url == null && delegating.get() == null) {
            delegating.set(Boolean.TRUE);
            try {
                url = bundleInfo.getResource(name);
            } finally {
                delegating.remove();
            }
        }
        return url;
    }

    /**
     * Bundle-NativeCode libraries, copied out of the bundle file when first asked for.
     */
    @Override
    public String findLibrary(String name) {
        ModuleCapability[] libraries = bundleInfo.getModule().getIndirectExports();
        for (int i = 0; i < libraries.length; i++) {
            try {
                String path = libraries[i].getPath(name);
                if (path != null) {
                    return path;
                }
            } catch (IOException e) {
                // A library that fails to copy is logged and the next one is tried; null comes
                // back if none gives a path.
                Framework.log("Unable to copy native library " + name, e);
            }
        }
        return null;
    }
}
