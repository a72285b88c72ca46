/*
 * Moves a bundle back to RESOLVED when the revision removed is its current one. Removals of older
 * revisions leave the state as it is.
 */
package org.synebex;

import org.osgi.framework.Bundle;

class BundleStateListener implements RevisionListener{
    final Framework framework;
    BundleStateListener(Framework framework){
    	this.framework = framework;
	}

	public void revisionAdded(RevisionEvent event) {

       
	}

	public void revisionRemoved(RevisionEvent event) {
		
		// Holds the framework lock, so the state change cannot interleave with other framework
		// updates guarded by the same lock.
		synchronized (this.framework.lock)
		{
			try
			{
				long bid = BundleRecord.parseBundleId(event.getRevision().getId());
				// Revision ids that parse to a negative bundle id are ignored.
				if (bid >= 0)
				{
                    BundleImpl bundle = (BundleImpl)
                    		this.framework.getBundle(bid);
                    
					if ((bundle.getRecord().getCurrentRevision() == event.getRevision()))
					{
						bundle.getRecord().setState(Bundle.RESOLVED);
					}
				}
			}
			catch (NumberFormatException ex)
			{
				// Ignore revision ids that cannot be parsed.
			}
		}
	}
	
}
