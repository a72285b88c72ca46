/*
 * Receives notice when a module is resolved or is reset to unresolved.
 */
package org.synebex;

import java.util.EventListener;

public interface ModuleListener extends EventListener {
    public void moduleResolved(ModuleEvent event);

    public void moduleUnresolved(ModuleEvent event);
}
