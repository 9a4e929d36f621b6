package com.ibm.ccl.ua.filtering.ui;

import com.ibm.ccl.ut.parser.TagElement;
import com.ibm.ccl.ut.parser.util.HTML;

import java.io.OutputStream;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.help.webapp.IFilter;

/**
 * Inserts a script into topic pages that reloads the enclosing frameset
 * with the scope taken from the "filters" cookie when the current scope differs
 */
public class ScopeRedirectFilter implements IFilter
{
	
	public OutputStream filter(HttpServletRequest req, OutputStream out)
	{
		String requestURL = req.getRequestURL().toString();
		// Requests to the filtering servlets are passed through untouched.
		if(requestURL.indexOf("com.ibm.ccl.ut.filter")>-1){
			return out;
		}
		String targetURL = "";
		String fullPrefix = 
			(req.getRequestURL()).substring(0,req.getRequestURL().indexOf(req.getServletPath()));
		// Turns a /topic URL into the framed index.jsp?topic= form that rescope loads.
		targetURL = requestURL.replaceFirst("/topic", "/index.jsp?topic=");
		
		String scope = "";
		if (req.getParameter("scope") !=null) {
			scope = req.getParameter("scope");
		}		
		//Access all cookies received 
		Cookie[] cookies=req.getCookies();
		
		//Find the value of the filters cookie
		String filterValue = "";
		// Only the first "filters" cookie is used, and its value is HTML-decoded before use.
		for(int i=0;cookies!=null && i<cookies.length;i++)
		{
			if(cookies[i].getName().equals("filters"))
			{
				filterValue = HTML.decode(cookies[i].getValue());
				break;
			}
		}
		
		String filterURL = "";
		if (!filterValue.equals("")){
			filterURL = "&scope="+filterValue;
		}
		HTMLOutputStream output = new HTMLOutputStream(out);
		// Adds the script right after the opening head tag. checkScope compares the scope in the
		// top frame's URL with the cookie value and reloads the page if they differ. The values
		// are escaped so they cannot break out of the script string.
		output.insertText(
			new TagElement("head", new Properties()),
			"\n" +
			"<script type=\"text/javascript\">\n" +
			"//<![CDATA[\n" +
			"function rescope(){\n"+
			"\twindow.parent.parent.parent.location.href='" + escapeScript(targetURL + filterURL) + "';\n" +
			"}\n" +
			"function checkScope(){\n" +
			"\tvar urlScope = window.parent.parent.parent.location.href;\n" +
			"\tif (urlScope.indexOf('scope=')>-1){\n" +
			"\t\turlScope = urlScope.substring(urlScope.indexOf('scope=')+6);\n" +  
			"\t\tif (urlScope.indexOf('&')>-1){\n" +
			"\t\t\turlScope = urlScope.substring(0,urlScope.indexOf('&'));\n" +
			"\t\t}\n" +  
			"\t}\n"	+
			"\telse{\n" +
			"\t\turlScope=\"\";\n" +
			"\t}\n" + 
			"\tif (urlScope!='" + escapeScript(filterValue) +"'){rescope();}\n" +
			"}\n" +
			"//]]>\n" +
			"</script>\n",			
			HTMLOutputStream.AFTER_START
		);
		// Adds onload="checkScope();" to body. If body already has an onload, the two values are
		// merged as space-separated tokens.
		Properties props = new Properties();
		props.setProperty("onload", "checkScope();");
		output.mergeElementAttributes(
			new TagElement("body", new Properties()),
			new TagElement("body", props)
		);		
		
		return output;
	}
	
	/**
	 * Escapes a value for use inside a single-quoted script string literal
	 */
	private static String escapeScript(String value)
	{
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
			.replace("<", "\\x3C").replace(">", "\\x3E").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Replaces all occurences of a substring in a target string
	 * 
	 * @param target the string to search
	 * @param replace the substring to replace
	 * @param replacement the replacement text
	 * @return the updated string
	 */
	public String replaceAll(String target, String replace, String replacement)
	{
		int location = 0;
		String updated = target;
		
		// An empty search string returns the target unchanged instead of looping forever. The
		// search resumes after each replacement, so text inside a replacement is never matched
		// again.
		while (replace.length() > 0 && (location = updated.indexOf(replace, location)) > -1)
		{
			updated = updated.substring(0, location) + replacement +
				updated.substring(location + replace.length());
			location += replacement.length();
		}
		
		return updated;
	}	
}
