package com.gallavan.foot.physics;

import com.gallavan.xml.XMLElement;

import java.awt.geom.Point2D;

/**
 * Shapes that can test whether a point lies inside them.
 */
public interface AreaObject {

	/**
	 * Makes a deep copy.
	 */
	public abstract AreaObject copy();

	/**
	 * Does this object contain p?
	 */
	public abstract boolean contains(Point2D.Double p);

	/**
	 * Serialize to XML.
	 */
	public abstract XMLElement toXML();
}
