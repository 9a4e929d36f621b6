/*
 * Publishes one new Frame and one new Link as OSGi services, keyed by their classes and with no
 * service properties, when the bundle starts.
 */
package serviceprovider2;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import pkg2.frames.Frame;
import pkg2.links.Link;

public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		context.registerService(Frame.class, new Frame(), null);
		context.registerService(Link.class, new Link(), null);
	}

	/**
	 * Nothing is needed here because the framework unregisters a bundle's services when the bundle
	 * stops.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
	}

}
