package com.gallavan.foot.physics;

import com.gallavan.xml.XMLElement;

/**
 * doMove handles only Line and Circle walls; other subclasses are skipped.
 */
public abstract class Wall extends GameObject {

  /**
   * Converts the object to an xml expression.
   */
  public abstract XMLElement toXML();
  /**
   * @return a cloned copy of the wall.
   */
  public abstract Wall copy();
  
}
