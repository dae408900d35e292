package com.gallavan.xml;

/**
 * An XML document: one root element.
 */
public class XMLDocument {
	private XMLElement rootElement;

	public XMLElement getRootElement() {
		return rootElement;
	}

	public void setRootElement(XMLElement rootElement) {
		this.rootElement = rootElement;
	}

	/**
	 * The XML text, ending with the root's closing tag (no trailing newline).
	 */
	public String toString() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + rootElement;
	}
}
