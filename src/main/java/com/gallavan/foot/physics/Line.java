/*
 * Represents a straight wall segment from a start point to an end point. It caches the direction
 * vector and a unit-length normal, and update() recomputes both whenever the constructors or
 * setters change an endpoint. toXML() and fromXML() round-trip the four coordinates plus the
 * generic GameObject attributes.
 */
package com.gallavan.foot.physics;

import com.gallavan.foot.messages.Debug;
import com.gallavan.xml.XMLElement;

import java.awt.geom.Point2D;

public class Line extends Wall {

    private Point2D.Double start;
    private Point2D.Double end;
    // these are cached...
    private Point2D.Double directionVector = new Point2D.Double();
    /**
     * Unit vector at right angles to the direction, filled in by update().
     */
    private Point2D.Double normal = new Point2D.Double();

    /**
     * Builds new points from the coordinates, so the line owns its endpoints.
     */
    public Line(double startX, double startY, double endX, double endY) {
        this.start = new Point2D.Double(startX, startY);
        this.end = new Point2D.Double(endX, endY);
        update();
    }

    /**
     * Makes a deep copy.
     */
    public Line copy() {
        // Goes through the coordinate constructor, so the copy gets new endpoints and recomputes
        // its own cached vectors.
        Line copy = new Line(this.start.x, this.start.y, this.end.x, this.end.y);
        super.copyTo(copy);
        return copy;
    }

    /**
     * Stores the given points by reference; if a caller later changes their coordinates directly,
     * update() does not run and the cached vectors keep the old values.
     */
    public Line(Point2D.Double start, Point2D.Double end) {
        this.start = start;
        this.end = end;
        update();
    }

    public Point2D.Double getStart() {
        return start;
    }


    public void setStart(Point2D.Double start) {
        this.start = start;
        update();
    }


    public Point2D.Double getEnd() {
        return end;
    }


    public void setEnd(Point2D.Double end) {
        this.end = end;
        update();
    }


    /**
     * Direction is end minus start, and the normal is that vector turned by a quarter turn and
     * divided by its length; e.g. start (0, 0) and end (3, 4) give direction (3, 4) and normal
     * (-0.8, 0.6).
     */
    private void update() {
        directionVector.x = end.x - start.x;
        directionVector.y = end.y - start.y;

        normal.x = -directionVector.y;
        normal.y = directionVector.x;
        double length = Math.sqrt(normal.x * normal.x + normal.y * normal.y);
        normal.x /= length;
        normal.y /= length;
    }

    /**
     * Returns the cached object itself, so changing it changes this line's cached values.
     */
    public Point2D.Double getDirectionVector() {
        return directionVector;
    }

    public Point2D.Double getNormal() {
        return normal;
    }


    //--------------------------------------------------------------------------
    // XML Serialization
    //--------------------------------------------------------------------------


    public XMLElement toXML() {
        XMLElement line = new XMLElement("line");

        line.setAttribute("startX", start.x + "");
        line.setAttribute("startY", start.y + "");
        line.setAttribute("endX", end.x + "");
        line.setAttribute("endY", end.y + "");
        // Comes after the coordinates, so stored attributes with those names cannot replace them.
        writeAttributes(line);

        return line;
    }

    public static Line fromXML(XMLElement xml) {
        if (!xml.getName().equals("line")) {
            Debug.debug("XMLException: expected <line>.");
            return null;
        }

        // All four coordinates are required; parseDouble throws when one is missing or malformed.
        double sx = Double.parseDouble(xml.getAttribute("startX"));
        double sy = Double.parseDouble(xml.getAttribute("startY"));
        double ex = Double.parseDouble(xml.getAttribute("endX"));
        double ey = Double.parseDouble(xml.getAttribute("endY"));
        Line line = new Line(sx, sy, ex, ey);
        line.readAttributes(xml);

        return line;
    }
}
