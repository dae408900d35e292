/*
 * Represents a circular wall given by a centre point and radius, with a flag marking it as an
 * inner wall. contains() tests whether a point lies within the disc, boundary included. toXML()
 * and fromXML() round-trip the centre, the radius and the flag, followed by the generic GameObject
 * attributes.
 */
package com.gallavan.foot.physics;

import com.gallavan.foot.messages.Debug;
import com.gallavan.xml.XMLElement;

import java.awt.geom.Point2D;

/**
 * A circular wall.
 */
public class Circle extends Wall implements AreaObject {

    /**
     * Stored by reference from the constructor and returned by getPosition() as the same object.
     */
    private Point2D.Double position;
    private double radius;
    private boolean innerWall = false;

    public Circle(Point2D.Double position, double radius) {
        this.position = position;
        this.radius = radius;
    }

    public Circle(Point2D.Double position, double radius, boolean innerWall) {
        this(position, radius);
        this.innerWall = innerWall;
    }

    public Point2D.Double getPosition() {
        return position;
    }

    public double getRadius() {
        return radius;
    }

    public boolean isInnerWall() {
        return innerWall;
    }

    public Circle copy() {
        // A fresh centre point, so the copy and the original do not share position.
        Circle copy = new Circle(new Point2D.Double(position.x, position.y), radius);
        copy.innerWall = this.innerWall;
        super.copyTo(copy);
        return copy;
    }

    public boolean contains(Point2D.Double p) {
        // The boundary counts as inside; e.g. centre (0, 0), radius 5 and point (3, 4) are exactly
        // 5 apart, giving true.
        return position.distance(p) <= radius;
    }

    /**
     * Serialize to XML.
     */
    public XMLElement toXML() {
        XMLElement circle  = new XMLElement("circle");

        circle.setAttribute("x", position.x + "");
        circle.setAttribute("y", position.y + "");
        circle.setAttribute("radius", radius + "");
        // Written only when true; fromXML reads a missing attribute as false.
        if (innerWall)
            circle.setAttribute("innerWall", "true");
        // Runs after the geometry, so stored attributes read from a file cannot replace it.
        writeAttributes(circle);

        return circle;
    }

    public static Circle fromXML(XMLElement xml) {
        if (!xml.getName().equals("circle")) {
            Debug.debug("XMLException: expected <circle>.");
            return null;
        }

        double x = Double.parseDouble(xml.getAttribute("x"));
        double y = Double.parseDouble(xml.getAttribute("y"));
        double r = Double.parseDouble(xml.getAttribute("radius"));

        String innerWallStr = xml.getAttribute("innerWall");
        Point2D.Double p = new Point2D.Double(x, y);
        boolean inner = false;
        // Only the exact string "true" sets the flag; any other value gives false.
        if (innerWallStr != null && innerWallStr.equals("true"))
            inner = true;
        Circle circle = new Circle(p, r, inner);
        circle.readAttributes(xml);
        return circle;
    }
}
