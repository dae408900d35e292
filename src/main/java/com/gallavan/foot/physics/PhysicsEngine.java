package com.gallavan.foot.physics;

import com.gallavan.foot.game.GameControl;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;

/**
 * the PhysicsEngine provides all methods processing physics.
 */
public class PhysicsEngine {
  /**
   * gets the scalarproduct of first and second.
   */
  public static double getScalarProduct(Point2D.Double first, Point2D.Double second) {
    // Dot product: |first|·|second|·cos(angle); positive when both vectors point the same general
    // way.
    return first.x * second.x + first.y * second.y;
  }
  /**
   * gets the scalarproduct of first and second.
   */
  public static double getScalarProduct(double x1, double y1, double x2, double y2) {
    return x1 * x2 + y1 * y2;
  }
  
  /**
   * gets the crossproduct of first and second.
   */
  public static double getCrossProduct(Point2D.Double first, Point2D.Double second) {
    // Z component of the 2D cross product; its sign tells on which side of first the vector second
    // lies.
    return first.x * second.y - first.y * second.x;
  }
  /**
   * gets the crossproduct of first and second.
   */
  public static double getCrossProduct(double x1, double y1, double x2, double y2) {
    return x1 * y2 - y1 * x2;
  }
  

  /**
   * 'fast check' test if the circles with ball.radius+ball.speed and radius will collide if one ball moves one unit. if there is for sure NO collision
   * it will return false. 
   * the true value has no meaning: there could be a collison but I don't know... 
   *
   * @param ball the ball to test with
   * @param pos the position to test with
   * @return true if  there COULD be a collison
   */
  private static boolean fastCheck(Ball ball, Point2D.Double pos) {
    return (pos.distance(ball.getPosition()) <= ball.getRadius() + ball.getSpeed());
  }


  /**
   * checks if the ball will hit the position. no mattter if there is a wall on it, it will just check for collision.
   *
   * @param inner if there is a wall, set to true if  the wall is on the inside of a circle
   * @return null if there is no collision, otherwise a new collisioninfo
   */
  public static CollisionInfo checkCollision(double maxTime, Ball ball, Point2D.Double pos, boolean inner) {
    // Cheap reject: a pos farther away than radius plus speed cannot be reached in this test.
    if (!fastCheck(ball, pos)) {
      return null;
    }
    // Ball center relative to pos, so the contact condition is |p + t·v| = r.
    double xb = ball.getPosition().x - pos.x;
    double yb = ball.getPosition().y - pos.y;
    double vxb = ball.getMotion().x;
    double vyb = ball.getMotion().y;
    double r = ball.getRadius();
    double a = vxb*vxb + vyb*vyb; 
    double b;
    double c2;
    // A zero a would divide by zero below.
    if (a==0) {
      //must be same speed than the controlling hit
      return null;
    }
    // Roots of a·t² + 2(p·v)·t + |p|² − r² = 0 are b ± √c2. Example: p = (−5,0), v = (1,0), r = 1
    // gives a = 1, b = 5, c2 = 1, times 4 and 6.
    b = -(2*xb*vxb + 2*yb*vyb)/a/2;
    c2 = b*b - (xb*xb + yb*yb - r*r)/a;
    if (c2<0) {
      //moves parelle to the controlling hit, but has no collisino
      return null;
    }
    double sqrtc2 = Math.sqrt(c2);
    double time1 = b - sqrtc2;
    double time2 = b + sqrtc2;
    //handle inner
    if (!inner) {
      // Both roots negative: the contact lies entirely in the past.
      if (time2<0) {
        return null;
      }
    }
    if (time1 > maxTime) {
      //if the first collision is too far away, so is the second.
      return null;
    }
    if (!inner) {
      // time1 < 0 ≤ time2 means ball and pos already overlap; no hit is reported then, so
      // overlapping objects are not reflected again.
      if (time1 < 0 && time2 >= 0) {
        //collision already happend
        return null;
      }
    }
    else {
      // Inside a circle the center starts within radius r (time1 ≤ 0) and the exit root time2 is
      // the contact.
      if (time1 <=0 && time2 <= maxTime) {
        //true
      }
      else {
        return null;
      }
      //the important regarding the imposible case (start < 0 && end > maxTime) is handled
      time1 = time2;
    }
    //collision confirmed, create collisionInfo:
    Point2D.Double hitPoint;
    hitPoint = new Point2D.Double(ball.getPosition().x + time1 * vxb, ball.getPosition().y + time1 * vyb);
    //the hit direction might for some strage reason be (0,0)...
    Point2D.Double hitDir = new Point2D.Double((pos.x - hitPoint.x)/r, (pos.y - hitPoint.y)/r);
    // Flipped for an inner wall so the direction points outward, the way the ball travels into the
    // wall.
    if (inner) {
      hitDir.x = - hitDir.x;
      hitDir.y = - hitDir.y;
    }
    // Positive component of the motion into the contact; doMove subtracts twice this along hitDir
    // to reflect.
    double hitStrength = getScalarProduct(ball.getMotion(), hitDir);
    CollisionInfo retVal = new CollisionInfo(time1, hitPoint, hitDir, hitStrength);
    return retVal;
  }


