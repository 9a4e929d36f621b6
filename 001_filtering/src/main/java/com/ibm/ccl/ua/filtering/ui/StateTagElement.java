package com.ibm.ccl.ua.filtering.ui;

import com.ibm.ccl.ut.parser.TagElement;

import java.util.Properties;

/**
 * A tag element that HTMLOutputStream fills one character at a time, its state telling whether
 * a character belongs to the tag name, an attribute name or an attribute value
 */
public class StateTagElement extends TagElement
{
	private int state = HTMLOutputStream.BEFORE_START;
	private StringBuffer name = new StringBuffer();
	private StringBuffer value = new StringBuffer();

	public StateTagElement()
	{
		super("", new Properties());
	}

	public int getState()
	{
		return state;
	}

	/**
	 * Leaving the value states finishes the pending attribute, which then lands in the properties
	 */
	public void setState(int state)
	{
		this.state = state;
		if (state != HTMLOutputStream.AFTER_END && state != HTMLOutputStream.AS_ATTRIBUTE && name.toString().trim().length() > 0)
		{
			getProps().setProperty(name.toString().trim(), value.toString());
			name.setLength(0);
			value.setLength(0);
		}
	}

	public void appendTag(char c)
	{
		tag += c;
	}

	public void appendProp(char c)
	{
		if (state == HTMLOutputStream.BEFORE_END)
		{
			name.append(c);
		}
		else
		{
			value.append(c);
		}
	}
}
