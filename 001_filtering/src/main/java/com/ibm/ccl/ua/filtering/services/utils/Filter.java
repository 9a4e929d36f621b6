/*
 * Builds a tree of filters from a configuration element and its nested elements, taking the
 * English name as id and the localized name as description. toJSON renders the tree recursively as
 * JavaScript-style object text, with the inner IndentedBuffer indenting each node's lines by its
 * depth.
 */
package com.ibm.ccl.ua.filtering.services.utils;

import java.util.ArrayList;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A filter read from a configuration element, with its nested child filters.
 */
public class Filter {
	private String value;
	private String type;
	private String id;
	private String description;
	private ArrayList children;
	private int priority;

	public Filter(IConfigurationElement element, String locale) {
		children = new ArrayList();
		value = element.getAttribute("value");
		type = element.getAttribute("type");
		id = element.getAttribute("name", "en");
		description = element.getAttribute("name", locale);
		IConfigurationElement[] subelements = element.getChildren();
		// Each nested element becomes a child with the same locale, so the whole subtree is built
		// in the constructor.
		for (int i = 0; i < subelements.length; i++) {
			Filter f = new Filter(subelements[i], locale);
			this.addChild(f);
		}
	}
	
	public String getValue() {
		return value;
	}
	public String getType() {
		return type;
	}
	public String getId() {
		return id;
	}
	public String getDescription() {
		return description;
	}
	public int getPriority() {
		return priority;
	}
	public ArrayList getChildren() {
		return children;
	}
	
	public void addChild(Filter f){
		children.add(f);
	}
	
	/**
	 * uid encodes the node's path, so child i of node 2 gets 2_i. Children are indented two spaces
	 * deeper than their parent, and value, type and description lines are left out when null.
	 */
	public String toJSON(String uid, int level)
	{
		IndentedBuffer sb = new IndentedBuffer(level);
		sb.println("{");
		sb.println(" uid:'"+uid+"',");
		
		if(null!=value){
			sb.println(" value:'"+getValue()+"',");
		}
		
		if(null!=type){
			sb.println(" type:'"+getType()+"',");
		}		
		
		if(null!=description){
			sb.println(" description:"+ JSonHelper.getQuotes(getDescription())+",");
		}
		sb.println(" id:'"+getId()+"',");
		sb.println(" checked:"+ JSonHelper.getQuotes("false")+",");
		sb.println(" children:");
		sb.print(" [");
		String childrenJSON="";
		ArrayList childFilters = getChildren();
		for (int i=0;i<childFilters.size();i++){
			// Each child's text gets a leading comma and newline; the first two characters are
			// stripped below so only separators between children remain.
			childrenJSON += ",\n"+ ((Filter)childFilters.get(i)).toJSON(uid+"_"+i,level+2);
		}
		
		// With no children the node ends with a single line holding [].
		if(childrenJSON.equals("")){
			sb.append("]\n");
		}else{
			childrenJSON = childrenJSON.substring(2);
			sb.append("\n"+ childrenJSON);
			sb.println(" ]");
		}		
		sb.println("}");
		return sb.toString();
	}

	/**
	 * println and print prefix the fixed indent, while append adds text unchanged, which suits
	 * child text that already carries its own deeper indent.
	 */
	class IndentedBuffer 
	{
		private StringBuffer buffer;
		private String indent = "";
		
		/**
		 * Constructor
		 */
		public IndentedBuffer(int level)
		{
			buffer = new StringBuffer();
			for (int i=0;i<level;i++){
				indent += " ";	
			}
		}
		
		public void println(String s)
		{
			buffer.append(indent + s + "\n");
		}

		public void print(String s)
		{
			buffer.append(indent + s);
		}

		public void append(String s)
		{
			buffer.append(s);
		}
		
		public String toString()
		{
			return buffer.toString();
		}
	}
}
