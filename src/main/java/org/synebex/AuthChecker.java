/*
 * Service contract for one license check, registered by LicenseCheckBundle.
 */
package org.synebex;

import org.osgi.framework.BundleException;

public interface AuthChecker {
    public void verify() throws BundleException;
}
