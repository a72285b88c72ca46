package org.synebex;

/**
 * Decides whether an export row (key, value) satisfies an import row (key, value).
 */
public interface ModulePolicy {
    /**
     * Keys and values are untyped; implementations cast them to what their rows hold.
     */
    public boolean matches(Object exportKey, Object exportValue, Object importKey, Object importValue);
}
