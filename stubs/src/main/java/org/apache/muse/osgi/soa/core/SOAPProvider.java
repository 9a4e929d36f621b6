/* Stand-in for the Apache Muse OSGi SOAPProvider service interface (not served). */
package org.apache.muse.osgi.soa.core;

import javax.xml.soap.SOAPException;

import org.apache.muse.osgi.soa.core.web.WebApp;
import org.osgi.framework.Bundle;

public interface SOAPProvider {
	Object getProviderEngine();

	Object getProviderDeployer();

	Object getProviderDeployer(WebApp webApp);

	String getProviderName();

	String getProviderVersion();

	void deployService(String srvName, Class serviceClass, Object serviceImpl, String serviceDesc) throws SOAPException;

	void deployService(WebApp webApp, String srvName, Class serviceClass, Object serviceImpl, String serviceDesc) throws SOAPException;

	void deployService(String srvName, String serviceStyle, Class serviceClass, Object serviceImpl, String serviceDesc) throws SOAPException;

	void deployService(WebApp webApp, String srvName, String serviceStyle, Class serviceClass, Object serviceImpl, String serviceDesc)
			throws SOAPException;

	void undeployService(String srvName, Class serviceClass) throws SOAPException;

	void undeployService(WebApp webApp, String srvName, Class serviceClass) throws SOAPException;

	WebApp getWebApp(Bundle bundle, String context, boolean create);

	WebApp getWebApp(String context, boolean create);
}
