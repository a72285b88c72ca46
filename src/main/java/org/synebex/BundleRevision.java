/*
 * Models one revision of a bundle as a module. Its id and host references are fixed; its attribute
 * table, wires and native-library list can be replaced together by reset(). The module class
 * loader (a BundleInfo) and the content loader are both made on first request and then kept. The
 * content loader reads the first wire's file and is handed the module loader. Every accessor of
 * the mutable state synchronizes on the revision.
 */
package org.synebex;

/**
 * One revision of a bundle, as a module: its id ("bundle id.revision"), its attribute table
 * (imports, exports, propagates, dynamic-imports, valid), its content sources (wires), its native
 * libraries (indirect exports), its module class loader and the loader of its own content.
 */
public class BundleRevision {
    private final FrameworkHost oscar;
    private final ClassLoader parent;
    private final String optimizedDirectory;
    private final ResourceContext manager;
    private final CompositeLoaderHook hooks;
    private final ServiceClassTracker bundleManager;
    private final String id;
    /**
     * Rows of {key, value}. Keys are compared with equals, and the first match wins.
     */
    private Object[][] attributes;
    private ModuleWire[] wires;
    private ModuleCapability[] libraries;
    /**
     * Made on the first getClassLoader call and never replaced, not even by reset.
     */
    private BundleInfo classLoader = null;
    private BundleClassLoader contentLoader = null;

    public BundleRevision(FrameworkHost oscar, ClassLoader parent, String optimizedDirectory,
            ResourceContext manager, CompositeLoaderHook hooks, ServiceClassTracker bundleManager,
            String id, Object[][] attributes, ModuleWire[] wires, ModuleCapability[] libraries) {
        this.oscar = oscar;
        this.parent = parent;
        this.optimizedDirectory = optimizedDirectory;
        this.manager = manager;
        this.hooks = hooks;
        this.bundleManager = bundleManager;
        this.id = id;
        reset(attributes, wires, libraries);
    }

    synchronized void reset(Object[][] attributes, ModuleWire[] wires, ModuleCapability[] libraries) {
        this.attributes = attributes;
        // Null wires or libraries become empty arrays, so getContentLoader and callers can test
        // length and iterate without null checks. The attribute table is stored as given.
        this.wires = (wires == null) ? new ModuleWire[0] : wires;
        this.libraries = (libraries == null) ? new ModuleCapability[0] : libraries;
    }

    public String getId() {
        return id;
    }

    public synchronized Object[][] getAttributes() {
        return attributes;
    }

    public synchronized Object getAttribute(String key) {
        for (int i = 0; i < attributes.length; i++) {
            // Linear scan. The result is null both when the key is absent and when its value is
            // null.
            if (attributes[i][0].equals(key)) {
                return attributes[i][1];
            }
        }
        return null;
    }

    public synchronized void setAttribute(String key, Object value) {
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i][0].equals(key)) {
                attributes[i][1] = value;
                return;
            }
        }
        // A new key grows the table by one row. The previous array keeps its old length for anyone
        // still holding it.
        Object[][] newAttributes = new Object[attributes.length + 1][];
        System.arraycopy(attributes, 0, newAttributes, 0, attributes.length);
        newAttributes[attributes.length] = new Object[]{key, value};
        attributes = newAttributes;
    }

    public synchronized ModuleWire[] getWires() {
        return wires;
    }

    public synchronized ModuleCapability[] getIndirectExports() {
        return libraries;
    }

    FrameworkHost getHost() {
        return oscar;
    }

    ResourceContext getManager() {
        return manager;
    }

    CompositeLoaderHook getHooks() {
        return hooks;
    }

    ServiceClassTracker getBundleManager() {
        return bundleManager;
    }

    public synchronized BundleInfo getClassLoader() {
        if (classLoader == null) {
            // Built with the parent loader given at construction, which BundleInfo tries before
            // wires and content.
            classLoader = new BundleInfo(parent, this);
        }
        return classLoader;
    }

    /**
     * The loader of the revision's own classes, or null when it has no content of its own.
     */
    public synchronized BundleClassLoader getContentLoader() {
        // Only the first wire counts as the revision's own content. With no wires the result stays
        // null and is checked again on each call, so a reset that adds wires later still gets a
        // content loader.
        if (contentLoader == null && wires.length > 0) {
            contentLoader = new BundleClassLoader(wires[0].getFile().getPath(), optimizedDirectory,
                    getClassLoader());
        }
        return contentLoader;
    }

    public String toString() {
        return id;
    }
}
