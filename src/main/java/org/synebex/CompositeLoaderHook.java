/*
 * Chains LoaderHook instances and lets the earliest-added hook with an answer win, for both
 * classes and resources.
 */
package org.synebex;

import java.util.ArrayList;
import java.util.List;

public class CompositeLoaderHook implements LoaderHook {
    private List<LoaderHook> hooks = new ArrayList<>();

    @Override
    public Class findClass(BundleRevision revision, Class cls) {
        // Hooks are asked in insertion order and the first non-null class is returned; with no
        // hooks, or none answering, the result is null.
        for (int i = 0; i < this.hooks.size(); i++) {
            Class c = this.hooks.get(i).findClass(revision, cls);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    public void addHook(LoaderHook hook) {
        // Duplicates are detected with equals, so adding a hook twice keeps a single entry in its
        // first position.
        if (!this.hooks.contains(hook)) {
            this.hooks.add(hook);
        }
    }

    @Override
    public boolean supportsResource(BundleRevision revision, String resName) {
        // Claims support for every name so callers defer to getResource, which consults the member
        // hooks.
        return true;
    }

    @Override
    public Object getResource(BundleRevision revision, String name) {
        for (int i = 0; i < this.hooks.size(); i++) {
            LoaderHook hook = this.hooks.get(i);
            // The first hook that claims the name answers, even if it returns null; later hooks
            // are not asked.
            if (hook.supportsResource(revision, name)) {
                return hook.getResource(revision, name);
            }
        }
        return null;
    }
}
