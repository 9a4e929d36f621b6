/*
 * Injects a script into served help pages that reloads the navigation frame when that frame's URL
 * scope does not match the filters cookie. Each request calls shouldModify first, which builds the
 * reload URL and reads the cookie scope into instance fields. endElement later reads those fields
 * while the parser closes head and body, so the fields hold the most recent request's values.
 * Pages are changed only when filters are registered for "en" and the rescope preference is
 * enabled.
 */
package com.ibm.ccl.ua.filtering.ui;

import com.ibm.ccl.ua.filtering.services.utils.FilterExtensionHandler;
import com.ibm.ccl.ut.parser.TagElement;
import com.ibm.ccl.ut.parser.TagParser;
import com.ibm.ut.common.ITopicModifier;
import com.ibm.ut.common.prefs.Preferences;
import com.ibm.ut.common.web.CookieUtil;
import com.ibm.ut.common.web.HTMLUtil;

import javax.servlet.http.HttpServletRequest;

public class ScopeTopicModifier implements ITopicModifier {
	
	private TagParser parser;
	/**
	 * Both url and scope are written by buildRescopeURL during shouldModify and read by
	 * endElement.
	 */
	private String url;
	private String scope;
	private int enabled = -1;

	public ScopeTopicModifier() {
		super();		
	}

	
	public void startElement(TagElement element) {
	}

	public void endElement(TagElement element) {
		if (element.getTag().equals("head")) //$NON-NLS-1$
		{
			// checkScope takes the text after 'scope=' up to the next '&' in the first frame's
			// href and calls rescope only if that text lacks the cookie scope and the href lacks
			// 're=1'. The rescope URL always carries re=1, so a reloaded frame never triggers a
			// second reload.
			element.addChild("<script type=\"text/javascript\">\n" + //$NON-NLS-1$
				"//<![CDATA[\n" + //$NON-NLS-1$
				"function rescope(){\n" + //$NON-NLS-1$
				"	var frameset = window.parent.parent.document.getElementById('helpFrameset');\n" + //$NON-NLS-1$
				"	frameset.children[0].contentDocument.location.href='" + escapeJavaScript(url) + "';\n" + //$NON-NLS-1$ //$NON-NLS-2$
				"//	window.parent.parent.location.href='" + escapeJavaScript(url) + "';\n" + //$NON-NLS-1$ //$NON-NLS-2$
				"}\n" + //$NON-NLS-1$
				"function checkScope(){\n" + //$NON-NLS-1$
				"	var frameHref = window.parent.parent.document.getElementById('helpFrameset').children[0].contentDocument.location.href;\n" + //$NON-NLS-1$
				"	var urlScope = frameHref;\n" + //$NON-NLS-1$
				"	if (urlScope.indexOf('scope=')>-1){\n" + //$NON-NLS-1$
				"		urlScope = urlScope.substring(urlScope.indexOf('scope=')+6);\n" + //$NON-NLS-1$
				"		if (urlScope.indexOf('&')>-1){\n" + //$NON-NLS-1$
				"			urlScope = urlScope.substring(0,urlScope.indexOf('&'));\n" + //$NON-NLS-1$ 
				"		}\n" + //$NON-NLS-1$
				"	}\n" + //$NON-NLS-1$
				"	else{\n" + //$NON-NLS-1$
				"		urlScope=\"\";\n" + //$NON-NLS-1$
				"	}\n" + //$NON-NLS-1$
				"	if (urlScope.indexOf('" + escapeJavaScript(scope) + "')==-1 && frameHref.indexOf('re=1')==-1)\n" + //$NON-NLS-1$ //$NON-NLS-2$
				"		rescope();\n" + //$NON-NLS-1$
				"}\n" + //$NON-NLS-1$
				"//]]>\n" + //$NON-NLS-1$
				"</script>\n"); //$NON-NLS-1$
		}

		if (element.getTag().equals("body")) //$NON-NLS-1$
		{
			// Running checkScope on load means the frame structure it walks already exists.
			element.getProps().setProperty("onload", "checkScope()"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/*
	 * Escapes a value so it can be placed safely inside a quoted JavaScript
	 * string literal in an inline script block.
	 */
	private static String escapeJavaScript(String value) {
		// A null value stays null, which the string concatenation in endElement writes as the text
		// null.
		if (value == null)
			return null;
		StringBuilder buffer = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				buffer.append("\\\\"); //$NON-NLS-1$
				break;
			case '\'':
				buffer.append("\\'"); //$NON-NLS-1$
				break;
			case '"':
				buffer.append("\\\""); //$NON-NLS-1$
				break;
			// Hex-escaping angle brackets stops a value containing a closing script tag from
			// ending the inline block early.
			case '<':
				buffer.append("\\x3c"); //$NON-NLS-1$
				break;
			case '>':
				buffer.append("\\x3e"); //$NON-NLS-1$
				break;
			case '\n':
				buffer.append("\\n"); //$NON-NLS-1$
				break;
			case '\r':
				buffer.append("\\r"); //$NON-NLS-1$
				break;
			default:
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	public void characters(TagElement element, String chars) {		
	}

	public void comment(String comment) {
	}

	public boolean isEnabled() {
		// Enabled only when the preference exists and is not exactly "false", so an unset
		// preference disables rescoping.
		if ((Preferences.get("com.ibm.ccl.ua.filtering.ui", "rescope")!=null) && !Preferences.get("com.ibm.ccl.ua.filtering.ui", "rescope").equals("false"))
			return true;
				
		return false;
	}

	public boolean shouldModify(HttpServletRequest request) {
		// The URL and scope are computed even when the method then returns false.
		url = buildRescopeURL(request);		
		return !FilterExtensionHandler.getFilters("en").isEmpty();   //$NON-NLS-1$
	}

	public void setParser(TagParser parser) {
		this.parser = parser;		
	}
	
	public String buildRescopeURL (HttpServletRequest request) {
		String url = request.getRequestURL().toString();
		String baseURL = url.substring(0, url.indexOf(request.getServletPath()));
		String navURL = baseURL + "/advanced/nav.jsp"; //$NON-NLS-1$
		
		scope = CookieUtil.getValue(request, "filters");		 //$NON-NLS-1$
		
		String query = HTMLUtil.removeURLParam(request.getQueryString() != null ? request.getQueryString() : "", "scope"); //$NON-NLS-1$ //$NON-NLS-2$
		// With no other parameters the result is nav.jsp?re=1, and with cookie scope f1 it becomes
		// nav.jsp?re=1&scope=f1.
		if (query.equals("")) //$NON-NLS-1$
			query = "?re=1"; //$NON-NLS-1$
		else
			query = query + "&re=1"; //$NON-NLS-1$			
		if (scope.equals("")) //$NON-NLS-1$
			return navURL + query;
		return navURL + query + "&scope=" + scope; //$NON-NLS-1$ //$NON-NLS-2$
	}


}
