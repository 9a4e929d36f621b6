/*
 * Serves the Axis2 services of the configuration context it is given at construction, so each
 * instance stands for one web app. A secure instance answers 403 to any request not made over a
 * secure channel, before Axis2 handles it.
 */
package org.eclipse.corona.soa.provider.axis2.internal;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.transport.http.AxisServlet;

/**
 * Axis2's servlet serving the services of one web app's configuration; a secure one refuses
 * requests that did not come over HTTPS.
 */
public class ServicesServlet extends AxisServlet {

	private static final long serialVersionUID = 1L;

	private ConfigurationContext config;

	private boolean isSecureService;

	public ServicesServlet(ConfigurationContext config, boolean isSecureService) {
		this.config = config;
		this.isSecureService = isSecureService;
	}

	/**
	 * Returns the context given to the constructor, so AxisServlet does not build its own from
	 * servletConfig during init.
	 */
	protected ConfigurationContext initConfigContext(ServletConfig servletConfig) throws ServletException {
		return config;
	}

	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The return after sendError keeps the refused request from reaching Axis2.
		if (isSecureService && !request.isSecure()) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "HTTPS required");
			return;
		}
		super.service(request, response);
	}
}
