package org.apkplug.Bundle.Theme;

import org.osgi.framework.Bundle;

/**
 * Hears a theme change, before it with the old and new bundle and theme, after it with the new.
 */
public interface OnThemeChengeListener {
	/**
	 * Called before the switch, with the current bundle and type followed by the new ones.
	 */
	void beforeChenge(Bundle bundle, int type, Bundle newbundle, int newType);

	/**
	 * Called after the switch, with the bundle and type now in use.
	 */
	void afterChenged(Bundle bundle, int type);
}
