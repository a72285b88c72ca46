package org.synebex;

/**
 * What the search policy does when ResourceContext adds, resets or removes a module.
 */
public interface ResolverCallbacks {
    /** A module was added: it starts unwired. */
    public void clearWiring(ModuleEvent event);

    /** A module was reset: its wires and those of its importers are cleared. */
    public void refreshImporters(ModuleEvent event);

    /** A module was removed: its importers are reset. */
    public void updateDependents(ModuleEvent event);
}
