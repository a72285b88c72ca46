package org.synebex;

/**
 * A resource of an imported package that its exporter does not hold.
 */
public class ResourceNotFoundException extends Exception {
    /**
     * The message is the resource name, so getMessage gives the name back.
     */
    public ResourceNotFoundException(String name) {
        super(name);
    }
}
