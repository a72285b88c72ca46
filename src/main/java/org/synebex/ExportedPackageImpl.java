/*
 * Describes one package exported by a bundle for the package admin API, with a three-part version.
 * Once the exporter's record is pending removal, getExportingBundle and getImportingBundles report
 * null. The specification string and the toString text are built on first use and cached.
 */
package org.synebex;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;
import org.osgi.service.packageadmin.ExportedPackage;

class ExportedPackageImpl implements ExportedPackage {
    private Framework framework = null;
    private BundleImpl bundle = null;
    private String name = null;
    /**
     * Read as indexes 0, 1 and 2 for the three version parts; null means no version.
     */
    private int[] version = null;
    private String cachedString = null;
    private String specVersion = null;

    public ExportedPackageImpl(Framework fm, BundleImpl pkgSource, String expName, int[] expVersion) {
        this.framework = fm;
        this.bundle = pkgSource;
        this.name = expName;
        this.version = expVersion;
    }

    /**
     * Returns the exporter even while removal is pending, unlike getExportingBundle.
     */
    protected Bundle getExportedBundle() {
        return this.bundle;
    }

    public Bundle getExportingBundle() {
        return this.bundle.getRecord().isRemovalPending() ? null : this.bundle;
    }

    public Bundle[] getImportingBundles() {
        return this.bundle.getRecord().isRemovalPending() ? null : this.framework.findImportingBundles(this);
    }

    @Override
    public String getName() {
        return this.name;
    }

    public String getSpecificationVersion() {
        // For example, {1, 2, 0} gives "1.2.0", and a null array gives "0.0.0".
        if (this.specVersion == null) {
            if (this.version == null) {
                this.specVersion = "0.0.0";
            } else {
                this.specVersion = this.version[0] + "." + this.version[1] + "." + this.version[2];
            }
        }
        return this.specVersion;
    }

    public Version getVersion() {
        return (this.version == null) ? Version.emptyVersion : new Version(this.version[0], this.version[1], this.version[2]);
    }

    public boolean isRemovalPending() {
        return this.bundle.getRecord().isRemovalPending();
    }

    @Override
    public String toString() {
        if (this.cachedString == null) {
            // For example, "com.example.util; specification-version=1.2.0".
            this.cachedString = this.name + "; specification-version=" + getSpecificationVersion();
        }
        return this.cachedString;
    }
}
