/*
 * Deploys the example services whenever a SOAPProvider is registered. The tracker's addingService
 * deploys Calculator as RPC into the provider's default web app, then gets or creates this
 * bundle's web app named examples and deploys Echo there as document style. A SOAPException is
 * printed and the provider is still tracked.
 */
package examples.callers;

import javax.xml.soap.SOAPException;

import org.apache.muse.osgi.soa.core.SOAPProvider;
import org.apache.muse.osgi.soa.core.web.WebApp;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Once a SOAPProvider appears, deploys Calculator (RPC) into its default web app and Echo
 * (document style) into the web app "examples".
 */
public class Activator implements BundleActivator {
	private ServiceTracker<SOAPProvider, SOAPProvider> tracker;

	public void start(BundleContext context) {
		tracker = new ServiceTracker<SOAPProvider, SOAPProvider>(context, SOAPProvider.class, null) {
			public SOAPProvider addingService(ServiceReference<SOAPProvider> reference) {
				SOAPProvider provider = super.addingService(reference);
				// A failure skips the remaining deploys, so Echo is not deployed when Calculator
				// fails.
				try {
					provider.deployService("Calculator", "RPC", Calculator.class, new Calculator(), "Adds and echoes");
					WebApp webApp = provider.getWebApp(context.getBundle(), "examples", true);
					provider.deployService(webApp, "Echo", "DOC", Echo.class, new Echo(), "Answers its payload");
				} catch (SOAPException e) {
					e.printStackTrace();
				}
				return provider;
			}
		};
		// open also calls addingService for providers registered before this bundle started.
		tracker.open();
	}

	public void stop(BundleContext context) {
		// Closing stops tracking; nothing here undeploys the services.
		tracker.close();
	}
}
