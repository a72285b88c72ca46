/*
 * ThemeException subtype for theme load failures that carries only a message.
 */
package org.synebex;

public class ThemeLoadException extends ThemeException {
    public ThemeLoadException(String message) {
        super(message);
    }
}
