/*
 * Holds the keys and punctuation used to build JavaScript-style object text, plus a helper that
 * wraps a value in single quotes.
 */
package com.ibm.ccl.ua.filtering.services.utils;

public final class JSonHelper {
	public final static String BEGIN_BRACE = "{";
	public final static String END_BRACE = "}";
	/**
	 * Single quotes make the output a JavaScript object literal rather than strict JSON, which
	 * requires double quotes.
	 */
	public final static String QUOTE = "'";
	public final static String COLON = ":";
	public final static String BEGIN_BRACKET = "[";
	public final static String END_BRACKET = "]";
	public final static String COMMA = ",";
	public final static String NEWLINE = "\n";
	public final static String OFFSET = "  ";
	
	public final static String LABEL = "label";
	public final static String VERSION = "version";
	public final static String IDENTIFIER = "identifier";
	public final static String ITEMS = "items";
	public final static String CHILDREN = "children";
	public final static String UID = "uid";
	
	public final static String NAME = "Name";
	public final static String DESCRIPTION = "Description";
	public final static String ID = "ID";
	public final static String GROUPID = "groupID";
	public final static String CATEGORYID = "categoryID";
	public final static String PRIORITY = "Priority";		
	public final static String FILTERVALUES = "FilterValues";
	public final static String CHECKED = "checked";
	
	/**
	 * Returns the value between single quotes, e.g. 'abc'; null yields an empty string, leaving
	 * nothing after the key's colon.
	 */
	public static String getQuotes(String v){
		return (v!=null)?new StringBuilder(QUOTE).append(v).append(QUOTE).toString():"";
	}
}
