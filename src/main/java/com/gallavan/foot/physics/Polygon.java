package com.gallavan.foot.physics;

import com.gallavan.foot.messages.Debug;
import com.gallavan.xml.XMLElement;

import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Points are kept in order; border lines join consecutive points only.
 */
public class Polygon implements AreaObject {
  private Point2D.Double[] points;
  private Line[] borderLines;
  
  public Polygon(Point2D.Double[] points) {
    this.points = points;
    updateBorderWalls();
  }
  
  public Point2D.Double[] getPoints() {
    return points;
  }
  
  /**
   * Deep copy: the new polygon shares no point objects with this one.
   */
  public Polygon copy() {
    Point2D.Double[] newPoints = new Point2D.Double[points.length];
    for (int i=0; i<points.length; i++) {
      newPoints[i] = new Point2D.Double(points[i].x, points[i].y);
    }
    return new Polygon(newPoints);
  }
  
  public boolean contains(Point2D.Double point) {
    //find starting pint, which is not same hight(y cord)
    int i=0;
    // Counting starts at a vertex off the horizontal through point, so over starts with a valid
    // value.
    while (i<points.length && points[i].y == point.y) {
      i++;
    }
    // Every vertex lies on the same horizontal as point; this counts as inside.
    if (i==points.length) {
    	return true;
    }
    boolean match = false;
    // Ray cast to the left: each edge crossed left of point toggles match.
    boolean over = (points[i].y > point.y);  //over coords?
    for (int j=0; j<points.length; j++) {
      Point2D.Double point1 = points[(i + j) % points.length];
      Point2D.Double point2 = points[(i + j + 1) % points.length];
      //update enviroments. The "over" has only a valid setting, when y values of p1 and p2 are different from point.y
      if (point1.y != point.y) {
        over = (point1.y>point.y);
      }
      if (point.equals(point1)) {
        return true;
      }
      //test if we really need to test
      if ((point1.x > point.x && point2.x > point.x)
          || (!(point1.y <= point.y && point2.y >= point.y)
              && !(point1.y >= point.y && point2.y <= point.y))) {
        //no further test needed
        continue;
      }

      //there is some parelle!=! 
      if (point1.y==point2.y) {
        // A horizontal edge through point that covers its x puts point on the border.
        if (point1.x <= point.x && point2.x>=point.x
            || point1.x >= point.x && point2.x<=point.x) {
          return true;
        }
        //all other possibilites on paralle lines mean false...
        continue;
      }

      //there is p1.y!=p2.y:

      //only lines where p2 is off the horizontal line through point and on the other side than p1 count
      if (point2.y==point.y || over == (point2.y > point.y)) {
        continue;
      }
      //both line points left of the point: the line is crossed for sure
      if (point1.x < point.x && point2.x < point.x) {
        match = !match;
        continue;
      }

      //don't know where the line is in relation...

      //check for identity with line..
      Point2D.Double lineDir = new Point2D.Double(point2.x - point1.x, point2.y - point1.y);
      // Safe because point1.y differs from point2.y here; x is the edge's x at height point.y.
      lineDir.x /= lineDir.y;
      double x = point1.x + (point.y - point1.y) * lineDir.x;
      if (x == point.x) {
        return true;
      }

      if (x < point.x) {
        match = !match;
      }

    }
    return match;
  }
  
  private void updateBorderWalls() {
    // n points give n−1 lines; an empty array throws NegativeArraySizeException.
    borderLines = new Line[points.length-1];
    for (int i=0; i<points.length-1; i++) {
      borderLines[i] = new Line(points[i].x, points[i].y, points[i+1].x, points[i+1].y);
    }
  }
   
  public Line[] getBorderLines() {
    return borderLines;
  }
  
  public XMLElement toXML() {
    XMLElement polygon = new XMLElement("polygon");
    for (Point2D.Double point : points) {
      XMLElement xmlPoint = new XMLElement("point");
      xmlPoint.setAttribute("x", point.x + "");
      xmlPoint.setAttribute("y", point.y + "");
      polygon.addChildElement(xmlPoint);
    }
    return polygon;
  }
  
  public static Polygon fromXML(XMLElement xml) {
    // Wrong element names give null; a missing x or y makes parseDouble throw.
    if (!xml.getName().equals("polygon")) {
      Debug.debug("XMLException: expected <polynom>."); 
      return null;
    }
    double x, y;
    ArrayList list = new ArrayList();
    for (XMLElement xmlPoint : xml.getChildElements()) {
      x = Double.parseDouble(xmlPoint.getAttribute("x"));
      y = Double.parseDouble(xmlPoint.getAttribute("y"));
      list.add(new Point2D.Double(x, y));
    }
    Point2D.Double[] points = new Point2D.Double[list.size()];
    list.toArray(points);
    return new Polygon(points);
  }
}
