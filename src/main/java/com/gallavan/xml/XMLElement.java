package com.gallavan.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An XML element with its attributes (in insertion order) and child elements.
 */
public class XMLElement {
	private String name;
	private LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
	private ArrayList<XMLElement> children = new ArrayList<XMLElement>();

	public XMLElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns null if the attribute is not set.
	 */
	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * A null value leaves the attribute out.
	 */
	public void setAttribute(String name, String value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
	}

	public void addChildElement(XMLElement child) {
		children.add(child);
	}

	public XMLElement[] getChildElements() {
		return children.toArray(new XMLElement[children.size()]);
	}

	/**
	 * Returns the first child with the given name, or null.
	 */
	public XMLElement getChildElement(String name) {
		for (XMLElement child : children) {
			if (child.getName().equals(name))
				return child;
		}
		return null;
	}

	/**
	 * Reads "child/child@attribute": the attribute of the element the path names below this one.
	 * Returns null if an element or the attribute is missing.
	 */
	public String getAttributeByPath(String path) {
		int at = path.lastIndexOf('@');
		XMLElement element = this;
		if (at > 0) {
			for (String step : path.substring(0, at).split("/")) {
				element = element.getChildElement(step);
				if (element == null)
					return null;
			}
		}
		return element.getAttribute(path.substring(at + 1));
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		append(sb, "");
		return sb.toString();
	}

	private void append(StringBuffer sb, String indent) {
		sb.append(indent).append('<').append(name);
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			sb.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
		}
		if (children.isEmpty()) {
			sb.append("/>");
			return;
		}
		sb.append(">\n");
		for (XMLElement child : children) {
			child.append(sb, indent + "\t");
			sb.append('\n');
		}
		sb.append(indent).append("</").append(name).append('>');
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
	}
}
