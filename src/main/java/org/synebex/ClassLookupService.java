package org.synebex;

/**
 * Loads a class by name, with or without a version string.
 */
public interface ClassLookupService {
    public Class loadClass(String name, String version);

    public Class loadClassByName(String name);
}
