/* Stand-in for the Eclipse help webapp's content filter interface (not served for Felix). */
package org.eclipse.help.webapp;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

public interface IFilter {
	/** The stream that the page is written through on its way to out. */
	OutputStream filter(HttpServletRequest req, OutputStream out);
}
