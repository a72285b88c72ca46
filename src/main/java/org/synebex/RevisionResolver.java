package org.synebex;

/**
 * A resolver hook that picks the candidate by the versions of a VersionRule.
 */
public interface RevisionResolver extends ResolverHook {
    /**
     * The rule comes with each call rather than with the hook.
     */
    public BundleRevision resolve(BundleRevision requestor, Object key, Object value,
            BundleRevision[] candidates, VersionRule rule);
}
