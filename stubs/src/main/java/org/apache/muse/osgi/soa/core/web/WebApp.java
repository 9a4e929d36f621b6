/* Stand-in for the Apache Muse OSGi WebApp (not served): registers its servlets with the HttpService. */
package org.apache.muse.osgi.soa.core.web;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

public class WebApp {
	private final WebAppDescriptor descriptor;

	public WebApp(WebAppDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	/** Registers each servlet at the descriptor's context + the servlet's alias. */
	public void start(BundleContext context) {
		ServiceReference<HttpService> reference = context.getServiceReference(HttpService.class);
		HttpService http = reference == null ? null : context.getService(reference);
		if (http == null)
			throw new IllegalStateException("No HttpService for web app " + descriptor.context);
		try {
			for (ServletDescriptor s : descriptor.servlet)
				http.registerServlet(descriptor.context + s.alias, s.servlet, null, null);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot start web app " + descriptor.context, e);
		}
	}
}
