package org.apkplug.app;

/**
 * The native side of the framework, reached only when ApkSettings.useNative is on.
 */
public class FrameworkFactory {
	/**
	 * Calling this with no native library loaded throws UnsatisfiedLinkError, which is why
	 * ApkSettings keeps useNative off.
	 */
	public static native String FromJNI(int id);
}