  /**
   * checks if the ball will hit the line itself. collisions with the start/end points are not checked here.
   *
   * @return null if there is no collision, otherwise a new collisioninfo
   */
  public static CollisionInfo checkCollision(double maxTime, Ball ball, Line line) {
    Point2D.Double dir    = line.getDirectionVector();
    Point2D.Double normal = line.getNormal();
    
    //calculate reference point on ball
    double xb = ball.getPosition().x - line.getStart().x;
    double yb = ball.getPosition().y - line.getStart().y;
    
    //get vector
    double vxb = ball.getMotion().x;
    double vyb = ball.getMotion().y;
    double r = ball.getRadius();
    
    //get line thorw  ref piont in line
    boolean isOnTheRight = getCrossProduct(dir.x, dir.y, xb, yb) > 0;
    double xPa, yPa;
    if (isOnTheRight) {
        xPa = xb - r * normal.x;
        yPa = yb - r * normal.y;
    }
    else {
         xPa = xb + r * normal.x;
        yPa = yb + r * normal.y;
    }
    
    // Rejects unless the reference point's path over one time unit crosses the segment from the
    // origin to dir.
    if (!Line2D.linesIntersect(0, 0, dir.x, dir.y, xPa, yPa, xPa+vxb, yPa+vyb)) {
      return null;
    }
    double s = getScalarProduct(xPa, yPa, normal.x, normal.y);
    double v = getScalarProduct(vxb, vyb, normal.x, normal.y);
    // Normal distance divided by normal speed gives the contact time.
    double time = Math.abs(s/v);
    if (time > maxTime) {
      return null;
    }
    //test if the movemnet will go to same side
    if ((v >= 0 && isOnTheRight) || (v <= 0 && !isOnTheRight)) {
      return null;
    }
    Point2D.Double hit = new Point2D.Double(ball.getPosition().x + time * vxb, ball.getPosition().y + time * vyb);
    // Points the way the ball moves into the line, so hitStrength = |v| is the component to
    // reverse.
    Point2D.Double dox = new Point2D.Double(isOnTheRight ? -normal.x : normal.x, isOnTheRight ? -normal.y:normal.y);
    double hitStrength = Math.abs(v);
    return new CollisionInfo(time, hit, dox, hitStrength);
  }
  
  /**
   * @return closes Collision
   */
  private static CollisionInfo getClosesCollision(CollisionInfo c1, CollisionInfo c2, Object p1, Object p2) {
    // Participants are set only on the winning new collision; on equal times the earlier one c1 is
    // kept.
    if (c2 == null) {
      return c1;
    }
    if (c1 == null || c2.getTime() < c1.getTime()) {
      c2.setParticipants(p1, p2);
      return c2;
    }
    else {
      return c1;
    }
  }

