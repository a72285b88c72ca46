package org.synebex;

/**
 * Orders versions as three-part int arrays, and only between equal identifiers.
 */
public class VersionComparator implements VersionRule
{
	
	private Framework framework = null;
	public VersionComparator(Framework framework)
	{
		this.framework = framework;
	}
	
    /**
     * Compares major, minor and micro in turn; for example {1,2,0} against {1,1,9} gives 1. Both
     * arrays need at least three elements.
     */
    private int compareVersions(int[] version1, int[] version2)
    {
    	int result = 0;

        if (version1[0] > version2[0])
        {
            result = 1;
        }
        else if (version1[0] < version2[0])
        {
            result = -1;
        }
        else if (version1[1] > version2[1])
        {
            result = 1;
        }
        else if (version1[1] < version2[1])
        {
            result = -1;
        }
        else if (version1[2] > version2[2])
        {
            result = 1;
        }
        else if (version1[2] < version2[2])
        {
            result = -1;
        }

        return result;
    }
    private boolean equalIdentifiers(Object id1, Object id2)
    {
    	return id1.equals(id2);
    }

	public int compare(Object id1, Object version1, Object id2, Object version2) {
        if (!equalIdentifiers(id1, id2))
        {
            // Only versions of the same identifier can be compared.
            throw new IllegalArgumentException("Identifiers are not comparable.");
        }
        return compareVersions((int []) version1, (int []) version2);
	}

	/**
	 * An export matches an import of the same identifier whose version it satisfies.
	 */
	public boolean matches(Object id1, Object version1, Object id2, Object version2) {
		return satisfies(id1, version1, id2, version2);
	}

	/**
	 * Returns true when the first version is at least the second; for example {1,0,0} against
	 * {1,0,0} is true.
	 */
	public boolean satisfies(Object id1, Object version1, Object id2,
			Object version2) {
        boolean b = false;

        try {
            // If compare() succeeds with a non-negative result, then
            // we can return true because the first version is
            // greater or equal to the second version. Otherwise
            // it either means the first version is less than the
            // second version, which returns false, or that an
            // error occurred because they are not comparable, so
            // we also return false.
            if (compare(id1, version1, id2, version2) >= 0)
            {
                b = true;
            }
        }
        catch (Exception ex)
        {
        	
        }

        return b;
	}

}
