/*
 * Tracks a service started through a ServiceProxy: its bundle id, its name and its connection
 * count. The Service is held by a SoftReference, so getService returns null before setService and
 * after the garbage collector clears it.
 */
package org.synebex;

import android.app.Service;

import java.lang.ref.SoftReference;

class ServiceRecord {

	final ServiceProxy owner;
	String bundleId;
	String serviceName;
	private SoftReference<Service> serviceRef;
	int connectionNum;



	ServiceRecord(ServiceProxy service){
		owner = service;
		this.bundleId = null;
		this.serviceName = null;
		this.serviceRef = new SoftReference<Service>(null);
		this.connectionNum = 0;
	}

	public void setService(Service service){
		serviceRef = new SoftReference<Service>(service);
	}

	public Service getService(){
		return serviceRef.get();
	}
	
	@Override
	public String toString(){
		return String.format("bundleid:%s servicename:%s connectionNum:%d service%s", 
				bundleId,serviceName,connectionNum,getService());
	}

}
