package org.synebex;

import java.net.URL;

/**
 * The search policy of the modules of a ResourceContext: where a class or resource that a module
 * asks for comes from. A null result means the module's own content is searched next.
 */
public interface ResolverService {
    /**
     * The ResourceContext constructor calls this with itself, before it holds any module.
     */
    public void setModuleManager(ResourceContext moduleManager);

    public Class loadClass(BundleRevision module, String name) throws ClassNotFoundException;

    public URL findResource(BundleRevision module, String name) throws ResourceNotFoundException;
}
