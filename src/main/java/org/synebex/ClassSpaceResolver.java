package org.synebex;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * Chooses one exporter for each package and caches it until that exporter's revision is removed.
 */
public class ClassSpaceResolver implements RevisionResolver, RevisionListener
{
	
	private Framework framework = null;
    // Maps a package name to the revision selected to export it.
    private Map resolvedByName = null;
    // Holds each selected exporter revision, mapped to itself.
    private Map resolvedByBundle = null;
	public ClassSpaceResolver(Framework framework)
	{
		this.framework = framework;
		this.resolvedByName = new HashMap();
		this.resolvedByBundle = new HashMap();
	}

    public synchronized BundleRevision resolve(BundleRevision revision, Object arg1, Object arg2, BundleRevision[] arg3, VersionRule arg4) {
    	
        String pkgName = (String) arg1;
        int[] versionLow = (int[]) arg2;
        // Once a package has an exporter, later requests reuse it and only recheck the version
        // bound.
        BundleRevision revision2 = (BundleRevision) this.resolvedByName.get(pkgName);
        if (revision2 == null)
        {
        	// Search the exports for the highest version that satisfies the
        	// package query; among equal versions the lowest bundle id wins.
        	BundleImpl selectedBundle = null;
        	BundleRevision revision3 = null;
            // The selection keeps the highest version at or above the bound; on equal versions the
            // lower bundle id wins.
            for (int i = 0; i < arg3.length; i++)
            {
            	// Revisions with a negative bundle identifier are skipped.
            	long bundleId = BundleRecord.parseBundleId(arg3[i].getId());
                // A negative bundle identifier is skipped.
                if (bundleId < 0) {
                	continue;
                }
                BundleImpl impl2 = (BundleImpl) 
                        this.framework.getBundle(bundleId);
                // If we are unable to get the bundle, then continue.
                if (impl2 == null) {
                	continue;
                } else if ((impl2.getState() != Bundle.RESOLVED) &&
                	       (impl2.getState() != Bundle.ACTIVE) &&
                	       (impl2.getState() != Bundle.INSTALLED)) {
                	continue;
                }
                // Under a security manager every bundle but the system
                // bundle needs permission to export the package.
                if (System.getSecurityManager() != null && impl2.getBundleId() != 0L) {
                	URL location;
                	try {
                		// The bundle location must parse as a URL, because the policy lookup needs
                		// a code source; a location that does not parse drops that candidate.
                		location = new URL(impl2.getRecord().getLocation());
                	} catch (MalformedURLException ex) {
                		continue;
                	}
                	try {
                		AccessController.doPrivileged(new ExportPermissionAction(location, pkgName));
                	} catch (PrivilegedActionException ex) {
                		continue;
                	}
                }
                int[] version = (int[])
                	ModuleResolver.getExportValue(arg3[i], pkgName);
                // The first match only has to reach the requested bound, and later candidates must
                // beat the current choice.
                if (revision3 == null && arg4.compare(pkgName, version, pkgName, versionLow) >= 0) {
                	revision3 = arg3[i];
                } else if (arg4.compare(pkgName, version, pkgName, versionLow) > 0) {
                	revision3 = arg3[i];
                } else if (arg4.compare(pkgName, version, pkgName, versionLow) == 0
                		&& impl2.getBundleId() < selectedBundle.getBundleId()) {
                	revision3 = arg3[i];
                } else {
                	continue;
                }
                // Later candidates are compared against the selected version.
                selectedBundle = impl2;
                // Raising the bound means later candidates are compared against the best version
                // found so far.
                versionLow = version;
            }
            // A null result is cached as well, so later calls find null and go down the else
            // branch, where satisfies is called on a null revision.
            this.resolvedByName.put(pkgName, revision3);
            this.resolvedByBundle.put(revision3, revision3);
            return revision3;
        }
        else
        {
        	// Make sure the exporter of the selected package can satisfy
        	// the import based on version.
            int[] version = (int[])
            	ModuleResolver.getExportValue(revision2, pkgName);
            return (arg4.satisfies(
                pkgName, version, pkgName, versionLow))
                ? revision2
                : null;
        }
    }

    public BundleRevision selectCandidate(BundleRevision requestor, Object key, Object value,
            BundleRevision[] candidates, ModulePolicy policy) {
        return resolve(requestor, key, value, candidates, (VersionRule) policy);
    }

    public void revisionAdded(RevisionEvent arg0) {
    }

    public void revisionRemoved(RevisionEvent event) {
    	forget(event);
    }

	/**
	 * Only revisions that were chosen as exporters are tracked, so removing any other revision
	 * leaves the cache alone.
	 */
	public synchronized void forget(RevisionEvent event) {
    	// Drop the revision and every package resolved to it.
        if (this.resolvedByBundle.get(event.getRevision()) != null)
        {
            this.resolvedByBundle.remove(event.getRevision());
            for (Iterator it = this.resolvedByName.entrySet().iterator(); it.hasNext(); )
            {
               Map.Entry entry = (Map.Entry) it.next();
               // Entries are compared by identity, matching the revision objects that were stored.
               if (entry.getValue() == event.getRevision())
               {
                   it.remove();
               }
            }
        }
	}
}
