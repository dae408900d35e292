/*
 * Records one collision: when it happens, where, the hit direction and strength, and optionally
 * the two objects involved. Sorting a list of these orders the collisions by time, earliest first.
 */
package com.gallavan.foot.physics;

import java.awt.geom.Point2D;

/**
 * Information about a collision.
 */
public class CollisionInfo implements Comparable {

    /**
     * The sort key; calling setTime() after a list is sorted can leave it out of order.
     */
    private double time;
    private Point2D.Double position;
    private Point2D.Double hitDirection;
    private double hitStrength;

    // The two colliding objects.
    private Object firstParticipant;
    /**
     * Both participants stay null until setParticipants() is called.
     */
    private Object secondParticipant;

    public CollisionInfo(double time, Point2D.Double position, Point2D.Double hitDirection,
                         double hitStrength) {
        this.time = time;
        this.position = position;
        this.hitDirection = hitDirection;
        this.hitStrength = hitStrength;
    }

    public void setParticipants(Object firstParticipant, Object secondParticipant) {
        this.firstParticipant = firstParticipant;
        this.secondParticipant = secondParticipant;
    }

    public Object getFirstParticipant() {
        return firstParticipant;
    }

    public Object getSecondParticipant() {
        return secondParticipant;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public Point2D.Double getPosition() {
        return position;
    }


    public Point2D.Double getHitDirection() {
        return hitDirection;
    }


    public double getHitStrength() {
        return hitStrength;
    }

    public String toString() {
        return position + " : " + hitDirection + ", " + hitStrength;
    }



    /**
     * Implements Comparable: sort on time.
     */
    public int compareTo(Object obj) {
        // Throws ClassCastException for any other type; equal times compare as 0, and a NaN time
        // also compares as 0 against everything.
        CollisionInfo other = (CollisionInfo)obj;
        if (time < other.time)
            return -1;
        else if (time > other.time)
            return 1;
        else return 0;
    }
}
