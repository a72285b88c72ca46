/*
 * Bundles a Resources, an ApplicationInfo and an AssetManager as public fields that start null;
 * clear resets all three to null.
 */
package org.synebex;

import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

public class ResourceHolder {
    public Resources resources = null;
    public ApplicationInfo applicationInfo = null;
    public AssetManager assetManager = null;

    public void clear() {
        resources = null;
        applicationInfo = null;
        assetManager = null;
    }
}
