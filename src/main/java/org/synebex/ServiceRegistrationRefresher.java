/*
 * Theme-change listener that publishes and withdraws the services ThemeManager holds per bundle
 * id. Before a switch to a different bundle, it unregisters the outgoing bundle's live
 * registrations and nulls them. After a switch, it registers each entry of the new bundle whose
 * registration is null, through that entry's own bundle context.
 */
package org.synebex;

import android.annotation.SuppressLint;

import java.util.List;

import org.apkplug.Bundle.Theme.OnThemeChengeListener;
import org.osgi.framework.Bundle;

class ServiceRegistrationRefresher  implements OnThemeChengeListener{
	final ThemeManager control;
	ServiceRegistrationRefresher(ThemeManager _control){
		this.control=_control;
	}
	@SuppressLint("NewApi")
	@Override
	public void afterChenged(Bundle bundle, int type) {
		List<ServiceEntry> entries =control.getStylesByBundleId(bundle.getBundleId());
		for (int i = 0; i < entries.size(); i++) {
			ServiceEntry se = entries.get(i);
			if (se != null && se.registration == null) {
				se.registration = se.bundleContext.registerService(
						se.serviceName, se.service, se.properties);
			}
		}

	}

	@Override
	public void beforeChenge(Bundle bundle, int type, Bundle newbundle,
			int newType) {
		// Switching themes within the same bundle leaves its services registered.
		if (bundle.getBundleId() != newbundle.getBundleId()) {
			List<ServiceEntry> entries = control.getStylesByBundleId(bundle.getBundleId());
			for (int i = 0; i < entries.size(); i++) {
				ServiceEntry se = entries.get(i);
				if (se != null&& se.registration != null) {
					se.registration.unregister();
					se.registration = null;
				}
			}
		}
	}

}
