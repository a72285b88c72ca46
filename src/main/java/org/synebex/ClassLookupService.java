package org.synebex;

/**
 * Loads a class that a bundle lists in its Bundle-Activity header, from that bundle or from the
 * first bundle that lists it.
 */
public interface ClassLookupService {
    public Class loadImportedClass(String bundleId, String className);

    public Class loadClassByPackage(String className);
}
