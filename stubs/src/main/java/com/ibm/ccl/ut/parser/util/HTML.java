/* Stand-in for the IBM help framework's HTML utility (not served): decodes HTML entities. */
package com.ibm.ccl.ut.parser.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTML {
	private static final Map<String, String> NAMED = Map.of("amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0");
	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");

	/** The text with its named and numeric entities replaced; unknown ones stay. */
	public static String decode(String text) {
		Matcher m = ENTITY.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String e = m.group(1);
			String c = e.startsWith("#x") ? Character.toString(Integer.parseInt(e.substring(2), 16))
					: e.startsWith("#") ? Character.toString(Integer.parseInt(e.substring(1))) : NAMED.getOrDefault(e, m.group());
			m.appendReplacement(sb, Matcher.quoteReplacement(c));
		}
		return m.appendTail(sb).toString();
	}
}
