/*
 * Checks whether the Policy grants a location, with no certificates, EXPORT permission for a
 * single package. It returns null when the permission is granted and throws AccessControlException
 * when it is not.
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

class ExportPermissionAction implements PrivilegedExceptionAction
{
    private URL m_location = null;
    private String m_packageName = null;
    public ExportPermissionAction(URL location, String packageName)
    {
        m_location = location;
        m_packageName = packageName;
    }
    public Object run()
    {
        CodeSource cs = new CodeSource(m_location, (Certificate[]) null);
        PermissionCollection perms = Policy.getPolicy().getPermissions(cs);
        PackagePermission pp = new PackagePermission(
            m_packageName, PackagePermission.EXPORT);
        if (!perms.implies(pp))
        {
            throw new AccessControlException("access denied " + pp);
        }
        return null;
    }
}
