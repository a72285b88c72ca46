/*
 * Holds a package name, an activity name and a target class name, all null at construction,
 * together with its owning PluginActivityBundle.
 */
package org.synebex;

class ComponentInfo {

    public String packageName;
    public String activity;
    public String targetClass;

    @SuppressWarnings("unused")
    final PluginActivityBundle owner;

    ComponentInfo(PluginActivityBundle owner) {
        this.owner = owner;
        this.packageName = null;
        this.activity = null;
        this.targetClass = null;
    }
}
