package com.ibm.ccl.ua.filtering.ui;

import org.eclipse.help.base.AbstractHelpDisplay;

public class FilterURLHelpDisplay extends AbstractHelpDisplay {
	public FilterURLHelpDisplay() {
		super();
	}
	
	/**
	 * will return the value of the URL of the help home for the HTTP server
	 * and port number given
	 * 
	 * @param server an HTTP server name
	 * @param port Port number
	 * @param nlURL not used
	 * 
	 * @return a URL for the supplied server and port referencing the help
	 * home page
	 */
	public String getHelpHome(String server, int port, String nlURL) {
		StringBuffer sb = new StringBuffer();
		sb.append("http://") //$NON-NLS-1$
			.append(server)
			.append(":") //$NON-NLS-1$
			.append(port)
			.append("/help/index.jsp?scope="); //$NON-NLS-1$	
		return sb.toString();
	}
	
	/**
	 * Topic URLs are not provided by this display
	 * 
	 * @return always null
	 */
	public String getHelpForTopic(String server, String plugInId, int port) {
		return null;
	}
}
