/*
 * Service contract with one void, no-argument authorization check, registered by
 * AuthBundleActivator.
 */
package org.synebex;

public interface AuthChecker2 {
	public void checkAuthorization();
}
