/* Stand-in for the Eclipse help webapp's UrlUtil (not served for Felix): only getLocale. */
package org.eclipse.help.internal.webapp.data;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UrlUtil {
	/** The lang parameter, else the request's locale, as ll_CC. */
	public static String getLocale(HttpServletRequest request, HttpServletResponse response) {
		String lang = request.getParameter("lang");
		return lang != null && !lang.isEmpty() ? lang : request.getLocale().toString();
	}
}
