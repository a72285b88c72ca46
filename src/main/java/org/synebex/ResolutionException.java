/*
 * Reports a failed resolution along with the module, key and value involved. In ModuleResolver,
 * strict is true for a propagated-package clash and false for a missing exporter. Only key and
 * value have getters.
 */
package org.synebex;

public class ResolutionException extends Exception {
    private BundleRevision module = null;
    private Object key = null;
    private Object value = null;
    private boolean strict = false;

    public ResolutionException(String msg, BundleRevision module, Object key, Object value, boolean strict) {
        super(msg);
        this.module = module;
        this.key = key;
        this.value = value;
        this.strict = strict;
    }

    public Object getKey() {
        return this.key;
    }

    public Object getValue() {
        return this.value;
    }
}
