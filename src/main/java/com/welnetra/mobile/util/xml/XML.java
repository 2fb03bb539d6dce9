package com.welnetra.mobile.util.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A read-only view of one DOM node: a whole document or one element.
 *
 * The wrapper of a document has the root element as its only child, so xml.getChild("config")
 * returns the root of a config document. Children are element children only. Text is the trimmed
 * text content. The typed getters return the default when the child or attribute is missing or
 * its text does not parse; a child that is present but empty gives "" for the string getter.
 */
public class XML
{
	private final Node node;

	public XML(Node node)
	{
		this.node = node;
	}

	/**
	 * Parses a whole document. Leading whitespace and a byte order mark before the XML declaration
	 * are skipped. Throws on text that is not well-formed XML.
	 */
	public static XML parse(String text) throws Exception
	{
		if (text == null) throw new IllegalArgumentException("no XML text");
		int start = 0;
		while (start < text.length() && (Character.isWhitespace(text.charAt(start)) || text.charAt(start) == '\uFEFF')) start++;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(new ByteArrayInputStream(text.substring(start).getBytes("UTF-8")));
		return new XML(document);
	}

	//***********************************************************************************
	// Navigation
	//***********************************************************************************

	public String getName()
	{
		return (node instanceof Document) ? "" : node.getNodeName();
	}

	public String getText()
	{
		if (node instanceof Document)
		{
			Element root = ((Document) node).getDocumentElement();
			return root != null ? root.getTextContent().trim() : "";
		}
		String text = node.getTextContent();
		return text != null ? text.trim() : "";
	}

	/**
	 * The first element child with this name, or null.
	 */
	public XML getChild(String name)
	{
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node child = list.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) return new XML(child);
		}
		return null;
	}

	public List<XML> getChildren()
	{
		ArrayList<XML> result = new ArrayList<XML>();
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node child = list.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) result.add(new XML(child));
		}
		return result;
	}

	public ArrayList<XML> getChildren(String name)
	{
		ArrayList<XML> result = new ArrayList<XML>();
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			Node child = list.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) result.add(new XML(child));
		}
		return result;
	}

	public Iterator<XML> getChildrenIterator(String name)
	{
		return getChildren(name).iterator();
	}

	//***********************************************************************************
	// Child text
	//***********************************************************************************

	public String getChildString(String name, String def)
	{
		XML child = getChild(name);
		return child != null ? child.getText() : def;
	}

	public long getChildLong(String name, long def)
	{
		XML child = getChild(name);
		return child != null ? parseLong(child.getText(), def) : def;
	}

	public int getChildInt(String name, int def)
	{
		return (int) getChildLong(name, def);
	}

	public double getChildDouble(String name, double def)
	{
		XML child = getChild(name);
		return child != null ? parseDouble(child.getText(), def) : def;
	}

	public boolean getChildBoolean(String name, boolean def)
	{
		XML child = getChild(name);
		return child != null ? parseBoolean(child.getText(), def) : def;
	}

	//***********************************************************************************
	// Attributes
	//***********************************************************************************

	public String getAttributeString(String name, String def)
	{
		if (!(node instanceof Element)) return def;
		Element element = (Element) node;
		return element.hasAttribute(name) ? element.getAttribute(name) : def;
	}

	public long getAttributeLong(String name, long def)
	{
		String value = getAttributeString(name, null);
		return value != null ? parseLong(value, def) : def;
	}

	public int getAttributeInt(String name, int def)
	{
		return (int) getAttributeLong(name, def);
	}

	public double getAttributeDouble(String name, double def)
	{
		String value = getAttributeString(name, null);
		return value != null ? parseDouble(value, def) : def;
	}

	//***********************************************************************************
	// Parsing helpers
	//***********************************************************************************

	/**
	 * Whole numbers; a decimal value is truncated ("12.7" gives 12).
	 */
	private static long parseLong(String text, long def)
	{
		text = text.trim();
		if (text.length() == 0) return def;
		try
		{
			return Long.parseLong(text);
		}
		catch (NumberFormatException e)
		{
			try
			{
				return (long) Double.parseDouble(text);
			}
			catch (NumberFormatException e2)
			{
				return def;
			}
		}
	}

	private static double parseDouble(String text, double def)
	{
		text = text.trim();
		if (text.length() == 0) return def;
		try
		{
			return Double.parseDouble(text);
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	/**
	 * true/yes/1 and false/no/0, in any case; anything else gives the default.
	 */
	private static boolean parseBoolean(String text, boolean def)
	{
		text = text.trim();
		if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes") || text.equals("1")) return true;
		if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no") || text.equals("0")) return false;
		return def;
	}
}
