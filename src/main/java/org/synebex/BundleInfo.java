package org.synebex;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The module class loader of a revision. A class comes from the host first, then from what the
 * search policy wires (imports, exports, dynamic imports), then from the module's own content; a
 * module without content, the system bundle's, last asks for the classes that bundles list as
 * services and receivers. Each found class passes the loader hooks, and when the proxy activity's
 * class is asked for, the target the hooks queued for it is pushed on the ClassRegistry first.
 */
public class BundleInfo extends ClassLoader {
    private final BundleRevision module;

    BundleInfo(ClassLoader parent, BundleRevision module) {
        super(parent);
        this.module = module;
    }

    public BundleRevision getModule() {
        return module;
    }

    /**
     * The queued target is pushed before the class is even looked up, so every request for that
     * name pushes once, whether or not loading then succeeds.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        CompositeLoaderHook hooks = module.getHooks();
        Object target = (hooks == null) ? null : hooks.getResource(module, name);
        if (target != null) {
            ClassRegistry.getRegistry().getClassStack()
                    .push(target instanceof Class ? (Class) target : activityClass((String) target));
        }
        Class<?> cls;
        try {
            cls = getParent().loadClass(name);
        } catch (ClassNotFoundException e) {
            // A null from the search policy lets the lookup go on to the module's own content.
            cls = module.getManager().getSearchPolicy().loadClass(module, name);
            BundleClassLoader content = module.getContentLoader();
            if (cls == null && content != null) {
                cls = content.loadOwnClass(name);
            }
            // Asked only when the module has no content loader.
            if (cls == null && content == null && module.getBundleManager() != null) {
                cls = module.getBundleManager().loadServiceClassByName(name);
            }
            if (cls == null) {
                throw new ClassNotFoundException(name);
            }
        }
        // A hook may return a replacement class; null keeps the class that was found.
        Class hooked = (hooks == null) ? null : hooks.findClass(module, cls);
        return (hooked != null) ? hooked : cls;
    }

    /**
     * A target queued by name is the activity that a bundle lists under that name, or else a class
     * of this module.
     */
    private Class<?> activityClass(String name) throws ClassNotFoundException {
        // The service is looked up through the bundle with id 0 and released again after each
        // call. When that lookup yields null, the name is loaded through this loader, hooks
        // included.
        BundleContext system = ((BundleImpl) module.getHost().getBundle(0)).getRecord().getBundleContext();
        ServiceReference ref = system.getServiceReference(ClassLookupService.class.getName());
        Class<?> cls = ((ClassLookupService) system.getService(ref)).loadClassByPackage(name);
        system.ungetService(ref);
        return (cls != null) ? cls : loadClass(name);
    }

    @Override
    protected URL findResource(String name) {
        // The first of findResources: what the search policy wires comes before the module's own
        // content.
        Enumeration<URL> urls = findResources(name);
        return urls.hasMoreElements() ? urls.nextElement() : null;
    }

    @Override
    protected Enumeration<URL> findResources(String name) {
        List<URL> urls = new ArrayList<URL>();
        try {
            URL url = module.getManager().getSearchPolicy().findResource(module, name);
            if (url != null) {
                urls.add(url);
            }
        } catch (ResourceNotFoundException e) {
            return Collections.enumeration(urls);
        }
        BundleClassLoader content = module.getContentLoader();
        if (content != null) {
            URL url = content.findOwnResource(name);
            if (url != null) {
                urls.add(url);
            }
        }
        return Collections.enumeration(urls);
    }
}
