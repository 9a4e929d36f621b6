/*
 * Each test gives a fresh HTMLOutputStream a change to make (text to insert or attributes to
 * merge) and the element it applies to, writes a whole page as UTF-8 bytes, and compares what
 * reaches the byte array behind it.
 */
package com.ibm.ccl.ua.filtering.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.ibm.ccl.ut.parser.TagElement;

class HTMLOutputStreamTest {
	final ByteArrayOutputStream target = new ByteArrayOutputStream();
	final HTMLOutputStream stream = new HTMLOutputStream(target);

	/**
	 * Flush and close come before reading target so that any output the stream still holds has
	 * reached it.
	 */
	String write(String page) throws Exception {
		stream.write(page.getBytes("UTF-8"));
		stream.flush();
		stream.close();
		return target.toString("UTF-8");
	}

	/**
	 * Properties come as alternating name and value arguments: element("div", "id", "a b") gives
	 * tag div with id set to "a b". An odd count throws ArrayIndexOutOfBoundsException.
	 */
	static TagElement element(String tag, String... props) {
		Properties p = new Properties();
		for (int i = 0; i < props.length; i += 2)
			p.setProperty(props[i], props[i + 1]);
		return new TagElement(tag, p);
	}

	@Test
	void textIsInsertedAfterTheStartTagAndTheWholePageWrittenOnce() throws Exception {
		stream.insertText(element("head"), "<script/>", HTMLOutputStream.AFTER_START);
		String page = "<html><head><title>t</title></head><body></body></html>";
		assertEquals(page.replace("<head>", "<head><script/>"), write(page));
	}

	@Test
	void attributesInSingleAndDoubleQuotesAreMatched() throws Exception {
		// Only the first div matches, because the second has id "a". A value may be in single or
		// double quotes and still match.
		stream.insertText(element("div", "id", "a b", "class", "c"), "!", HTMLOutputStream.AFTER_START);
		assertEquals("<p><div id='a b' class=\"c\">!</div><div id=\"a\" class='c'></div></p>",
				write("<p><div id='a b' class=\"c\"></div><div id=\"a\" class='c'></div></p>"));
	}

	@Test
	void anExistingOnloadIsMergedWithTheUpdateTokensFirst() throws Exception {
		// The update's onload tokens go before the page's own, separated by a space.
		stream.mergeElementAttributes(element("body"), element("body", "onload", "checkScope();"));
		assertEquals("<html><body onload=\"checkScope(); init();\">x</body></html>",
				write("<html><body onload=\"init();\">x</body></html>"));
	}
}
