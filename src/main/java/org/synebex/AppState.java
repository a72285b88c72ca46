/*
 * Keeps a process-wide enabled flag and a static debug switch; getInstance lazily creates the
 * shared instance, and every constructor call replaces that shared instance.
 */
package org.synebex;

public class AppState {
    public static boolean debugMode =false;

    public boolean enabled = false;

    private static AppState instance = null;

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }
    public AppState() {
        instance = this;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public boolean isEnabled(){
        return  enabled;
    }
}