  /**
   * lets the world do its moves for one frame.
   * @return false if no ball is moving, otherwise true
   */
  public static boolean doMove(World world, GameControl gameControl) {
    gameControl.eventFrameStarted();
    boolean free = true;
    CollisionInfo closestCollision = null;
    ArrayList zonesWithCollision = new ArrayList();
    int ballCount;
    //first: test if any ball realy wants to move
    for (Ball ball : world.getBalls()) {
        double speed = ball.getSpeed();
        // Clamps to the maximum speed with the ratio max/speed, e.g. 5/10 = 0.5.
        if (speed > ball.getMaxSpeed()) {
            ball.motionSlowdown(ball.getMaxSpeed() / speed);
        }
      if (ball.getMotion().x == 0 && ball.getMotion().y == 0) {
      }
      else {
        free = false;
      }
    }
    if (free) {
     return false; 
    }
    //check if objects realy interact together
    boolean[][] collidableSettings = world.getObjectCollisionArray();
    boolean collisionProcessed = false;
    double timeAlreadyPassed = 0;
    // Each pass finds the earliest collision in the time left, advances every ball to it and
    // applies it; the loop ends when a pass finds none.
    while (!collisionProcessed) {
      double timeLeft = 1.0f - timeAlreadyPassed;
      collisionProcessed = true;
      //balls with walls
      closestCollision = null;
      for (int k = 0; k < world.getBalls().size(); k++) {
        Ball ball = world.getBalls().get(k);
        for (int i = 0; i < world.getWalls().size(); i++) {

          Wall wall = world.getWalls().get(i);
          if (wall instanceof Line) {
            Line line = (Line) wall;
            if (collidableSettings[k][i] && gameControl.mayCollide(ball, wall)) {
              //ball and line
              CollisionInfo tmpCollision;
              tmpCollision = checkCollision(timeLeft, ball, line);
              closestCollision = getClosesCollision(closestCollision, tmpCollision, ball, wall);
              //also test with start and enpoints of the line
              tmpCollision = checkCollision(timeLeft, ball, line.getStart(), false);
              closestCollision = getClosesCollision(closestCollision, tmpCollision, ball, wall);
              tmpCollision = checkCollision(timeLeft, ball, line.getEnd(), false);
              closestCollision = getClosesCollision(closestCollision, tmpCollision, ball, wall);
            }
          }
          else if (wall instanceof Circle) {
            Circle circle = (Circle) wall;
            if (collidableSettings[k][i] && gameControl.mayCollide(ball, wall)) {
              //inner circle test: should the "ball" have the radius
              //r-ballRadius and the motion of the ball, ant just to test if the center is hitting anything
              double r;
              // The ball becomes a point: the inner radius shrinks and the outer one grows by the
              // ball radius.
              if (circle.isInnerWall()) {
                r = circle.getRadius() - ball.getRadius();
              }
              else {
                r = circle.getRadius() + ball.getRadius();
              }
              Ball tmpBall = new Ball(-1, ball.getPosition(), r, r, 1.0d, null);
              tmpBall.setMotion(ball.getMotion());
              CollisionInfo tmpCollision = checkCollision(timeLeft, tmpBall, circle.getPosition(), circle.isInnerWall());
              closestCollision = getClosesCollision(closestCollision, tmpCollision, ball, circle);
            }
          }
        }
      }
      //balls with balls
      //not many balls= not many performance issues
      ballCount = world.getWalls().size();
      for (int k1 = 0; k1 < world.getBalls().size(); k1++) {
        Ball ball1 = world.getBalls().get(k1);
        if (!ball1.isDead()) {
          for (int k2 = 0; k2 < world.getBalls().size(); k2++) {
            Ball ball2 = world.getBalls().get(k2);
            // Each pair is tested in both orders; with equal times the first one found is kept.
            if (!ball2.isDead() && ball1 != ball2 && collidableSettings[k1][k2+ballCount]) {
              CollisionInfo tmpCollision;
              //calc relative position and motion
              Point2D.Double ballPos1 = ball1.getPosition();
              Point2D.Double ballPos2 = ball2.getPosition();
              Point2D.Double ballMove1 = ball1.getMotion();
              Point2D.Double ballMove2 = ball2.getMotion();
              // Relative frame: ball2 sits at the origin and ball1 moves with the motion
              // difference.
              Point2D.Double relBallPos = new Point2D.Double(ballPos1.x - ballPos2.x, ballPos1.y - ballPos2.y);
              Point2D.Double relBallMove = new Point2D.Double(ballMove1.x - ballMove2.x, ballMove1.y - ballMove2.y);
              //use "ball1 as ball, ball2 at (0,0) and with relpos and relmove
              double r = ball1.getRadius() + ball2.getRadius();
              Ball relBall1 = new Ball(-1, relBallPos, r, r, 1.0d, null);
              relBall1.setMotion(relBallMove);
              //check for collision => cs = (0,0)!
              tmpCollision = checkCollision(timeLeft, relBall1, new Point2D.Double(0.0, 0.0), false);
              closestCollision = getClosesCollision(closestCollision, tmpCollision, ball1, ball2);
            }
          }
        }
      }
      
      //zones with ball
      zonesWithCollision.clear();
      for (Ball ball : world.getBalls()) {
        // Zero radius, so only the center crossing a zone border counts.
        Ball virtualBall = new Ball(0, ball.getPosition(), 0, 0, 1.0, null);
        for (Zone zone : world.getZones()) {
          //geometry type 0: polygon zone
          if (zone.getGeometryType() == 0) {
            Polygon pol = zone.getPolygon();
            Line[] borderL = pol.getBorderLines();
            for (Line line : borderL) {
              CollisionInfo c = checkCollision(timeLeft, virtualBall, line);
              if (c!=null) { 
                // Only crossings no later than the earliest collision happen before the balls are
                // moved.
                if (closestCollision==null ||(c.getTime() <= closestCollision.getTime())) {
                  //collision this zone...
                  c.setParticipants(ball, zone);
                  zonesWithCollision.add(c);
                }
              }
            }
          }
        } 
      }   
      if (zonesWithCollision.size()!=0) {
        Collections.sort(zonesWithCollision);
        for (Object o : zonesWithCollision) {
          CollisionInfo collInfo = (CollisionInfo) o;
          Ball ball = (Ball) collInfo.getFirstParticipant();
          Zone zone = (Zone) collInfo.getSecondParticipant();
          // Each border crossing toggles the ball's membership.
          if (zone.isBallInside(ball)) {
            //ball leaves zone
            zone.removeBallInside(ball);
            gameControl.eventZoneLeft(ball, zone);  
          }
          else {
            //ball enters zone
            zone.addBallInside(ball);
            gameControl.eventZoneEntered(ball, zone);
          }
        }
      }
      //and cycle speed zone
      for (Zone zone : world.getZones()) {
        //geometry type 1: circle zone
        if (zone.getGeometryType() == 1) {
          Circle circleZone = zone.getCircle();
          for (Ball ball : world.getBalls()) {
            // Circle zones are judged by the current position instead of by crossing times.
            boolean isBallInsideNew = zone.contains(ball.getPosition());
            if (zone.isBallInside(ball) && !isBallInsideNew) {
              zone.removeBallInside(ball);
              gameControl.eventZoneLeft(ball, zone);
            }
            else if (!zone.isBallInside(ball) && isBallInsideNew) {
              zone.addBallInside(ball);
              gameControl.eventZoneEntered(ball, zone);
            }
          }      
        }
      }
      

      //now, move objects and apply all effects
      if (closestCollision != null) {
        // Forces another pass for the remaining time after this collision.
        collisionProcessed = false;
        //move all
        for (Ball ball : world.getBalls()) {
          ball.move(closestCollision.getTime());
        }
         timeAlreadyPassed += closestCollision.getTime();
        //apply real motion update:
        if ((closestCollision.getFirstParticipant() instanceof Ball) && (closestCollision.getSecondParticipant() instanceof Line)) {
          Ball ball = (Ball) closestCollision.getFirstParticipant();
          Line wall = (Line) closestCollision.getSecondParticipant();
          //reflect directionvector
          Point2D.Double ballMotion = ball.getMotion();
          // Reflection: motion − 2·strength·direction reverses the component into the wall and
          // keeps the tangential part.
          ballMotion.x -= 2 * closestCollision.getHitStrength() *closestCollision.getHitDirection().x;
          ballMotion.y -= 2 * closestCollision.getHitStrength() *closestCollision.getHitDirection().y;
          //fire event
          gameControl.eventCollision(ball, wall, closestCollision);
        }
        else if ((closestCollision.getFirstParticipant() instanceof Ball) && (closestCollision.getSecondParticipant() instanceof Circle)) {
          Ball ball = (Ball) closestCollision.getFirstParticipant();
          Circle wall = (Circle) closestCollision.getSecondParticipant();
          //reflect directionvector
          Point2D.Double ballMotion = ball.getMotion();
          ballMotion.x -= 2 * closestCollision.getHitStrength() *closestCollision.getHitDirection().x;
          ballMotion.y -= 2 * closestCollision.getHitStrength() *closestCollision.getHitDirection().y;
          //fire event
          gameControl.eventCollision(ball, wall, closestCollision);
        }
        else if ((closestCollision.getFirstParticipant() instanceof Ball) && (closestCollision.getSecondParticipant() instanceof Ball)) {
          Ball ball1 = (Ball) closestCollision.getFirstParticipant();
          Ball ball2 = (Ball) closestCollision.getSecondParticipant();
          //get objects mass
          double m1 = ball1.getWeight();
          double m2 = ball2.getWeight();
          //get hoz strength
          double s1 = getScalarProduct(ball1.getMotion(), closestCollision.getHitDirection());
          double s2 = getScalarProduct(ball2.getMotion(), closestCollision.getHitDirection());
          //calculate new strengths
          double newbs1 = ((m1-m2) * s1 + 2 * m2 * s2) / (m1+m2);
          double newbs2 = ((m2-m1) * s2 + 2 * m1 * s1) / (m1+m2);
          //set new strengths
          Point2D.Double ballMotion = ball1.getMotion();
          // Only the component along the hit direction changes; the tangential part stays.
          ballMotion.x += (newbs1 - s1) * closestCollision.getHitDirection().x;
          ballMotion.y += (newbs1 - s1) * closestCollision.getHitDirection().y;
          ballMotion = ball2.getMotion();
          ballMotion.x += (newbs2 - s2) * closestCollision.getHitDirection().x;
          ballMotion.y += (newbs2 - s2) * closestCollision.getHitDirection().y;
          //fire event
          gameControl.eventCollision(ball1, ball2, closestCollision);
        }
        
      }
    }
    //move all remaining time
    for (Ball ball : world.getBalls()) {
      // Completes the frame's single time unit after the last collision.
      ball.move(1.0d-timeAlreadyPassed);
      // Slowdown is applied once per frame, after all movement.
      ball.motionSlowdown();
    }
    //re-check zones=>secury and if some hitting without angle...
        for (Ball ball : world.getBalls()) {
          // Final sweep catches zone changes that the crossing tests missed.
          for (Zone zone : world.getZones()) {
            boolean isBallInsideNew = zone.contains(ball.getPosition());
            if (isBallInsideNew != zone.isBallInside(ball)) {
              if (isBallInsideNew) {
                //ball enters zone
                zone.addBallInside(ball);
                gameControl.eventZoneEntered(ball, zone);
              }
              else {
                //ball leaves zone
                zone.removeBallInside(ball);
                gameControl.eventZoneLeft(ball, zone);
              }
            }
          }
        }
    gameControl.eventFrameEnded();
    return true;
  }
}
