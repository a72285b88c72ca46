package org.synebex;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Runs synchronously with bundle events, so services are destroyed before the change completes.
 */
class ServiceBundleListener implements SynchronousBundleListener {
    final ServiceProxy owner;
    ServiceBundleListener(ServiceProxy owner) {
        this.owner = owner;
    }

    @Override
    public void bundleChanged(BundleEvent event) {
        // Event type 16 is UNINSTALLED, 1 is INSTALLED and 8 is UPDATED. Services are destroyed
        // for uninstall and update.
        if (16 == event.getType()) {
            owner.destroyServicesOf("" + event.getBundle().getBundleId());
        } else if (1 == event.getType()) {
            //安装成功应该不处理
        } else if (8 == event.getType()) { //升级操作也要进行销毁
            owner.destroyServicesOf("" + event.getBundle().getBundleId());
        }
    }
}
