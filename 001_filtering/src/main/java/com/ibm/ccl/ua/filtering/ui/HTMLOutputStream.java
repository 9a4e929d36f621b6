/*
 * Buffers HTML written to it byte by byte while a state machine tracks which tags have just
 * completed, and rewrites the buffered text at those points. Callers register text insertions and
 * attribute merges keyed on a tag and its attributes, then write the document; a finished start
 * tag fires fireBeginElement and fireMergeElement, a closing tag fireEndElement. Registrations
 * must precede the matching tag, since events fire only as it is parsed. flush passes the
 * rewritten bytes to the wrapped stream.
 */
package com.ibm.ccl.ua.filtering.ui;

import com.ibm.ccl.ut.parser.TagElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;

/**
 * Allows text to be inserted into an HTML document and tag attributes to be merged
 */
public class HTMLOutputStream extends OutputStream 
{
	/**
	 * These values are insertion locations and also parser states of the current tag: 1 while
	 * reading the tag name, 3 between attributes, 4 after an equals sign, 5 inside a quoted value;
	 * 6 and 7 mark a finished start tag and a closing tag.
	 */
	public final static int BEFORE_START = 1;
	public final static int AFTER_START = 2;
	public final static int BEFORE_END = 3;
	public final static int AFTER_END = 4;
	public final static int AS_ATTRIBUTE = 5;

	private OutputStream out;
	private List insertList = new ArrayList();
	private List mergeList = new ArrayList();
	private Stack elements = new Stack();
	private StateTagElement current;
	/**
	 * Starts as a space so the first byte never counts as following '<'.
	 */
	private int prev = ' ';
	private String charset = "UTF-8";
	
	/**
	 * Rewrites can only reach bytes still held here, so a tag's '<' must not have been flushed
	 * before its events fire.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/**
	 * Constructor
	 */
	public HTMLOutputStream()
	{
		out = new ByteArrayOutputStream();
	}
	
	public HTMLOutputStream(OutputStream stream)
	{
		out = stream;
	}

	/**
	 * Closes the stream
	 */
	public void close() throws IOException
	{
		// Flushing first makes buffered, possibly rewritten bytes reach the wrapped stream before
		// it closes.
		flush();
		out.close();
	}
	
	/**
	 * Flushes the stream
	 */
	public void flush() throws IOException
	{
		out.write(buffer.toByteArray());
System.out.println(new String(buffer.toByteArray()));
		buffer.reset();
		out.flush();
	}

	/**
	 * Appends text
	 */
	public void insertText(TagElement source, String insert, int location)
	{
		// insertList is never cleared, so one registration applies to every matching tag.
		InsertableElement element = new InsertableElement(insert, source, location);
		insertList.add(element);
	}

	/**
	 * Merges attributes
	 */
	public void mergeElementAttributes(TagElement source, TagElement mergeInto)
	{
		InsertableElement element = new InsertableElement(source, mergeInto);
		mergeList.add(element);
	}
	
