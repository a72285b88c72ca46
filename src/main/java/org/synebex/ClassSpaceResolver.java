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

    public synchronized BundleRevision resolve(BundleRevision revision, Object key, Object value, BundleRevision[] candidates, VersionRule rule) {
    	
        String pkgName = (String) key;
        int[] versionLow = (int[]) value;
        // Once a package has an exporter, later requests reuse it and only recheck the version
        // bound.
        BundleRevision resolved = (BundleRevision) this.resolvedByName.get(pkgName);
        if (resolved == null)
        {
        	// Search the exports for the highest version that satisfies the
        	// package query; among equal versions the lowest bundle id wins.
        	BundleImpl selectedBundle = null;
        	BundleRevision selected = null;
            // The selection keeps the highest version at or above the bound; on equal versions the
            // lower bundle id wins.
            for (int i = 0; i < candidates.length; i++)
            {
            	// Revisions with a negative bundle identifier are skipped.
            	long bundleId = BundleRecord.parseBundleId(candidates[i].getId());
                // A negative bundle identifier is skipped.
                if (bundleId < 0) {
                	continue;
                }
                BundleImpl bundle = (BundleImpl) 
                        this.framework.getBundle(bundleId);
                // If we are unable to get the bundle, then continue.
                if (bundle == null) {
                	continue;
                } else if ((bundle.getState() != Bundle.RESOLVED) &&
                	       (bundle.getState() != Bundle.ACTIVE) &&
                	       (bundle.getState() != Bundle.INSTALLED)) {
                	continue;
                }
                // Under a security manager every bundle but the system
                // bundle needs permission to export the package.
                if (System.getSecurityManager() != null && bundle.getBundleId() != 0L) {
                	URL location;
                	try {
                		// The bundle location must parse as a URL, because the policy lookup needs
                		// a code source; a location that does not parse drops that candidate.
                		location = new URL(bundle.getRecord().getLocation());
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
                	ModuleResolver.getExportValue(candidates[i], pkgName);
                // The first match only has to reach the requested bound, and later candidates must
                // beat the current choice.
                if (selected == null && rule.compare(pkgName, version, pkgName, versionLow) >= 0) {
                	selected = candidates[i];
                } else if (rule.compare(pkgName, version, pkgName, versionLow) > 0) {
                	selected = candidates[i];
                } else if (rule.compare(pkgName, version, pkgName, versionLow) == 0
                		&& bundle.getBundleId() < selectedBundle.getBundleId()) {
                	selected = candidates[i];
                } else {
                	continue;
                }
                // Later candidates are compared against the selected version.
                selectedBundle = bundle;
                // Raising the bound means later candidates are compared against the best version
                // found so far.
                versionLow = version;
            }
            // A null result is cached as well, so later calls find null and go down the else
            // branch, where satisfies is called on a null revision.
            this.resolvedByName.put(pkgName, selected);
            this.resolvedByBundle.put(selected, selected);
            return selected;
        }
        else
        {
        	// Make sure the exporter of the selected package can satisfy
        	// the import based on version.
            int[] version = (int[])
            	ModuleResolver.getExportValue(resolved, pkgName);
            return (rule.satisfies(
                pkgName, version, pkgName, versionLow))
                ? resolved
                : null;
        }
    }

    public BundleRevision selectCandidate(BundleRevision requestor, Object key, Object value,
            BundleRevision[] candidates, ModulePolicy policy) {
        return resolve(requestor, key, value, candidates, (VersionRule) policy);
    }

    public void revisionAdded(RevisionEvent event) {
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
