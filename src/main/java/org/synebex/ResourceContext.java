/*
 * Keeps the module list under its own monitor and passes each change on to two listener lists.
 * addModule and removeModule change the list inside synchronized and then notify outside the lock:
 * first the ResolverCallbacks, then the RevisionListeners. resetModule leaves the list alone and
 * tells only the callbacks. The constructor hands itself to the search policy, so the policy can
 * reach the modules and the URL policy.
 */
package org.synebex;

import java.util.ArrayList;
import java.util.List;

/**
 * The module manager: the revisions of all bundles, the URL policy for their entries and the search
 * policy that wires them. It tells the search policy and its revision listeners of each module that
 * is added, reset or removed.
 */
public class ResourceContext {
    private final UrlPolicy urlPolicy;
    private final ResolverService searchPolicy;
    private final List<BundleRevision> modules = new ArrayList<BundleRevision>();
    /**
     * Both listener lists are added to and iterated without locking, so listeners are expected to
     * be registered before any module is added or removed.
     */
    private final List<ResolverCallbacks> callbacks = new ArrayList<ResolverCallbacks>();
    private final List<RevisionListener> listeners = new ArrayList<RevisionListener>();

    public ResourceContext(UrlPolicy urlPolicy, ResolverService searchPolicy) {
        this.urlPolicy = urlPolicy;
        this.searchPolicy = searchPolicy;
        // Runs after both fields are set, so setModuleManager can already call getUrlPolicy or
        // getSearchPolicy.
        searchPolicy.setModuleManager(this);
    }

    public UrlPolicy getUrlPolicy() {
        return urlPolicy;
    }

    public ResolverService getSearchPolicy() {
        return searchPolicy;
    }

    public void addListener(ResolverCallbacks l) {
        callbacks.add(l);
    }

    public void addListener(RevisionListener l) {
        listeners.add(l);
    }

    public synchronized BundleRevision[] getModules() {
        // Returns a copied array, so a caller can iterate it while other threads add or remove
        // modules.
        return modules.toArray(new BundleRevision[modules.size()]);
    }

    public synchronized BundleRevision getModule(String id) {
        for (BundleRevision module : modules) {
            // Linear search by id that gives the first match; the list does not reject duplicates.
            if (module.getId().equals(id)) {
                return module;
            }
        }
        return null;
    }

    public void addModule(BundleRevision module) {
        synchronized (this) {
            modules.add(module);
        }
        // Notification happens outside the lock, so a slow listener does not block getModules or
        // getModule on other threads.
        ModuleEvent event = new ModuleEvent(this, module);
        for (ResolverCallbacks c : callbacks) {
            c.clearWiring(event);
        }
        RevisionEvent revisionEvent = new RevisionEvent(this, module);
        for (RevisionListener l : listeners) {
            l.revisionAdded(revisionEvent);
        }
    }

    public void resetModule(BundleRevision module, Object[][] attributes, ModuleWire[] wires,
            ModuleCapability[] libraries) {
        // The reset comes first, so refreshImporters already sees the new attributes, wires and
        // libraries.
        module.reset(attributes, wires, libraries);
        ModuleEvent event = new ModuleEvent(this, module);
        for (ResolverCallbacks c : callbacks) {
            c.refreshImporters(event);
        }
    }

    public void removeModule(BundleRevision module) {
        synchronized (this) {
            // A module that is not in the list is still announced as removed to every callback and
            // listener.
            modules.remove(module);
        }
        ModuleEvent event = new ModuleEvent(this, module);
        for (ResolverCallbacks c : callbacks) {
            c.updateDependents(event);
        }
        RevisionEvent revisionEvent = new RevisionEvent(this, module);
        for (RevisionListener l : listeners) {
            l.revisionRemoved(revisionEvent);
        }
    }
}
