/*
 * Keeps the bundle store. On construction it registers an archive for each folder under root whose
 * name parses to an id above 0. Archives sit in a TreeMap, so getBundles lists them in id order.
 * Install, update, purge and removal hand the file work to DiskBundleArchive.
 */
package org.synebex;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * The bundle store: one folder per bundle, named by its id, under the host's files.
 */
class DiskBundleRepository implements BundleRepository {
	private final File root;
	private final Map<Long, BundleArchive> archives = new TreeMap<Long, BundleArchive>();
	private Framework framework = null;

	DiskBundleRepository(File root) {
		this.root = root;
		root.mkdirs();
		for (File dir : root.listFiles()) {
			long id = BundleRecord.parseBundleId(dir.getName());
			if (id > 0) {
				archives.put(id, new DiskBundleArchive(dir, id));
			}
		}
	}

	public void setFramework(Framework framework) {
		this.framework = framework;
	}

	public BundleArchive installBundle(long id, String location, InputStream is) throws Exception {
		DiskBundleArchive archive = new DiskBundleArchive(new File(root, Long.toString(id)), id);
		archive.create(location, is);
		// The framework is handed over only after create succeeds. It is null here unless
		// setFramework ran first.
		archive.setContext(framework);
		archives.put(id, archive);
		return archive;
	}

	public void removeBundle(BundleArchive ba) throws Exception {
		// Dropped from the map before the folder goes, so the bundle stays unlisted even if
		// deleting fails.
		archives.remove(ba.getId());
		((DiskBundleArchive) ba).delete();
	}

	public void updateBundle(BundleArchive ba, InputStream is) throws Exception {
		((DiskBundleArchive) ba).addRevision(is);
	}

	public BundleArchive[] getBundles() {
		return archives.values().toArray(new BundleArchive[archives.size()]);
	}

	public BundleArchive getBundle(long id) {
		return archives.get(id);
	}

	/**
	 * Drops every revision but the newest.
	 */
	public void purgeBundle(BundleArchive ba) throws Exception {
		((DiskBundleArchive) ba).purge();
	}
}
