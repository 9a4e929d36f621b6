/* Stand-in for the IBM help framework's CookieUtil (not served). */
package com.ibm.ut.common.web;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class CookieUtil {
	/** The value of the first cookie of that name, "" when there is none. */
	public static String getValue(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++)
			if (cookies[i].getName().equals(name))
				return cookies[i].getValue();
		return "";
	}
}
