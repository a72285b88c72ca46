package org.apkplug.Bundle.Theme;

/**
 * A bundle's default theme styles; addDefaultStyles keeps them under this interface's name.
 */
public interface ApkplugTheme {
}
