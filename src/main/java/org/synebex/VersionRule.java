package org.synebex;

/**
 * A module policy that orders the versions of equal identifiers.
 */
public interface VersionRule extends ModulePolicy {
    /**
     * The sign of the result orders the two pairs, as in a Comparator.
     */
    public int compare(Object id1, Object version1, Object id2, Object version2);

    public boolean satisfies(Object id1, Object version1, Object id2, Object version2);
}
