/* Stand-in for the IBM help framework's topic modifier interface (not served). */
package com.ibm.ut.common;

import javax.servlet.http.HttpServletRequest;

import com.ibm.ccl.ut.parser.TagElement;
import com.ibm.ccl.ut.parser.TagParser;

public interface ITopicModifier {
	boolean isEnabled();

	/** Asked for each topic page before it is parsed. */
	boolean shouldModify(HttpServletRequest request);

	void setParser(TagParser parser);

	void startElement(TagElement element);

	/** Called at an element's end tag; what it changes in the element is written out. */
	void endElement(TagElement element);

	void characters(TagElement element, String chars);

	void comment(String comment);
}
