/*
 * Contract for hooks that supply a class or a resource for a bundle revision; CompositeLoaderHook
 * chains several of them.
 */
package org.synebex;

public interface LoaderHook {

	Class findClass(BundleRevision revision, Class clsName);

	boolean supportsResource(BundleRevision revision, String resName);

	Object getResource(BundleRevision revision, String resName);

}
