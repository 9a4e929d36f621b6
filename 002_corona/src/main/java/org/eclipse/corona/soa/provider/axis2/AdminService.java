/*
 * Adds an initialize step to the SOAP provider contract, run before use.
 */
package org.eclipse.corona.soa.provider.axis2;

import org.apache.muse.osgi.soa.core.SOAPProvider;

public interface AdminService extends SOAPProvider {	
	void initialize ();	
}
