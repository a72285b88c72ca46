/*
 * Mutable per-service holder that BundleRecord stores keyed by ServiceReference.
 */
package org.synebex;

class ServiceRegistrationRecord {
	
	 public int refCount = 0;
	 public Object serviceObject = null;
	 public Object[] serviceArgs = null;
	 
}
