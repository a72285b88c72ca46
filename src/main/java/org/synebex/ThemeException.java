/*
 * Checked exception for theme errors that can carry the class it concerns; hasSourceClass reports
 * whether one was given.
 */
package org.synebex;

public class ThemeException extends Exception {
    private Class sourceClass = null;
    
    public ThemeException(String message) {
        super(message);
    }

    public ThemeException(String message, Class sourceClass) {
        super(message);
        this.sourceClass = sourceClass;
    }
    
    public boolean hasSourceClass() {
        return sourceClass != null;
    }
    
    public Class getSourceClass() {
        return sourceClass;
    }
}
