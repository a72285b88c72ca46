package org.apkplug.app;

/**
 * The host's properties for the framework: its settings, the bundles to install and to start when
 * the framework starts (file paths or file: locations), and what the framework stores there.
 */
public interface PropertyInstance {
	String getProperty(String key);

	void setProperty(String key, String value);

	/**
	 * These bundles are installed only; the ones in AutoStart are installed and started.
	 */
	String[] AutoInstall();

	String[] AutoStart();
}
