/*
 * Implements the Axis2 SOAP provider. It builds Axis2 configuration contexts, serves each one from
 * a WebApp whose single servlet is mapped at /services, and deploys services into those contexts
 * or removes them. initialize must run first: it creates the default context served under "Axis2"
 * and gathers Axis2 modules from fragment bundles into moduleMap. BundleConfigurator copies that
 * map into each configuration it builds. getWebApp creates further web apps on demand, keyed by
 * context string. Deployment turns a class's declared methods into in-out operations and registers
 * the implementation object with ServiceImplHelper, so Axis2 can obtain it per call.
 */
package org.eclipse.corona.soa.provider.axis2.internal;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.deployment.ModuleBuilder;
import org.apache.axis2.deployment.util.Utils;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Flow;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.engine.MessageReceiver;
import org.apache.muse.osgi.soa.core.web.ServletDescriptor;
import org.apache.muse.osgi.soa.core.web.WebApp;
import org.apache.muse.osgi.soa.core.web.WebAppDescriptor;
import org.eclipse.corona.soa.common.axis2.BundleConfigurator;
import org.eclipse.corona.soa.common.axis2.ReflectiveInOutOperation;
import org.eclipse.corona.soa.provider.axis2.AdminService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class AdminServiceImpl implements AdminService {

	private static final String CLASS_NAME = "AxisAdminImpl";

	private static final String DEFAULT_CONTEXT = "Axis2";

	private Logger logger = Logger.getLogger(CLASS_NAME);

	private BundleContext context;

	/**
	 * Default configuration, set by initialize. The overloads without a WebApp deploy into it and
	 * undeploy from it.
	 */
	private ConfigurationContext configContext;

	/**
	 * Keyed by the context string exactly as passed to getWebApp, so "Foo" and "/Foo" are separate
	 * keys even though both serve at "/Foo".
	 */
	private Map contextToWebAppMap = new HashMap();

	/**
	 * Maps each WebApp to the ConfigurationContext its servlet serves; the WebApp overloads find
	 * their target here.
	 */
	private Map webAppToAxisConfig = new HashMap();

	/**
	 * Filled by initialize and read by every BundleConfigurator; both sides lock on the map
	 * itself.
	 */
	private Map moduleMap = new HashMap();

	/**
	 * Passed as the list argument to fillAxisService on every deployment.
	 */
	private ArrayList emptyList = new ArrayList ();
	
	public AdminServiceImpl(BundleContext context) {
		this.context = context;
	}

	/**
	 * Builds a descriptor with one servlet at "/services" and adds a leading slash to the context
	 * when missing. For example, "Axis2" becomes context "/Axis2", so services are under
	 * "/Axis2/services".
	 */
	private WebAppDescriptor getWebAppDescriptor(String context, ConfigurationContext config,
			boolean isSecureService) {
		WebAppDescriptor wad = new WebAppDescriptor();
		ServicesServlet servlet = new ServicesServlet(config, isSecureService);
		wad.servlet = new ServletDescriptor[1];
		if (context.startsWith("/")) {
			wad.context = context;
		} else {
			wad.context = "/" + context;
		}
		wad.servlet[0] = new ServletDescriptor("/services", servlet);
		return wad;
	}

	public Object getProviderEngine() {
		// no engine for Axis2
		return null;
	}

	/**
	 * Fails if initialize has not set configContext.
	 */
	public Object getProviderDeployer() {
		return configContext.getAxisConfiguration();
	}

	/**
	 * Returns the ConfigurationContext stored for the WebApp, or null when it was not created by
	 * getWebApp.
	 */
	public Object getProviderDeployer(WebApp webApp) {
		return webAppToAxisConfig.get(webApp);
	}

	public String getProviderName() {
		return "Axis";
	}

	public String getProviderVersion() {
		return "2.1.0";
	}

	// deploys the service with the RPC message receiver; each declared method of
	// the service class becomes an operation that keeps a reference to its method
	private void deployRPCService(ConfigurationContext config, String srvName, Class serviceClass,
			Object serviceImpl, String serviceDesc) throws SOAPException {
		if (config == null) {
			throw new SOAPException("Unable to deploy Service " + srvName + " WebApp not found");
		}
		AxisConfiguration axisConfig = config.getAxisConfiguration();
		AxisService service = new AxisService();
		service.setName(srvName);
		Method[] methods = serviceClass.getDeclaredMethods();
		// Takes the receiver the configuration assigns to the RPC in-out pattern and installs it
		// for the plain in-out pattern. The same receiver is also set on each operation below.
		MessageReceiver mr = axisConfig.getMessageReceiver("http://www.w3.org/2004/08/wsdl/rpc/in-out");
		service.addMessageReceiver("http://www.w3.org/2004/08/wsdl/in-out", mr);
		// Uses the implementation's class loader, so the service's classes resolve from the bundle
		// that supplied the object.
		service.setClassLoader(serviceImpl.getClass().getClassLoader());
		for (int i = 0; i < methods.length; i++) {
			// Every declared method, including private ones and with overloads sharing a name,
			// becomes an operation named after the method.
			AxisOperation axisOperation = new ReflectiveInOutOperation(methods[i],
					new QName(methods[i].getName()));
			axisOperation.setMessageReceiver(mr);
			service.addOperation(axisOperation);
		}
		try {
			service.addParameter(new Parameter("ServiceObjectSupplier",
					"org.eclipse.corona.axis2.util.ServiceImplHelper"));
			// Only the class name is stored; the instance itself reaches Axis2 through
			// ServiceImplHelper.
			service.addParameter(new Parameter("ServiceClass", serviceClass.getName()));
			// register the impl object so that the service object supplier
			// can hand out this instance when the service is invoked
			try {
				// Calls ServiceImplHelper.registerService(service, serviceImpl) by reflection. Any
				// failure, including in fillAxisService, is thrown, and the service is not added.
				Class cls = this.getClass().getClassLoader().loadClass("org.eclipse.corona.axis2.util.ServiceImplHelper");				
				// The class is loaded through this class's loader, and the method is invoked as a
				// static method with a null target.
				Class [] types = new Class [] {AxisService.class, Object.class};
				Method method = cls.getMethod("registerService", types);
				Object [] params = new Object [] {service,serviceImpl};
				method.invoke (null,params);				
				Utils.fillAxisService (service,axisConfig,emptyList);
			} catch (Throwable t) {
				throw new SOAPException("Unable to deploy Service " + srvName, t);
			}
			// The service is added only after registration and filling succeed. An AxisFault from
			// addParameter or addService is wrapped in a SOAPException.
			axisConfig.addService(service);
		} catch (AxisFault e) {
			throw new SOAPException(e);
		}
	}
	
	/**
	 * Always targets the default configuration with RPC style.
	 */
	public void deployService(String srvName, Class serviceClass, Object serviceImpl,
			String serviceDesc) throws SOAPException {
		// we are deploying into the default WebApp in this case
		deployRPCService(configContext, srvName, serviceClass, serviceImpl, serviceDesc);
	}

	public void deployService(WebApp webApp, String srvName, Class serviceClass, Object serviceImpl,
			String serviceDesc) throws SOAPException {
		// A WebApp unknown to this provider gives null, which deployRPCService rejects as "WebApp
		// not found".
		ConfigurationContext config = (ConfigurationContext) webAppToAxisConfig.get(webApp);
		deployRPCService(config, srvName, serviceClass, serviceImpl, serviceDesc);
	}
	
	/**
	 * Same steps as deployRPCService, but it uses the plain in-out message receiver and plain
	 * InOutAxisOperation objects, which keep no Method reference.
	 */
	private void deployDocumentService(ConfigurationContext config, String srvName, Class serviceClass,
			Object serviceImpl, String serviceDesc) throws SOAPException {
		if (config == null) {
			throw new SOAPException("Unable to deploy Service " + srvName + " WebApp not found");
		}
		AxisConfiguration axisConfig = config.getAxisConfiguration();
		AxisService service = new AxisService();
		service.setName(srvName);
		Method[] methods = serviceClass.getDeclaredMethods();
		MessageReceiver mr = axisConfig.getMessageReceiver("http://www.w3.org/2004/08/wsdl/in-out");
		service.addMessageReceiver("http://www.w3.org/2004/08/wsdl/in-out", mr);
		service.setClassLoader(serviceImpl.getClass().getClassLoader());
		for (int i = 0; i < methods.length; i++) {
			AxisOperation axisOperation = new InOutAxisOperation(new QName(
					methods[i].getName()));
			axisOperation.setMessageReceiver(mr);
			service.addOperation(axisOperation);
		}
		try {
			service.addParameter(new Parameter("ServiceObjectSupplier",
					"org.eclipse.corona.axis2.util.ServiceImplHelper"));
			service.addParameter(new Parameter("ServiceClass", serviceClass.getName()));
			// register the impl object so that the service object supplier
			// can hand out this instance when the service is invoked
			try {
				Class cls = this.getClass().getClassLoader().loadClass("org.eclipse.corona.axis2.util.ServiceImplHelper");
				Class [] types = new Class [] {AxisService.class, Object.class};				
				Method method = cls.getMethod("registerService", types);
				Object [] params = new Object [] {service,serviceImpl};
				method.invoke (null,params);				
				Utils.fillAxisService (service,axisConfig,emptyList);
			} catch (Throwable t) {
				throw new SOAPException("Unable to deploy Service " + srvName, t);
			}
			axisConfig.addService(service);
		} catch (AxisFault e) {
			throw new SOAPException(e);
		}
	}
	
	/**
	 * Matches "RPC" or "DOC" exactly and is case-sensitive. Any other style, including null, is
	 * rejected.
	 */
	public void deployService(String srvName, String serviceStyle, Class serviceClass,
			Object serviceImpl, String serviceDesc) throws SOAPException {
		if ("RPC".equals (serviceStyle)) {
			deployRPCService(configContext, srvName, serviceClass, serviceImpl, serviceDesc);
		} else if ("DOC".equals(serviceStyle)) {
			deployDocumentService(configContext,srvName,serviceClass,serviceImpl,serviceDesc);
		} else {
			throw new SOAPException ("Unknown binding type requested for service "+srvName);
		}
	}

	public void deployService(WebApp webApp, String srvName, String serviceStyle, Class serviceClass,
			Object serviceImpl, String serviceDesc) throws SOAPException {
		ConfigurationContext config = (ConfigurationContext) webAppToAxisConfig.get(webApp);
		// Unlike the overload without a WebApp, every style other than "RPC", null included, gets
		// document style.
		if ("RPC".equals(serviceStyle)) {
			deployRPCService(config, srvName, serviceClass, serviceImpl, serviceDesc);
		} else {
			deployDocumentService(config, srvName, serviceClass, serviceImpl, serviceDesc);
		}
	}

	public void undeployService(String srvName, Class serviceClass) throws SOAPException {
		try {
			// Removes the service by name from the default configuration only; serviceClass is not
			// used.
			configContext.getAxisConfiguration().removeService(srvName);
		} catch (AxisFault e) {
			throw new SOAPException("Unable to undeploy Service " + srvName + " nested exception: ", e);
		}
	}

	public void undeployService(WebApp webApp, String srvName, Class serviceClass) throws SOAPException {
		ConfigurationContext config = (ConfigurationContext) webAppToAxisConfig.get(webApp);
		// Checked before use so that an unknown WebApp gives a clear SOAPException.
		if (config == null) {
			throw new SOAPException("Unable to undeploy Service " + srvName + " WebApp not found");
		}
		try {
			config.getAxisConfiguration().removeService(srvName);
		} catch (AxisFault e) {
			throw new SOAPException("Unable to undeploy Service " + srvName + " nested exception: ", e);
		}
	}

	public WebApp getWebApp(Bundle bundle, String context, boolean create) {
		// An existing WebApp is returned for the context whatever bundle is passed; bundle and
		// create matter only when one must be built.
		WebApp webApp = (WebApp) contextToWebAppMap.get(context);
		if ((webApp == null) && (create)) {
			try {
				// The service is secure only when the header is exactly "true"; "TRUE" or a
				// missing header both give false.
				String secureString = bundle.getHeaders().get("SOA-HTTPS-REQUIRED");
				boolean secureService = false;
				if ((secureString != null) && ("true".equals(secureString))) {
					secureService = true;
				}
				// The caller's bundle supplies axis2.xml, with this provider's bundle as fallback,
				// and both share moduleMap.
				ConfigurationContext config = ConfigurationContextFactory
						.createConfigurationContext(new BundleConfigurator(bundle,this.context.getBundle (), moduleMap));
				webApp = new WebApp(getWebAppDescriptor(context, config, secureService));
				webApp.start(this.context);
				// Both maps are updated only after the WebApp starts. On any failure the trace is
				// printed and null is returned.
				contextToWebAppMap.put(context, webApp);
				webAppToAxisConfig.put(webApp, config);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return webApp;
	}

	public WebApp getWebApp(String context, boolean create) {
		// Builds the WebApp from this provider's own bundle, so its configuration comes from this
		// bundle's axis2.xml.
		return getWebApp(this.context.getBundle(), context, create);
	}

	public void initialize() {
		try {
			// The provider's own bundle is both the primary and the fallback, so its own axis2.xml
			// is tried twice.
			configContext = ConfigurationContextFactory
					.createConfigurationContext(new BundleConfigurator(context.getBundle(), context.getBundle(),
							moduleMap));
			// the default WebApp serves configContext
			WebApp defaultWebApp = new WebApp(getWebAppDescriptor(DEFAULT_CONTEXT, configContext, false));
			defaultWebApp.start(context);
			contextToWebAppMap.put(DEFAULT_CONTEXT, defaultWebApp);
			webAppToAxisConfig.put(defaultWebApp, configContext);
			// look for other modules
			Bundle[] bundles = context.getBundles();
			
			// Modules found in this loop go into moduleMap after configContext is built; later
			// configurations get them through BundleConfigurator.
			for (int i=0;i<bundles.length;i++) {				
				
				String host = bundles[i].getHeaders().get("Fragment-Host");				
				if (host != null) {
					System.out.println ("Host "+host+" Bundle "+bundles[i].getSymbolicName());
				}
				
				// Accepts only bundles whose Fragment-Host is exactly "org.apache.axis2" or that
				// name followed by ";" and directives, and that carry a module.xml entry.
				if (host != null && ("org.apache.axis2".equals(host) || host.startsWith("org.apache.axis2;")) && bundles[i].getEntry("module.xml") != null) {
					AxisModule module = new AxisModule();
					module.setModuleClassLoader(this.getClass().getClassLoader());
					try {
						InputStream is = bundles[i].getEntry("module.xml").openStream();
						ModuleBuilder builder = new ModuleBuilder(is, module, configContext
								.getAxisConfiguration());
						// buildOM consumes the stream to read the module name from the root
						// element's "name" attribute. The entry is then reopened and a new builder
						// made so populateModule reads a fresh stream.
						OMElement omElement = builder.buildOM();
						is.close();
						is = bundles[i].getEntry("module.xml").openStream();
						builder = new ModuleBuilder(is, module, configContext.getAxisConfiguration());
						String moduleName = omElement.getAttributeValue(new QName("", "name"));
						module.setName(new QName("", moduleName));
						// Replaces the loader set earlier with the one that loaded AxisModule; the
						// flow handlers below are loaded through it.
						module.setModuleClassLoader(AxisModule.class.getClassLoader());						
						builder.populateModule();
						module.getModuleDescription();
						Flow inflow = module.getInFlow();
						ClassLoader classLoader = module.getModuleClassLoader();
						// Each of the four flows is optional, and a null flow is skipped.
						if (inflow != null) {
							Utils.addFlowHandlers(inflow, classLoader);
						}
						Flow outFlow = module.getOutFlow();
						if (outFlow != null) {
							Utils.addFlowHandlers(outFlow, classLoader);
						}
						Flow faultInFlow = module.getFaultInFlow();
						if (faultInFlow != null) {
							Utils.addFlowHandlers(faultInFlow, classLoader);
						}
						Flow faultOutFlow = module.getFaultOutFlow();
						if (faultOutFlow != null) {
							Utils.addFlowHandlers(faultOutFlow, classLoader);
						}
						// Keyed by module name, so a later fragment with the same name replaces
						// the earlier module.
						synchronized (moduleMap) {
							moduleMap.put(moduleName, module);
						}
						is.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();						
					} catch (Throwable t) {
						// A failing module is printed and skipped, and the loop goes on to the
						// next bundle.
						t.printStackTrace();
					}
				}
			}
		} catch (AxisFault af) {
			// An AxisFault thrown before the loop ends initialize here. Nothing is rethrown to the
			// caller.
			af.printStackTrace();			
		}
	}
	
}
