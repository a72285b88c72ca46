/*
 * Checks that a bundle's location holds the package permissions its current revision needs.
 * Permissions come from the Policy for a code source with no certificates. Each imported package
 * must be granted IMPORT, and each exported package must be granted EXPORT. As a
 * PrivilegedExceptionAction it suits AccessController.doPrivileged. The first package that is not
 * granted throws AccessControlException, and full success returns null.
 */
package org.synebex;

import java.net.URL;
import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;

import org.osgi.framework.PackagePermission;

class BundlePermissionAction implements PrivilegedExceptionAction
{
    private URL location = null;
    private BundleImpl bundle = null;
    
    public BundlePermissionAction(URL location, BundleImpl bundle)
    {
        this.location = location;
        this.bundle = bundle;
    }
    
    public Object run()
    {
        CodeSource cs = new CodeSource(location, (Certificate[]) null);
        PermissionCollection perms = Policy.getPolicy().getPermissions(cs);

        // Each row's first element is the package name; the other columns are not read here.
        Object[][] importedPkgs = ModuleResolver.getImports(bundle.getRecord().getCurrentRevision());
        for (int i = 0; i < importedPkgs.length; i++)
        {
            PackagePermission pp = new PackagePermission(
                (String) importedPkgs[i][0], PackagePermission.IMPORT);
            if (!perms.implies(pp))
            {
                throw new AccessControlException("access denied " + pp);
            }
        }

        Object[][] exportedPkgs = ModuleResolver.getExports(bundle.getRecord().getCurrentRevision());
        for (int i = 0; i < exportedPkgs.length; i++)
        {
            PackagePermission pp = new PackagePermission(
                (String) exportedPkgs[i][0], PackagePermission.EXPORT);
            if (!perms.implies(pp))
            {
                throw new AccessControlException("access denied " + pp);
            }
        }
                
        return null;
    }
}
