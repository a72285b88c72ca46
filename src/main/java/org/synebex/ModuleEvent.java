package org.synebex;

import java.util.EventObject;

/**
 * A module of a ResourceContext that was added, reset, removed, resolved or unresolved.
 */
public class ModuleEvent extends EventObject {
    private final BundleRevision module;

    /**
     * The source is the ResourceContext that fires the event, as getSource returns it.
     */
    public ModuleEvent(ResourceContext source, BundleRevision module) {
        super(source);
        this.module = module;
    }

    public BundleRevision getModule() {
        return module;
    }
}
