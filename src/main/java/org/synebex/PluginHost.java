package org.synebex;

/**
 * The framework as a PluginContext reaches it.
 */
class PluginHost {
	/**
	 * The framework this host stands for, fixed at construction.
	 */
	final Framework oscar;

	PluginHost(Framework oscar) {
		this.oscar = oscar;
	}
}
