/* Stand-in for the IBM help framework's TagElement (not served): a tag, its attributes and its content. */
package com.ibm.ccl.ut.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TagElement {
	protected String tag;
	protected Properties props;
	/** Text and elements in page order; TagParser writes them after the start tag. */
	final List<Object> children = new ArrayList<>();
	/** The end tag as the page had it, null when it had none. */
	String endTag;

	public TagElement(String tag, Properties props) {
		this.tag = tag;
		this.props = props;
	}

	public String getTag() {
		return tag;
	}

	public Properties getProps() {
		return props;
	}

	public String getProperty(String key) {
		return props.getProperty(key);
	}

	/** Adds text at the end of the element's content. */
	public void addChild(String text) {
		children.add(text);
	}

	/** The start tag. */
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(tag);
		props.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(v.toString().replace("\"", "&quot;")).append('"'));
		return sb.append('>').toString();
	}
}
