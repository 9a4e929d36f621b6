/*
 * Keeps a static map from each AxisService to the implementation object registered for it, which
 * getServiceObject looks up. getInstance returns null until initialize has created the single
 * instance.
 */
package org.eclipse.corona.axis2.util;

import java.util.HashMap;

import org.apache.axis2.description.AxisService;
import org.osgi.framework.BundleContext;

public class ServiceImplHelper {		
			
	/**
	 * Shared by all callers and unsynchronized; a second registerService for the same service
	 * replaces the earlier object.
	 */
	static HashMap implMap = new HashMap();	
	
	private static ServiceImplHelper instance;				
	
	public static ServiceImplHelper getInstance () {
		return instance;				
	}
	
	public static void registerService (AxisService service, Object impl) {
		implMap.put (service, impl);		
	}
	
	public static void unregisterService (AxisService service) {
		implMap.remove(service);		
	}
	
	static void initialize (BundleContext context) {		
		if (instance == null) {
			instance = new ServiceImplHelper();
		}		
	}

	public Object getServiceObject (AxisService service) {
		return implMap.get(service);		
	}
		
}
