package com.ibm.ccl.ua.filtering.services.utils;

import com.ibm.ut.common.web.CookieUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class FilterExtensionHandler {
	
	/**
	 * The ID of the extension point holding the filter definitions
	 */
	static final String EXT_PT = "com.ibm.ccl.ua.filtering.services.filtercontent";
	
	/**
	 * Not used by the methods below.
	 */
	static final String KEY_DELIMETER = "#";

	/**
	 * @param locale locale used for the filter descriptions
	 * @return the filters defined at the extension point
	 */
	public static ArrayList getFilters(String locale){
		ArrayList results = new ArrayList();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry.getExtensionPoint(EXT_PT);
		IExtension[] extensions = extensionPoint.getExtensions();
		for (int i = 0; i < extensions.length; i++) {
			IExtension extension = extensions[i];
			IConfigurationElement[] configElements = extension.getConfigurationElements();
			for (int j = 0; j < configElements.length; j++) {
				Filter f = new Filter(configElements[j], locale);
				results.add(f);
			}
		}
		return results;
	}
	
	/**
	 * @param request HTTP request carrying the "filters" cookie
	 * @return the comma separated values of the "filters" cookie
	 */
	public static List getEnabledValues(HttpServletRequest request){
		List enabledFiltersList = new ArrayList();
		String value = CookieUtil.getValue(request, "filters");
		String[] enabledFilters = value.split(",");
		for (int i = 0; i < enabledFilters.length; i++) {
			enabledFiltersList.add(enabledFilters[i]);
		}
		return enabledFiltersList;
	}
	
	/**
	 * @param enabledFilters
	 * @return the serialized filters of all extensions, separated by '^'
	 */
	public static String serializeFiltersURL(List enabledFilters){
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint extensionPoint = registry.getExtensionPoint(EXT_PT);
		IExtension[] extensions = extensionPoint.getExtensions();
		String result = "";
		for (int i = 0; i < extensions.length; i++) {
			IExtension extension = extensions[i];
			IConfigurationElement[] configElements = extension.getConfigurationElements();
			for (int j = 0; j < configElements.length; j++) {
				result +=  serializeFiltersURL(configElements[j], enabledFilters) +'^';
			}
		}	
		if (!result.equals("")){
			result = result.substring(0,result.length()-1);
		}
		return result;
	}

	/**
	 * @param filter
	 * @param enabledFilters
	 * @return the serialized child filters, joined by the filter's operator
	 */
	private static String serializeFiltersURL(IConfigurationElement filter, List enabledFilters){
		String operator = "";
		IConfigurationElement[] children = filter.getChildren();
		int size = 0;
		operator = "AND".equals(filter.getAttribute("type"))? "^": "|";
		String result = "";
		for (int i = 0; i < children.length; i++) {
			String subFilter = serializeFiltersURL(children[i], enabledFilters);
			if (!subFilter.equals("")){
				result += subFilter + operator;
				size++;
			}
		}
		if (!result.equals("")){
			result = result.substring(0,result.length()-1);
		}	
		if (size > 0){
			result = '(' + result + ')';
		}
		// A filter without children gives its value when that value is enabled.
		if (children.length == 0 && enabledFilters.contains(filter.getAttribute("value"))){
			result = filter.getAttribute("value");
		}
		return result;
	}
}
