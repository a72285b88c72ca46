package org.synebex;

import java.net.URL;

/**
 * Falls back to dynamic imports when the normal search policy finds no class or resource.
 */
public class DynamicImportLoader extends ModuleResolver
{
	private Framework framework = null;
	
    /**
     * Constructs a new dynamic import loader.
     * @param framework the framework whose bundles provide the packages.
    **/
    public DynamicImportLoader(Framework framework)
    {
        super(framework,new VersionComparator(framework), new ClassSpaceResolver(framework));
        this.framework = framework;
    }

    /**
     * Returns an empty array when the revision has no "dynamic-imports" attribute, so the loops
     * below simply never match.
     */
    public static String[] getDynamicImports(BundleRevision revision)
    {
        Object o = revision.getAttribute("dynamic-imports");
        String[] s =  (o == null)
            ? new String[0]
            : (String[]) o;
        return s;
    }

    /**
     * True when the revision's own content holds entries of the package.
     */
    protected static boolean isLocalPackage(BundleRevision revision, String pkgName) throws java.io.IOException
    {
        String path = pkgName.replace('.', '/') + "/";
        ModuleWire[] wires = revision.getWires();
        for (int i = 0; i < wires.length; i++)
        {
            String[] names = wires[i].getEntryNames();
            for (int j = 0; j < names.length; j++)
            {
                if (names[j].startsWith(path) && names[j].indexOf('/', path.length()) < 0
                        && names[j].length() > path.length())
                {
                    return true;
                }
            }
        }
        return false;
    }

    public Class loadClass(BundleRevision revision, String name) throws ClassNotFoundException
    {
        // A null return means the search policy did not find the class,
        // so the dynamic import loader then tries to find a result.
        Class clazz = super.loadClass(revision, name);
        return (clazz == null) ? findDynamicClass(revision, name) : clazz;
    }

    public URL findResource(BundleRevision revision, String name)
        throws ResourceNotFoundException
    {
        // A null return means the search policy did not find the resource,
        // so the dynamic import loader then tries to find a result.
        URL url = super.findResource(revision, name);
        return (url == null) ? findDynamicResource(revision, name) : url;
    }

    protected Class findDynamicClass(BundleRevision revision, String name)
    {
   	
        try
        {
            // Throws, and so ends the lookup, if the revision's bundle is gone.
        	((BundleImpl) 
        	this.framework.getBundle(BundleRecord.parseBundleId(revision.getId()))).getRecord();

            // Get the package of the target class.
            int idx = name.lastIndexOf('.');
            // A class in the default package cannot be dynamically imported.
            if (idx < 0)
            {
                return null;
            }
            String pkgName = name.substring(0, idx);

            // The package must match an entry of the dynamic imports:
            // "*" matches everything, "pkg.*" matches by prefix and
            // any other entry must match exactly.
            boolean matched = false;
            for (int i = 0; !matched && (i < getDynamicImports(revision).length); i++)
            {
            	if (getDynamicImports(revision)[i].equals("*"))
                {
                    matched = true;
                }
                else if (getDynamicImports(revision)[i].endsWith(".*"))
                {
                    // For "a.b.*" the comparison drops the trailing "*" and compares "a.b.", so
                    // the sub-packages of a.b match and "a.bc" doesn't.
                    matched = pkgName.regionMatches(0,
                    		getDynamicImports(revision)[i],
                        0, getDynamicImports(revision)[i].length() - 1);
                }
                else
                {
                    matched = pkgName.equals(getDynamicImports(revision)[i]);
                }
            }

            // If the package is allowed to be dynamically imported and is
            // not local, then see if it can be found.
            if (matched && !isLocalPackage(revision, pkgName))
            {
                // Check to see if the package in question is exported.
            	int[] versionLow = new int[3];
                // A zero version, {0,0,0}, is the lowest bound, so any exported version is
                // accepted.
                boolean found = framework.findExportVersion(revision, pkgName, versionLow, false);

                if (found)
                {
                    // Get the provider of the found export package.
                    BundleRevision revision2 = ModuleResolver.getExporter(revision, pkgName);
                    if (revision2!= null)
                    {
                        // The class loads from the provider's loader, not from this revision's
                        // loader.
                        return revision2.getClassLoader().loadClass(name);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a missing bundle, is logged and turns into a null result.
            Framework.log("Unable to dynamically import package.", ex);
        }

        return null;
    }

    protected URL findDynamicResource(BundleRevision revision, String name)
    {
   
        try
        {
            // Throws, and so ends the lookup, if the revision's bundle is gone.
        	((BundleImpl) 
        	this.framework.getBundle(BundleRecord.parseBundleId(revision.getId()))).getRecord();

            // Get the package of the target resource.
            int idx = name.lastIndexOf('/');
            // A resource at the root, with no '/', has no package and is not imported.
            if (idx < 0)
            {
                return null;
            }
            // A resource path is turned into a package name; for example "a/b/x.png" becomes
            // "a.b".
            String pkgName = name.substring(0, idx).replace('/', '.');

            // The package must match an entry of the dynamic imports:
            // "*" matches everything, "pkg.*" matches by prefix and
            // any other entry must match exactly.
            boolean matched = false;
            for (int i = 0; !matched && (i < getDynamicImports(revision).length); i++)
            {
                if (getDynamicImports(revision)[i].equals("*"))
                {
                    matched = true;
                }
                else if (getDynamicImports(revision)[i].endsWith(".*"))
                {
                    matched = pkgName.regionMatches(
                        0, getDynamicImports(revision)[i], 0, getDynamicImports(revision)[i].length() - 1);
                }
                else
                {
                    matched = pkgName.equals(getDynamicImports(revision)[i]);
                }
            }

            // If the package is allowed to be dynamically imported and is
            // not local, then see if it can be found.
            if (matched && !isLocalPackage(revision, pkgName))
            {
                // Check to see if the package in question is exported.
            	int[] versionLow = new int[3];
                boolean found = framework.findExportVersion(revision, pkgName, versionLow, false);

                if (found)
                {
                    // Get the provider of the found export package.
                    BundleRevision revision2 = ModuleResolver.getExporter(revision, pkgName);
                    if (revision2!= null)
                    {
                        return revision2.getClassLoader().getResource(name);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Framework.log("Unable to dynamically import package.", ex);
        }

        return null;
    }
}
