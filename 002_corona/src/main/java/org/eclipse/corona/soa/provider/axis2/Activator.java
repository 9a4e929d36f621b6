/*
 * Publishes an Axis2-based SOAP provider in the OSGi registry only while an HttpService is
 * present. start and serviceChanged run the same sequence. Each looks up the HttpService, builds
 * and initializes an AdminServiceImpl, and registers it under the SOAPProvider interface name with
 * Name, MajorVersion and MinorVersion properties. The enabled flag stops that sequence from
 * running again while the provider is published. It is set after registration and cleared when the
 * tracked HttpService unregisters.
 */
package org.eclipse.corona.soa.provider.axis2;

import java.util.Hashtable;

import org.eclipse.corona.soa.provider.axis2.internal.AdminServiceImpl;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator, ServiceListener {	

	private BundleContext context;
	
	private ServiceReference httpServiceReference = null;	
	
	private AdminService adminService = null;	
	
	private ServiceRegistration providerRegistration = null;
	
	private boolean enabled = false;	
	
	private static final String HTTP_SERVICE_FILTER = "(objectclass=org.osgi.service.http.HttpService)";
			
	public void start(BundleContext context) throws Exception {		
		this.context = context;		
		try {						
			// With no HttpService yet, nothing is published here; the listener added below handles
			// a later arrival.
			if((httpServiceReference=context.getServiceReference("org.osgi.service.http.HttpService")) != null) {				
				AdminServiceImpl adminImpl = new AdminServiceImpl(context);
				adminImpl.initialize();
				adminService = adminImpl;
				Hashtable providerProperties = new Hashtable ();
				providerProperties.put("Name","Axis");
				providerProperties.put("MajorVersion",Integer.valueOf(2));
				providerProperties.put("MinorVersion",Integer.valueOf(0));				
				providerRegistration = context.registerService ("org.apache.muse.osgi.soa.core.SOAPProvider",adminService,providerProperties);				
				enabled = true;
			}						
			// Added whether or not the provider was published, and filtered to HttpService events.
			// A failure in either step ends start with a BundleException.
			context.addServiceListener(this,HTTP_SERVICE_FILTER);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new BundleException ("Failed to start server");
		}		
	}

	/**
	 * Only the tracked HttpService reference is released here; providerRegistration and the
	 * listener are left as they are.
	 */
	public void stop(BundleContext context) throws Exception {				
		if (httpServiceReference != null) {
			context.ungetService(httpServiceReference);
			httpServiceReference = null;
		}
	}

	public void serviceChanged(ServiceEvent event) {
		ServiceReference ref = event.getServiceReference();
		switch (event.getType()) {
		case ServiceEvent.REGISTERED:
			if (!enabled) {
				try {
					// Queries the registry again rather than using ref, so the reference tracked
					// is whichever one getServiceReference picks when several HttpServices exist.
					if ((httpServiceReference = context.getServiceReference("org.osgi.service.http.HttpService")) != null) {
						AdminServiceImpl adminImpl = new AdminServiceImpl(context);
						adminImpl.initialize();
						adminService = adminImpl;						
						Hashtable providerProperties = new Hashtable();						
						providerProperties.put("Name", "Axis");
						providerProperties.put("MajorVersion", Integer.valueOf(2));
						providerProperties.put("MinorVersion", Integer.valueOf(0));
						providerRegistration = context.registerService("org.apache.muse.osgi.soa.core.SOAPProvider", adminService, providerProperties);
						enabled = true;
					}
				} catch (Throwable t) {
					// Failures are printed and swallowed, leaving enabled false, so the next
					// REGISTERED event tries again.
					t.printStackTrace();					
				}
			}
			break;
		case ServiceEvent.UNREGISTERING:
			// Only the tracked HttpService going away withdraws the provider and clears enabled, so
			// the next registration publishes again.
			if (ref == httpServiceReference) {
				enabled = false;				
				if (providerRegistration != null) {
					providerRegistration.unregister();
					providerRegistration = null;
				}
			}
			break;
		}
	}
	
}
