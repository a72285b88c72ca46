/*
 * Picks one exporter from the candidates for a requirement; ModuleResolver treats a null result as
 * failure.
 */
package org.synebex;

public interface ResolverHook {
    public BundleRevision selectCandidate(BundleRevision requestor,
                                          Object key, Object value, BundleRevision[] candidates, ModulePolicy policy);
}