	public void write(int val) throws IOException
	{
		// Buffering before parsing means that when '>' is handled the buffer already ends with it.
		buffer.write(val);

		switch (val)
		{
			case (' ') :
				if (current == null){break;}

				// A space after the tag name starts attribute parsing; inside a quoted value it
				// stays part of the property text.
				if (current.getState() == AFTER_END)
				{
					current.setState(AFTER_START);
				}
				else if (current.getState() == BEFORE_START)
				{
					current.setState(BEFORE_END);
				}
				else if (current.getState() == AS_ATTRIBUTE)
				{
					current.appendProp((char) val);
				}
				
				break;

			case ('='):
				if (current == null){break;}
				if (current.getState() == BEFORE_END)
				{
					current.setState(AFTER_END);
				}
				break;

			case ('\''):
			case ('\"'):
				if (current == null){break;}
				if (current.getState() == AFTER_END)
				{
					current.setState(AS_ATTRIBUTE);
				}
				else if (current.getState() == AS_ATTRIBUTE)
				{
					current.setState(BEFORE_END);
				}
				break;
				
			// "</" marks the current element as a closing tag, which is handled when '>'
			// arrives.
			case ('/') :
				if (prev == '<') 
				{
					// closing tag
					current.setState(7);
				}
				break;
			
			case ('>'):
				// A self-closing "/>" pops the element and fires its begin and merge events.
				// The element below, if any, becomes current again.
				if (prev == '/')
				{
					current = (StateTagElement) elements.pop();
					fireBeginElement(current);
					fireMergeElement(current);
					current = elements.isEmpty() ? null : (StateTagElement) elements.peek();
					
				}
				else
				{
					if (current.getState() == 7)
					{
						// A closing tag pops the current element, the one it closes, and fires its
						// end events.
						current = (StateTagElement) elements.pop();
						fireEndElement(current);
						current = elements.isEmpty() ? null : (StateTagElement) elements.peek();
					}
					else
					{
						// start tag complete
						current.setState(6);
						fireBeginElement(current);
						fireMergeElement(current);
					}
				}
				break;

			default : 
				// Any byte after '<' other than '/' starts a new element, pushed so that after
				// nested tags close it becomes current again.
				if (prev == '<')
				{
					current = new StateTagElement();
					elements.push(current);
				}
				
				if (current == null){break;}
				if ((current.getState() == BEFORE_END) ||
					(current.getState() == AFTER_END) ||
					(current.getState() == AS_ATTRIBUTE)
				)
				{
					current.appendProp((char) val);
				}
				else if (current.getState() == BEFORE_START)
				{
					current.appendTag((char) val);
				}
				
				break;
		}
		
		prev = val;
	}

	/**
	 * Fires events for presence of an inserting element
	 * 
	 * @param element
	 */
	private void fireBeginElement(TagElement element) throws IOException
	{
		// The buffer ends with the start tag's '>': with <html><head> buffered, BEFORE_START text
		// X gives <html>X<head> and AFTER_START gives <html><head>X.
		for (int i=0; i < insertList.size(); i++)
		{
			InsertableElement insertable = (InsertableElement) insertList.get(i);
			if (insertable.matches(element))
			{
				switch (insertable.getLocation())
				{
					case (BEFORE_START):
						// A ByteArrayOutputStream cannot be edited in place, so the buffer is
						// decoded, spliced and replaced by a new stream holding the re-encoded
						// text.
						String buffered = new String(buffer.toByteArray(), charset);
						buffered = buffered.substring(0, buffered.lastIndexOf("<")) +
							insertable.getInsert() +
							buffered.substring(buffered.lastIndexOf("<"));
						buffer = new ByteArrayOutputStream();
						buffer.write(buffered.getBytes(charset));
						break;
	
					case (AFTER_START):
						// Inserted bytes bypass write, so tags inside inserted text are never
						// parsed or matched.
						buffer.write(insertable.getInsert().getBytes(charset));
						break;
					
					case (AS_ATTRIBUTE):
						// For example <body> with insert a='1' becomes <body a='1'>.
						buffered = new String(buffer.toByteArray(), charset);
						buffered = buffered.substring(0, buffered.lastIndexOf(">")) +
							' ' + insertable.getInsert() +
							buffered.substring(buffered.lastIndexOf(">"));
						buffer = new ByteArrayOutputStream();
						buffer.write(buffered.getBytes(charset));
						
						break;
					default :
						break;
				}
			}
		}
	}
	
	/**
	 * Fires events for presence of an inserting element
	 * 
	 * @param element
	 * @throws IOException 
	 */
	private void fireEndElement(TagElement element) throws IOException
	{
		// Runs once the closing tag is buffered: BEFORE_END text lands before its '<', turning
		// </head> into X</head>, and AFTER_END text follows its '>'.
		for (int i=0; i < insertList.size(); i++)
		{
			InsertableElement insertable = (InsertableElement) insertList.get(i);
			if (insertable.matches(element))
			{
				switch (insertable.getLocation())
				{
					case (BEFORE_END):
						String buffered = new String(buffer.toByteArray(), charset);
						buffered = buffered.substring(0, buffered.lastIndexOf("<")) +
							insertable.getInsert() +
							buffered.substring(buffered.lastIndexOf("<"));
						buffer = new ByteArrayOutputStream();
						buffer.write(buffered.getBytes(charset));						
						
						break;
	
					case (AFTER_END):
						buffer.write(insertable.getInsert().getBytes(charset));
						break;
					
					default :
						break;
				}
			}
		}
	}
	
