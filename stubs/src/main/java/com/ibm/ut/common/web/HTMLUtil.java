/* Stand-in for the IBM help framework's HTMLUtil (not served). */
package com.ibm.ut.common.web;

public class HTMLUtil {
	/** The query without the named parameter; a non-empty result starts with '?'. */
	public static String removeURLParam(String query, String name) {
		StringBuilder kept = new StringBuilder();
		for (String param : query.replaceFirst("^\\?", "").split("&"))
			if (!param.isEmpty() && !param.split("=", 2)[0].equals(name))
				kept.append(kept.length() == 0 ? '?' : '&').append(param);
		return kept.toString();
	}
}
