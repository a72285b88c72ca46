/*
 * Forwards FrameworkInstance calls to a framework that start builds. Before start, status reports
 * -1, the system bundle and its context are null, and setMetrics and shutdown do nothing.
 */
package org.synebex;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.List;

import org.apkplug.app.FrameworkInstance;
import org.apkplug.app.PropertyInstance;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class FrameworkInstanceWrapper implements FrameworkInstance {
    private FrameworkInstance framework = null;
    
	public int getFrameworkStatus() {
		return framework!=null?framework.getFrameworkStatus():-1;
	}
	@SuppressWarnings("rawtypes")
	public Bundle getSystemBundle() {
		return framework!=null?framework.getSystemBundle():null;
	}
	@SuppressWarnings("rawtypes")
	public BundleContext getSystemBundleContext() {
		return framework!=null?framework.getSystemBundleContext():null;
	}

	public void setMetrics(DisplayMetrics metrics) {
		if(framework != null){
			framework.setMetrics(metrics);
		}
		
	}
	public void shutdown() {
		if (this.framework!=null){
			this.framework.shutdown();
		}
	}

	/**
	 * Each call builds a new Framework from the list, context, properties and metrics, and
	 * replaces the delegate. A previous framework is not shut down here.
	 */
	public void start(List list,Context context, PropertyInstance properties,DisplayMetrics metrics) {
		Framework f = new Framework(list, context,properties,metrics);
		this.framework = f.build();
		
		// The 1001 case is never taken.
	      switch (0) {
	      case 1001:
	    		JSONObject reader;
	    		String data = null;
				try {
					reader = new JSONObject("");
			        data = reader.getString("data");
			        reader.getBoolean("isclose");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				DebugLog.debug(null, data);

	        break;

	      default:
	      	
	        break;

	  	}
	}

}
