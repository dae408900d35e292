package com.gallavan.xml;

/**
 * Thrown when a text cannot be read as XML.
 */
public class XMLException extends Exception {

	public XMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
