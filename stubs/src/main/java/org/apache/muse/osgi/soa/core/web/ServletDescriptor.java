/* Stand-in for the Apache Muse OSGi ServletDescriptor (not served): a servlet and its alias in the web app. */
package org.apache.muse.osgi.soa.core.web;

import javax.servlet.http.HttpServlet;

public class ServletDescriptor {
	public final String alias;
	public final HttpServlet servlet;

	public ServletDescriptor(String alias, HttpServlet servlet) {
		this.alias = alias;
		this.servlet = servlet;
	}
}
