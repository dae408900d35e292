/*
 * Parses XML text with the platform DOM parser and copies the element tree into XMLDocument and
 * XMLElement objects. Tag names and attributes are kept; text, comments and other non-element
 * nodes are dropped. Parser setup, syntax and read errors are all rethrown as XMLException, with
 * the original as cause.
 */
package com.gallavan.xml;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads XML text into an XMLDocument: elements and attributes, text is left out.
 */
public class XMLParser {

	public XMLDocument parse(String xml) throws XMLException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			XMLDocument document = new XMLDocument();
			document.setRootElement(convert(root));
			return document;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new XMLException(e.getMessage(), e);
		}
	}

	/**
	 * Recurses depth-first, so child elements keep their document order. Attribute order follows
	 * the DOM NamedNodeMap, which need not match the source text.
	 */
	private XMLElement convert(Element element) {
		XMLElement xmlElement = new XMLElement(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			xmlElement.setAttribute(attribute.getNodeName(), attribute.getNodeValue());
		}
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element)
				xmlElement.addChildElement(convert((Element) child));
		}
		return xmlElement;
	}
}
