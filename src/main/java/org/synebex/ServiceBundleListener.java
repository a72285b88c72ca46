/*
 * Synchronous bundle listener that tells ServiceProxy to destroy every service of a bundle when it
 * is uninstalled or updated; installs are ignored. The bundle id is passed as a decimal string
 * because service records key bundles by string.
 */
package org.synebex;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

class ServiceBundleListener implements SynchronousBundleListener {
    final ServiceProxy owner;
    ServiceBundleListener(ServiceProxy owner) {
        this.owner = owner;
    }

    @Override
    public void bundleChanged(BundleEvent event) {
        // Services are destroyed for uninstall and update.
        if (BundleEvent.UNINSTALLED == event.getType()) {
            owner.destroyServicesOf("" + event.getBundle().getBundleId());
        } else if (BundleEvent.INSTALLED == event.getType()) {
            //安装成功应该不处理
        } else if (BundleEvent.UPDATED == event.getType()) { //升级操作也要进行销毁
            owner.destroyServicesOf("" + event.getBundle().getBundleId());
        }
    }
}
