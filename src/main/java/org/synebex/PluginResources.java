package org.synebex;

import android.content.Context;
import android.content.res.Resources;

/**
 * The Resources of a plug-in APK, over the APK's own AssetManager with the host's configuration.
 */
public class PluginResources extends Resources {
	public PluginResources(Resources resources, Context context, String bundleName) {
		// The new Resources shares the given one's AssetManager, display metrics and
		// configuration.
		super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
	}
}