	/**
	 * Fires events for merges of tag element attributes
	 * 
	 * @param element
	 * @throws IOException 
	 */
	private void fireMergeElement(TagElement element) throws IOException
	{
		// merge changes the element itself, so later merges see earlier results; the span from the
		// last <tag to the last '>' is replaced by the element's toString text.
		for (int i=0; i < mergeList.size(); i++)
		{
			InsertableElement insertable = (InsertableElement) mergeList.get(i);
			if (insertable.matches(element))
			{
				element = insertable.merge(element);
				String buffered = new String(buffer.toByteArray(), charset);
				buffered = buffered.substring(0, buffered.lastIndexOf("<" + element.getTag())) +
					element.toString() +
					buffered.substring(buffered.lastIndexOf(">") + 1);
				buffer = new ByteArrayOutputStream();
				buffer.write(buffered.getBytes(charset));						
			}
		}
	}

		
	/**
	 * This class describes an element that will be conditionally inserted
	 */
	private class InsertableElement
	{
		/**
		 * insert is null for merge entries and replace for text insertions; merges keep location
		 * 0, which matches no insertion case.
		 */
		private String insert;
		private TagElement compare;
		private TagElement replace;
		private int location;
		
		private InsertableElement(TagElement compare, TagElement replace)
		{
			this.compare = compare;
			this.replace = replace;
		}
		
		private InsertableElement(String insert, TagElement compare, int location)
		{
			this.insert = insert;
			this.compare = compare;
			this.location = location;
		}
		
		/**
		 * Gets the text to be inserted
		 */
		public String getInsert()
		{
			return insert == null ? replace.toString() : insert;
		}
		
		/**
		 * The element to compare to
		 */
		public TagElement getElement()
		{
			return compare;
		}
		
		/**
		 * The location in the parent at which to insert
		 */
		public int getLocation()
		{
			return location;
		}
	
		/**
		 * Determines whether or not this insertable element matches
		 * the element argument: same tag and all compared properties present
		 * with equal values
		 * 
		 * @param element
		 */
		public boolean matches(TagElement element)
		{
			// Tags compare case-sensitively, and every property of compare must exist on element
			// with an equal value; compare head without properties matches both <head> and <head
			// id='x'>.
			if (!compare.getTag().equals(element.getTag()))
			{
				return false;
			}
			
			// Evaluate property list
			Enumeration keys = compare.getProps().keys();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				String value = compare.getProps().getProperty(key);
				
				if (element.getProps().getProperty(key) == null)
				{
					return false;
				}
				
				if (!element.getProps().getProperty(key).equals(value))
				{
					return false;
				}
			}
			
			return true;
		}
		
		/**
		 * Each property of replace that elem has under any letter case is combined through
		 * mergeValues and keeps elem's spelling; others are added. elem is modified and returned.
		 */
		public TagElement merge(TagElement elem)
		{
			// Merge attributes
			Enumeration keys = replace.getProps().keys();
			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				boolean mergeInto = true;

				Enumeration otherKeys = elem.getProps().keys();
				while (otherKeys.hasMoreElements())
				{
					String otherKey = (String) otherKeys.nextElement();
					if (key.equalsIgnoreCase(otherKey)) 
					{
						String mergeProperty = mergeValues(
							elem.getProperty(otherKey),
							replace.getProperty(key)
						);
						elem.getProps().setProperty(otherKey, mergeProperty);
						mergeInto = false;
						break;
					}
				}
				
				if (mergeInto)
				{
					elem.getProps().setProperty(key, replace.getProperty(key));
				}
			}
									
			return elem;
		}
		

		/**
		 * Starts from update and appends each space-separated token of current that update lacks,
		 * e.g. current a b with update b c gives b c a.
		 */
		private String mergeValues(String current, String update)
		{
			String[] currentToks = current.split(" ");
			String[] updateToks = update.split(" ");
			
			String merge = update;
			for (int i=0; i < currentToks.length; i++)
			{
				boolean append = true;
				for (int j=0; j < updateToks.length; j++)
				{
					if (currentToks[i].equals(updateToks[j]))
					{
						append = false;
					}
				}
				
				if (append)
				{
					merge += " " + currentToks[i];
				}
			}
			
			return merge;
		}
	}
}
