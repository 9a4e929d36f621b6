/* Stand-in for the Apache Muse OSGi WebAppDescriptor (not served): a context path and its servlets. */
package org.apache.muse.osgi.soa.core.web;

public class WebAppDescriptor {
	public String context;
	public ServletDescriptor[] servlet;
}
