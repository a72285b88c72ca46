package org.synebex;

/**
 * Service interface for running the authorization check.
 */
public interface AuthChecker {
    public void verify();
}
