/*
 * Answers GET and POST requests with plain-text, JavaScript-style object text listing the filters
 * registered at the filter extension point, with descriptions in the request's locale. doGet
 * resolves the locale, loads the filters, sorts them by priority and writes the text that toJson
 * builds from each filter's own toJSON output.
 */
package com.ibm.ccl.ua.filtering.services.servlets;

import com.ibm.ccl.ua.filtering.services.utils.Filter;
import com.ibm.ccl.ua.filtering.services.utils.FilterComparator;
import com.ibm.ccl.ua.filtering.services.utils.FilterExtensionHandler;
import com.ibm.ccl.ua.filtering.services.utils.JSonHelper;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.help.internal.webapp.data.UrlUtil;

public class FilterRetriever extends HttpServlet 
{
	private static final long serialVersionUID = 1L;
  
	/**
	 * @see javax.servlet.GenericServlet#init()
	 */
	public void init() throws ServletException 
	{
		//
		// not doing anything right now
		//
	}
	
	/**
	 * Process received GET request
 	 *
	 * @param request HTTP request
	 * @param response HTTP response
	 *
	 * @exception ServletException
	 * @exception IOException
   */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{				
	  response.setContentType( "text/plain" );
	  // Disabling caches makes clients fetch the list again on each request rather than reuse an
	  // earlier response.
	  response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
	  response.setCharacterEncoding( "UTF-8" );
    // Any Japanese locale such as ja_JP is reduced to ja; other locales pass through unchanged.
    String locale = normalizeLocale(UrlUtil.getLocale( request, response ));
		Writer out = response.getWriter();
		// Starts empty so that if loading throws, the response still carries an items array with
		// no entries.
		ArrayList filters = new ArrayList();
		try {
			filters = FilterExtensionHandler.getFilters(locale);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Collections.sort is stable, so filters of equal priority keep the order the registry
		// returned them in.
		Collections.sort(filters, new FilterComparator());
		out.write(toJson(filters));
		out.flush();
	}
	
	/**
	 * Returns two spaces per level, e.g. indent(3) gives six spaces; zero or negative n gives an
	 * empty string.
	 */
	public static String indent(int n){
		String res = "";
		for(int i=0;i<n;i++) res+="  ";
		return res;
	}

	/**
	 * Each filter is serialized with its list index as uid at indent three, so its children get
	 * uids like 0_1. Entries after the first are preceded by a comma and a blank line. A null or
	 * empty list yields an items array with no entries.
	 */
	public String toJson(ArrayList filters){
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\n");		
		sb.append("  ");
		sb.append(JSonHelper.IDENTIFIER);
		sb.append(":");
		sb.append(JSonHelper.getQuotes(JSonHelper.UID));
		sb.append(",");
		sb.append("\n");
		sb.append("  ");
		sb.append(JSonHelper.LABEL);
		sb.append(":");
		sb.append(JSonHelper.getQuotes("description"));
		sb.append(",");
		sb.append("\n");
		sb.append("  ");
		sb.append(JSonHelper.ITEMS);
		sb.append(":");
		sb.append("[");
		for(int i=0;(filters!=null && i< filters.size());i++ ){
			if(i!=0){
				sb.append(",");
				sb.append("\n");
			}
			Filter filter = (Filter)filters.get(i);
			sb.append("\n");
			sb.append(filter.toJSON(i+"",3));
		}
		sb.append("\n");
		sb.append("  ");
		sb.append("]");
		sb.append("\n");
		sb.append("}");

		return sb.toString();
	}

	/**
	 * Process received POST request
 	 *
	 * @param request HTTP request
	 * @param response HTTP response
	 *
	 * @exception ServletException
	 * @exception IOException
   */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
	  doGet(request, response);
	}

  private String normalizeLocale(String locale)
  {
		if (locale.startsWith("ja_")){
			locale = "ja";
		}
  	return locale;
  }

}
