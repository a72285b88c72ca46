package org.apkplug.Bundle.Theme;

/**
 * Registers a bundle's theme change listeners.
 */
public interface RegThemeChengeListener {
	/**
	 * A listener hears every theme switch, both before and after it.
	 */
	void registerOnThemeListener(OnThemeChengeListener l);

	void unregisterOnThemeListener(OnThemeChengeListener l);
}
