package org.synebex;

/**
 * Finds a class across bundles, or in the bundle whose id is given.
 */
public interface ServiceClassLookupService {
    public Class loadServiceClassByName(String name);

    public Class loadServiceClass(String bundleId, String classname);
}
