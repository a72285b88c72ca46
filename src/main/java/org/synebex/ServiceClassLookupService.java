package org.synebex;

/**
 * Finds a class across bundles, or in the bundle named by bundleName.
 */
public interface ServiceClassLookupService {
    public Class findBundleClass(String name);

    public Class findClassInBundle(String bundleName, String classname);
}
