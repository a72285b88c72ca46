/*
 * Resolves module dependencies by wiring each import and export row of a module to an exporting
 * module, then serves class and resource lookups through those wires. Each row in a module's
 * "imports" or "exports" attribute has three slots: key, value and the wired exporter.
 * resolveModule recurses through the graph under the module manager's lock and keeps pass state in
 * m_visited and m_rootModule, so only the first module of a pass marks everything valid or rolls
 * everything back. setModuleManager must come before any resolution, lookup or update, since these
 * lock or read that manager.
 */
package org.synebex;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleResolver implements ResolverService, ResolverCallbacks {
    private static final ModuleListener[] EMPTY_LISTENERS = new ModuleListener[0];
    /**
     * Returned when a metadata attribute is absent, so callers loop zero times instead of checking
     * for null.
     */
    private static final Object[][] EMPTY_TABLE = new Object[0][0];
    private static final Object[] EMPTY_ARRAY = new Object[0];
    // Class manager.
    private CompositeLoaderHook m_classManager = null;
    private ServiceClassTracker m_bundleManager = null;
    // Module manager.
    private ResourceContext m_moduleManager = null;
    // Module policy.
    private ModulePolicy m_policy = null;
    // Module resolver hook.
    private ResolverHook m_resolverHook = null;
    // Module listeners.
    private ModuleListener[] m_listeners = null;
    // Framework.
    private FrameworkHost m_oscar = null;
    /**
     * Both tables are wired and searched in this order, so an import row is consulted before an
     * export row with the same key.
     */
    private String[] m_metadataKeys = new String[]{
            "imports", // Imported packages.
            "exports" // Exported packages.
    };
    /**
     * Modules entered during the current pass; only the root call clears it, and it is touched
     * only while the module manager lock is held.
     */
    private Map m_visited = new HashMap();
    /**
     * The first module entered in a pass; only the call for this module finalizes or rolls back.
     */
    private BundleRevision m_rootModule = null;

    /**
     * The class, bundle and module managers are supplied later through their one-time setters.
     */
    public ModuleResolver(FrameworkHost oscar, ModulePolicy policy, ResolverHook resolverHook) {
        m_oscar = oscar;
        m_policy = policy;
        m_resolverHook = resolverHook;

        // Initialize module listeners to empty array.
        m_listeners = EMPTY_LISTENERS;
    }

    /**
     * Scans every module's import rows for a wire that points at module by identity. The break
     * adds each importer once. Export rows are not scanned, and null rather than an empty list
     * means there are no importers.
     */
    public static List findImporters(ResourceContext manager, BundleRevision module) {
        List list = null;
        BundleRevision[] modules = manager.getModules();
        for (int i = 0; i < modules.length; i++) {
            Object[][] imports = getImports(modules[i]);
            for (int impIdx = 0; impIdx < imports.length; impIdx++) {
                if (imports[impIdx][2] == module) {
                    if (list == null) {
                        list = new ArrayList();
                    }
                    list.add(modules[i]);
                    break;
                }
            }
        }

        return list;
    }

    /**
     * Returns true when id is the key of any import row or any export row of module.
     */
    public static boolean hasExport(BundleRevision module, Object id) {
        Object[][] imports = getImports(module);
        for (int i = 0; i < imports.length; i++) {
            if (imports[i][0].equals(id)) {
                return true;
            }
        }
        Object[][] exports = getExports(module);
        for (int i = 0; i < exports.length; i++) {
            if (exports[i][0].equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value slot of the first export row keyed by id, or null.
     */
    public static Object getExportValue(BundleRevision module, Object id) {
        Object[][] exports = getExports(module);
        for (int i = 0; i < exports.length; i++) {
            if (exports[i][0].equals(id)) {
                return exports[i][1];
            }
        }
        return null;
    }

    /**
     * Looks only at import rows and returns the wired module of the first row keyed by id, or null
     * when there is no such row or it is not wired yet.
     */
    public static BundleRevision getExporter(BundleRevision module, Object id) {
        Object[][] imports = getImports(module);
        for (int i = 0; i < imports.length; i++) {
            if (imports[i][0].equals(id)) {
                return (BundleRevision) imports[i][2];
            }
        }
        return null;
    }

    /**
     * A missing attribute gives the empty table; an attribute of another type fails with
     * ClassCastException.
     */
    public static Object[][] getMetadataArray(BundleRevision module, String key) {
        Object o = module.getAttribute(key);
        return (o != null) ? (Object[][]) o : EMPTY_TABLE;
    }

    /**
     * An absent "valid" attribute counts as false, so a fresh module starts out unresolved.
     */
    public static Boolean isValid(BundleRevision module) {
        Object o = module.getAttribute("valid");
        return (o != null) ? (Boolean) o : Boolean.FALSE;
    }

    public static Object[][] getImports(BundleRevision module) {
        Object o = module.getAttribute("imports");
        return (o != null) ? (Object[][]) o : EMPTY_TABLE;
    }

    public static Object[][] getExports(BundleRevision module) {
        Object o = module.getAttribute("exports");
        return (o != null) ? (Object[][]) o : EMPTY_TABLE;
    }

    public static Object[] getPropagates(BundleRevision module) {
        Object o = module.getAttribute("propagates");
        return (o != null) ? (Object[]) o : EMPTY_ARRAY;
    }

    /**
     * Each manager may be set only once; a second call throws even when it passes the same object.
     */
    public void setClassManager(CompositeLoaderHook classManager) {
        if (m_classManager != null) {
            throw new IllegalStateException("Class manager is already initialized");
        }
        m_classManager = classManager;
    }

    public void setBundleManager(ServiceClassTracker bundleManager) {
        if (m_bundleManager != null) {
            throw new IllegalStateException("Class manager is already initialized");
        }
        m_bundleManager = bundleManager;
    }

    @Override
    public void clearWiring(ModuleEvent event) {

        // The lock is the module object itself, not the module manager lock that resolveModule
        // holds.
        synchronized (event.getModule()) {
            event.getModule().setAttribute("valid", Boolean.FALSE);
            Object[][] wires;
            // Clear the wire of every import and export entry.
            for (int i = 0; i < m_metadataKeys.length; i++) {
                wires = getMetadataArray(event.getModule(), m_metadataKeys[i]);
                for (int wireIdx = 0; wireIdx < wires.length; wireIdx++) {
                    // Only the wire slot is cleared, so the key and value stay and a later
                    // resolveModule can rewire the same rows.
                    wires[wireIdx][2] = null;
                }
            }
        }
    }

    @Override
    public void setModuleManager(ResourceContext moduleManager) {
        if (m_moduleManager != null) {
            throw new IllegalStateException("Module manager is already initialized");
        }
        m_moduleManager = moduleManager;
        // Register ourselves with the module manager.
        m_moduleManager.addListener(this);
    }

    public void addListener(ModuleListener l) {
        if (l == null) {
            throw new IllegalArgumentException("Listener is null");
        }
        // Copy-on-write: each add publishes a new array, so the fire methods can iterate their
        // snapshot without locking. The static sentinel is the lock and is shared by all
        // instances. Duplicates are kept, so a listener added twice is called twice.
        synchronized (EMPTY_LISTENERS) {
            ModuleListener[] listeners = m_listeners;
            if (listeners == EMPTY_LISTENERS) {
                listeners = new ModuleListener[]{l};
            } else {
                ModuleListener[] newUrls = new ModuleListener[listeners.length + 1];
                System.arraycopy(listeners, 0, newUrls, 0, listeners.length);
                newUrls[listeners.length] = l;
                listeners = newUrls;
            }
            m_listeners = listeners;
        }
    }

    /**
     * Resets the module through the manager while holding its lock. It then announces, as
     * unresolved, whatever module the manager now holds under that id.
     */
    public void updateModule(BundleRevision module, Object[][] importedPkgs, ModuleWire[] wires, ModuleCapability[] indirectExports) {
        synchronized (m_moduleManager) {
            m_moduleManager.resetModule(module, importedPkgs, wires, indirectExports);
        }
        fireUnresolved(m_moduleManager.getModule(module.getId()));
    }

    /**
     * Clears this module's own wires first. Importers are still found because their rows that
     * point at it are untouched, and each importer is then reset, which fires one unresolved event
     * per importer.
     */
    @Override
    public void refreshImporters(ModuleEvent event) {
        // Remove the wires.
        clearWiring(event);

        // Now find importers of this module and update them.
        List importers = findImporters((ResourceContext) event.getSource(), event.getModule());
        // A null result from findImporters means there are no importers, and the loop condition
        // handles that case.
        for (int i = 0; (importers != null) && i < importers.size(); i++) {
            BundleRevision r = (BundleRevision) importers.get(i);
            updateModule(r, r.getAttributes(), r.getWires(), r.getIndirectExports());
        }
    }

    /**
     * Returns null when no row covers the package, which leaves the lookup to the caller. Once a
     * row matches, its result is final.
     */
    @Override
    public Class loadClass(BundleRevision module, String name) throws ClassNotFoundException {
        try {
            // Verify that the module is resolved.
            resolveModule(module);
        } catch (ResolutionException ex) {
            throw new ClassNotFoundException(name);
        }

        // For "a.b.C" the package is "a.b". A name without a dot gives "", which matches only a
        // row keyed by the empty string.
        String pkgName = (name.lastIndexOf('.') >= 0) ? name.substring(0, name.lastIndexOf('.')) : "";

        // Search the imports and exports to see if the requested class
        // belongs to one of their packages.
        Object[][] wires;
        for (int i = 0; i < m_metadataKeys.length; i++) {
            wires = getMetadataArray(module, m_metadataKeys[i]);
            if ((wires != null) && (wires.length > 0)) {
                for (int wireIdx = 0; wireIdx < wires.length; wireIdx++) {
                    if (wires[wireIdx][0].equals(pkgName)) {
                        BundleRevision client = (BundleRevision) wires[wireIdx][2];
                        try {
                            // Any failure here, including a row whose wire slot is null, ends as
                            // the ClassNotFoundException below.
                            Class cl = client.getContentLoader().loadClass(name);
                            if (cl != null) {
                                return cl;
                            }
                        } catch (Throwable th) {
                            // Type was not found.
                        }
                        // The first matching row decides, and other rows for the same package are
                        // not tried.
                        throw new ClassNotFoundException(name);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Works like refreshImporters, but this module keeps its own wires and validity.
     */
    @Override
    public void updateDependents(ModuleEvent event) {
        // Find importers of this module and update them.
        List importers = findImporters((ResourceContext) event.getSource(), event.getModule());
        for (int i = 0; (importers != null) && i < importers.size(); i++) {
            BundleRevision r = (BundleRevision) importers.get(i);
            updateModule(r, r.getAttributes(), r.getWires(), r.getIndirectExports()); // update dependents
        }
    }

    /**
     * Asks the policy to match each export row of every registered module against the requested
     * key and value. A module is added once per matching row, so it can appear more than once, and
     * the requesting module can itself be a candidate. Null, not an empty array, means there are
     * no candidates.
     */
    protected BundleRevision[] findCandidates(Object key, Object value) {
        BundleRevision[] resolved = null;

        BundleRevision[] modules = m_moduleManager.getModules();

        List list = null;
        for (int i = 0; i < modules.length; i++) {
            Object[][] exports = getExports(modules[i]);
            for (int expIdx = 0; expIdx < exports.length; expIdx++) {
                if (m_policy.matches(exports[expIdx][0], exports[expIdx][1], key, value)) {
                    if (list == null) {
                        list = new ArrayList();
                    }
                    list.add(modules[i]);
                }
            }
        }

        if (list != null) {
            resolved = (BundleRevision[]) list.toArray(new BundleRevision[list.size()]);
        }

        return resolved;
    }

    public ResolverHook getResolverHook() {
        return m_resolverHook;
    }

    /**
     * Unlike loadClass, a failed resolution here gives null instead of an exception.
     */
    @Override
    public URL findResource(BundleRevision module, String name) throws ResourceNotFoundException {
        try {
            // Verify that the module is resolved.
            resolveModule(module);
        } catch (ResolutionException ex) {
            return null;
        }

        // Strip a leading slash before computing the package.
        String relName = name;
        if (name.startsWith("/")) {
            relName = name.substring(1);
        }

        // Get the package portion of the resource name.
        String pkgName = (relName.lastIndexOf('/') >= 0) ? relName.substring(0, relName.lastIndexOf('/')) : "";
        // For "/a/b/c.txt" the relative name is "a/b/c.txt" and the package becomes "a/b" and then
        // "a.b". The exporter is still asked for the original name, slash included.
        pkgName = pkgName.replace('/', '.');

        // Search the imports and exports to see if the requested resource
        // belongs to one of their packages.
        Object[][] wires;
        for (int i = 0; i < m_metadataKeys.length; i++) {
            wires = getMetadataArray(module, m_metadataKeys[i]);
            if ((wires != null) && (wires.length > 0)) {
                for (int wireIdx = 0; wireIdx < wires.length; wireIdx++) {
                    if (wires[wireIdx][0].equals(pkgName)) {
                        BundleRevision client = (BundleRevision) wires[wireIdx][2];
                        try {
                            URL url = client.getContentLoader().getResource(name);
                            if (url != null) {
                                return url;
                            }
                        } catch (Throwable th) {
                            // Resource was not found.
                        }
                        // A matching row that yields no URL ends the search with
                        // ResourceNotFoundException.
                        throw new ResourceNotFoundException(name);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds which module would satisfy one requirement by resolving a throwaway module that
     * imports only that requirement. The result is the wire slot of that single row, which stays
     * null when no exporter is selected. A successful pass also marks the temporary module and the
     * exporters it reached as valid and fires resolved events for them.
     */
    public BundleRevision resolveImport(Object key, Object value) {
        // Create a one-time use import metadata table.
        Object[][] importMetadata = new Object[][]{
                new Object[]{key, value, null}
        };
        // Create a temporary importer module.
        BundleRevision module = new BundleRevision(m_oscar, null, null,
                m_moduleManager, m_classManager, m_bundleManager, "resolve import", new Object[][]{
                new Object[]{"exports", new Object[0][0]},
                new Object[]{"imports", importMetadata},
                new Object[]{"propagates", new Object[0]},
                new Object[]{"valid", Boolean.FALSE}
        }, null, null);
        // Resolve the module graph.
        try {
            resolveModule(module);
        } catch (ResolutionException ex) {
            // An unresolved import is returned as null.
        }
        // Return the resolved import if it exists.
        return (BundleRevision) importMetadata[0][2];
    }

    /**
     * Resolves module and, recursively, every exporter it is wired to, in one pass. It throws
     * ResolutionException when a row gets no exporter, a dependency fails, or propagated packages
     * clash. Unchecked failures are rethrown unchanged.
     */
    public void resolveModule(BundleRevision module) throws ResolutionException {
        // A valid module returns at once. A failed pass leaves the root invalid, so a later call
        // retries it.
        if (!isValid(module)) {
            boolean success = true;
            List resolvedList = null;
            ResolutionException ex = null;
            RuntimeException unchecked = null;

            // The lock is reentrant, so recursive calls from this thread re-enter it while other
            // threads wait for the whole pass to finish.
            synchronized (m_moduleManager) {
                // A module already visited in this pass is not resolved again.
                if (m_visited.get(module) != null) {
                    // A module already in this pass counts as satisfied, which lets cycles end;
                    // the root finalizes it along with the rest.
                    return;
                }

                // Add to visited modules.
                m_visited.put(module, module);
                // Remember the original module being resolved.
                if (m_rootModule == null) {
                    m_rootModule = module;
                }
                // Maps propagated package names to exporting modules.
                Map pkgMap = new HashMap();
                // Loop through each metadata and wire every entry to an exporter.
                Object[][] wires;
                try {
                    // Checking success here ends the outer loops after an inner break.
                    for (int i = 0; success && (i < m_metadataKeys.length); i++) {
                        wires = getMetadataArray(module, m_metadataKeys[i]);
                        for (int wireIdx = 0; success && (wireIdx < wires.length); wireIdx++) {
                            Object[] wire = wires[wireIdx];
                            // Each row is wired to one of the modules whose export rows match its
                            // key and value.
                            BundleRevision[] exporters = findCandidates(wire[0], wire[1]);
                            // The hook picks one candidate; null means it rejected them all, or
                            // there were none.
                            BundleRevision selected = (exporters == null) ? null
                                    : m_resolverHook.selectCandidate(module, wire[0], wire[1], exporters, m_policy);
                            if (selected == null) {
                                success = false;
                                ex = new ResolutionException(
                                        "Unable to validate module",
                                        module,
                                        wire[0],
                                        wire[1],
                                        false);
                                break;
                            }
                            try {
                                // Recursively resolve the selected exporter.
                                resolveModule(selected);
                            } catch (ResolutionException e) {
                                // The child's exception is kept and this call stops, so the
                                // failure reaches the root, which rolls back.
                                success = false;
                                ex = e;
                                break;
                            }
                            // Packages propagated by the exporter that this module also
                            // imports or exports must all come from the same module.
                            Object[] packages = getPropagates(selected);
                            // Example: M imports p and then q. A, the exporter chosen for p,
                            // propagates x and has its x import wired to X1, so x maps to X1. If
                            // B, the exporter for q, also propagates x but wires it to X2, the
                            // pass fails naming B with strict set. This check only applies when M
                            // imports or exports x. A null exporter recorded for a package counts
                            // as unset and is replaced.
                            for (int pkgIdx = 0; pkgIdx < packages.length; pkgIdx++) {
                                if (hasExport(module, packages[pkgIdx])) {
                                    BundleRevision q = (BundleRevision) pkgMap.get(packages[pkgIdx]);
                                    if (q == null) {
                                        pkgMap.put(packages[pkgIdx], getExporter(selected, packages[pkgIdx]));
                                    } else if (q != getExporter(selected, packages[pkgIdx])) {
                                        success = false;
                                        ex = new ResolutionException(
                                                "Unable to validate module",
                                                selected,
                                                packages[pkgIdx],
                                                null,
                                                true);
                                        // This break leaves only the package loop, so the row's
                                        // wire slot below is still set before the row loop stops.
                                        break;
                                    }
                                }
                            }
                            // Update the entry's wire.
                            wire[2] = selected;
                        }
                    }
                } catch (RuntimeException e) {
                    // An unchecked failure (the hook, a metadata cast) fails the pass as a missing
                    // exporter does, so the root still rolls back and clears it; then it goes on.
                    success = false;
                    unchecked = e;
                }

                // If we are the original module being resolved,
                // then we can finally mark all of modules as
                // validated or roll back their wires if we
                // are unsuccessful.
                if (m_rootModule == module) {
                    // Only the root call gets here with the outcome of the whole pass.
                    if (success) {
                        // Validate all modules.
                        for (Iterator iter = m_visited.keySet().iterator();
                             iter.hasNext(); ) {
                            BundleRevision r = (BundleRevision) iter.next();
                            // Modules that were already valid before the pass get no new resolved
                            // event.
                            if (!isValid(r)) {
                                r.setAttribute("valid", Boolean.TRUE);
                                if (resolvedList == null) {
                                    resolvedList = new ArrayList();
                                }
                                resolvedList.add(r);
                            }
                        }
                    } else {
                        // Roll back by resetting every visited module
                        // with its original metadata.
                        for (Iterator iter = m_visited.keySet().iterator();
                             iter.hasNext(); ) {
                            BundleRevision r = (BundleRevision) iter.next();
                            // Each reset goes through updateModule, so unresolved events fire
                            // while this lock is still held and before the exception reaches the
                            // caller.
                            updateModule(r, r.getAttributes(), r.getWires(), r.getIndirectExports());
                        }
                        resolvedList = null;
                    }
                    // Clearing the pass state on both success and failure lets the next call start
                    // a fresh pass.
                    m_rootModule = null;
                    m_visited.clear();
                } else {
                    // Nested calls report nothing; the root fires events for the whole pass.
                    resolvedList = null;
                }
            }

            // If we've resolved any modules, then fire resolved event.
            if (!success) {
                // An unchecked failure is rethrown as it was; otherwise the recorded
                // ResolutionException is thrown.
                if (unchecked != null) {
                    throw unchecked;
                }
                throw ex;
            }
            // Resolved events go out only after the lock is released, and only for modules newly
            // marked valid.
            if (resolvedList != null) {
                for (int i = 0; i < resolvedList.size(); i++) {
                    fireResolved((BundleRevision) resolvedList.get(i));
                }
            }
        }
    }

    /**
     * The event is built only when there is at least one listener, and all listeners share it. A
     * listener that throws stops delivery to the listeners after it.
     */
    protected void fireResolved(BundleRevision module) {
        ModuleListener[] list = m_listeners;
        ModuleEvent event = null;
        for (int i = 0; i < list.length; i++) {
            if (event == null) {
                event = new ModuleEvent(m_moduleManager, module);
            }
            list[i].moduleResolved(event);
        }
    }

    /**
     * Delivers events the same way as fireResolved, for modules reset through updateModule.
     */
    protected void fireUnresolved(BundleRevision module) {
        ModuleListener[] list = m_listeners;
        ModuleEvent event = null;
        for (int i = 0; i < list.length; i++) {
            if (event == null) {
                event = new ModuleEvent(m_moduleManager, module);
            }
            list[i].moduleUnresolved(event);
        }
    }

}
