/*
 * Marks a polygonal or circular area and keeps the set of balls currently recorded as inside it.
 * Each constructor stores the shape and precomputes an integer bounding rectangle, one unit wider
 * on each side. contains uses that rectangle to reject points cheaply before asking the shape. The
 * set changes only through addBallInside and removeBallInside, so the caller tracking entry and
 * exit decides its contents.
 */
package com.gallavan.foot.physics;

import com.gallavan.foot.messages.Debug;
import com.gallavan.xml.XMLElement;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.HashSet;

public class Zone extends GameObject {

	public static final int TYPE_POLYGON = 0;

	public static final int TYPE_CIRCLE = 1;

	private int geometryType;

	private AreaObject areaObject;

	private Rectangle envelope;

	private HashSet<Ball> ballsInside = new HashSet<Ball>();

	public Zone(Polygon polygon) {
		this.geometryType = TYPE_POLYGON;
		this.areaObject = polygon;

		// Starting from the int extremes lets the first point set every bound. For points with x
		// from 10 to 20, the envelope starts at 9 and is 12 wide, covering 9 to 21.
		double minX = Integer.MAX_VALUE;
		double maxX = Integer.MIN_VALUE;
		double minY = Integer.MAX_VALUE;
		double maxY = Integer.MIN_VALUE;

		for (Point2D.Double p : polygon.getPoints()) {
			minX = Math.min(minX, p.x);
			maxX = Math.max(maxX, p.x);
			minY = Math.min(minY, p.y);
			maxY = Math.max(maxY, p.y);
		}

		// extend a bit more
		this.envelope = new Rectangle((int) (minX - 1), (int) (minY - 1), (int) (maxX
		    - minX + 2), (int) (maxY - minY + 2));
	}

	public Zone(Circle circle) {
		this.geometryType = TYPE_CIRCLE;
		this.areaObject = circle;

		Point2D.Double position = circle.getPosition();
		double radius = circle.getRadius();

		// extend a bit more
		this.envelope = new Rectangle((int) (position.x - radius - 1),
		    (int) (position.y - radius - 1), (int) (2 * radius + 2),
		    (int) (2 * radius + 2));
	}

	/**
	 * The shape is copied according to geometryType. The new set holds the same Ball objects as
	 * this zone's set, not copies of them.
	 */
	public Zone copy() {
		Zone zone = null;

		if (this.geometryType == TYPE_POLYGON) {
			Polygon polygon = (Polygon) this.areaObject;
			zone = new Zone(polygon.copy());
		} else {
			Circle circle = (Circle) this.areaObject;
			zone = new Zone(circle.copy());
		}

		zone.ballsInside = new HashSet<Ball>(ballsInside);

		super.copyTo(zone);

		return zone;
	}

	public int getGeometryType() {
		return this.geometryType;
	}

	public Polygon getPolygon() {
		return (Polygon) this.areaObject;
	}

	public Circle getCircle() {
		return (Circle) this.areaObject;
	}

	public boolean isBallInside(Ball ball) {
		return this.ballsInside.contains(ball);
	}

	public void addBallInside(Ball ball) {
		this.ballsInside.add(ball);
	}

	public void removeBallInside(Ball ball) {
		this.ballsInside.remove(ball);
	}

	/**
	 * Points outside the envelope return false without asking the shape.
	 */
	public boolean contains(Point2D.Double point) {
		if (!this.envelope.contains(point)) {
			return false;
		}

		return this.areaObject.contains(point);
	}

	// - beginning toXml / fromXml -----------------------------------

	public XMLElement toXML() {
		XMLElement zoneElement = new XMLElement("zone");

		// Only the shape and the superclass attributes are written; the set of balls inside is
		// not.
		zoneElement.addChildElement(areaObject.toXML());
		super.writeAttributes(zoneElement);

		return zoneElement;
	}

	public static Zone fromXML(XMLElement zoneElement) {
		if (!zoneElement.getName().equals("zone")) {
			Debug.debug("XMLException: expected <zone>."); //$NON-NLS-1$
			return null;
		}

		Zone z = null;

		// Only the first child element is read as the shape; later children are ignored.
		XMLElement shape = zoneElement.getChildElements()[0];

		if (shape.getName().equals("polygon")) {
			z = new Zone(Polygon.fromXML(shape));
		}
		else if (shape.getName().equals("circle")) {
			z = new Zone(Circle.fromXML(shape));
		}
		else {
			Debug.debug("XMLException: expected <polygon> or <circle>."); //$NON-NLS-1$
			return null;
		}

		z.readAttributes(zoneElement);

		return z;
	}
}
