/*
 * Stand-in for the IBM help framework's TagParser (not served): parses a page, tells the topic
 * modifier of each element, text and comment, and writes the page from the parsed elements.
 */
package com.ibm.ccl.ut.parser;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.ut.common.ITopicModifier;

public class TagParser {
	private static final Pattern TOKEN = Pattern.compile(
			"<!--(.*?)-->|<(/?)([a-zA-Z][\\w:-]*)((?:[^>\"']|\"[^\"]*\"|'[^']*')*?)(/?)>", Pattern.DOTALL);
	private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=/]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"']+)))?");
	private static final Set<String> EMPTY = Set.of("area", "base", "br", "col", "hr", "img", "input", "link", "meta", "param");

	private final ITopicModifier modifier;

	public TagParser(ITopicModifier modifier) {
		this.modifier = modifier;
		modifier.setParser(this);
	}

	/** The page as the modifier left it. */
	public String parse(String page) {
		TagElement root = new TagElement("", new Properties());
		Deque<TagElement> open = new ArrayDeque<>();
		open.push(root);
		Matcher m = TOKEN.matcher(page);
		int at = 0;
		while (m.find(at)) {
			text(open.peek(), page.substring(at, m.start()));
			at = m.end();
			if (m.group(1) != null) {
				modifier.comment(m.group(1));
				open.peek().children.add(m.group());
			} else if (m.group(2).isEmpty()) {
				Properties props = new Properties();
				for (Matcher a = ATTRIBUTE.matcher(m.group(4)); a.find();)
					props.setProperty(a.group(1), a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4) != null ? a.group(4) : "");
				TagElement e = new TagElement(m.group(3), props);
				open.peek().children.add(e);
				modifier.startElement(e);
				String name = e.tag.toLowerCase();
				if (!m.group(5).isEmpty() || EMPTY.contains(name)) {
					modifier.endElement(e);
					continue;
				}
				open.push(e);
				if (name.equals("script") || name.equals("style")) {
					int end = page.toLowerCase().indexOf("</" + name, at);
					text(e, page.substring(at, end < 0 ? page.length() : end));
					at = end < 0 ? page.length() : end;
				}
			} else if (open.stream().anyMatch(e -> e != root && e.tag.equalsIgnoreCase(m.group(3)))) {
				TagElement e;
				do {
					e = open.pop();
					if (!e.tag.equalsIgnoreCase(m.group(3)))
						modifier.endElement(e);
				} while (!e.tag.equalsIgnoreCase(m.group(3)));
				e.endTag = m.group();
				modifier.endElement(e);
			} else {
				open.peek().children.add(m.group());
			}
		}
		text(open.peek(), page.substring(at));
		StringBuilder out = new StringBuilder();
		write(root, out);
		return out.toString();
	}

	private void text(TagElement element, String text) {
		if (!text.isEmpty()) {
			modifier.characters(element, text);
			element.children.add(text);
		}
	}

	private static void write(TagElement element, StringBuilder out) {
		for (Object child : element.children) {
			if (child instanceof TagElement) {
				TagElement e = (TagElement) child;
				write(e, out.append(e));
				if (e.endTag != null)
					out.append(e.endTag);
			} else {
				out.append(child);
			}
		}
	}
}
