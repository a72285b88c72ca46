package org.synebex;

import java.io.InputStream;

/**
 * Storage for bundle archives keyed by bundle identifier; install, update, remove and purge all
 * act on archives that this repository holds.
 */
public interface BundleRepository {

	/**
	 * This method installs a bundle according to the specified parameters.
	 * 
	 * @param id
	 *            the bundle identifier to assign to the installed bundle.
	 * @param location
	 *            the location of the bundle to install.
	 * @param is
	 *            the input stream from which to read the bundle's contents.
	 * @return the bundle archive representing the installed bundle.
	 * @exception Exception
	 *                if any error occurs.
	 */
	public BundleArchive installBundle(long id, String location, InputStream is)
			throws Exception;

	/**
	 * This method removes the specified bundle.
	 * 
	 * @param ba
	 *            the bundle archive of the bundle to remove.
	 * @exception Exception
	 *                if any error occurs.
	 */
	public void removeBundle(BundleArchive ba) throws Exception;

	/**
	 * This method updates the specified bundle from the specified input
	 * stream.
	 * 
	 * @param ba
	 *            the bundle archive of the bundle to update.
	 * @param is
	 *            the input stream from which to read the update bundle's
	 *            contents.
	 * @exception Exception
	 *                if any error occurs.
	 */
	public void updateBundle(BundleArchive ba, InputStream is) throws Exception;

	/**
	 * This method set the framework that this repository is associated with.
	 * 
	 * @param framework
	 *            the framework that this repository is associated with.
	 */
	public void setFramework(Framework framework);

	/**
	 * This method returns all bundles archives from this repository.
	 * 
	 * @return an array containing all bundle archives from this repository.
	 */
	public BundleArchive[] getBundles();

	/**
	 * This method returns the bundle archive from this repository associated
	 * with the specified bundle identifier.
	 * 
	 * @param id
	 *            the bundle identifier of associated with the bundle archive.
	 * @return the bundle archive associated with the specified bundle
	 *         identifier.
	 */
	public BundleArchive getBundle(long id);

	/**
	 * This method purges the specified bundle.
	 * 
	 * @param ba
	 *            the bundle archive of the bundle to purge.
	 */
	public void purgeBundle(BundleArchive ba) throws Exception;
}
