/*
 * Models a movable circular game piece: its position, motion vector, weight, friction and speed
 * limits, plus a display image. The physics side calls move() with an elapsed time to advance the
 * position by the motion, then motionSlowdown() to apply friction, using the stronger dead factor
 * once the ball is marked dead. The display image is loaded through useTheme() from the file name
 * given at construction, and setImage() immediately rebuilds a square prescaled copy sized from
 * the image radius. toXML() and fromXML() round-trip the ball, writing tuning values only when
 * they differ from the defaults, and merging in the generic GameObject attributes.
 */
package com.gallavan.foot.physics;

import com.gallavan.foot.FootConfig;
import com.gallavan.foot.gui.Util;
import com.gallavan.foot.messages.Debug;
import com.gallavan.xml.XMLElement;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

public class Ball extends GameObject {

    // Movement slows down over time due to friction.
    public static final double DEFAULT_SLOWDOWN_ALIVE = 0.987;
    // Dead balls stop faster.
    public static final double DEFAULT_SLOWDOWN_DEAD = 0.9;
    // Minimum speed: when below this, we consider a ball to stop completely.
    public static final double DEFAULT_MIN_SPEED = 0.1;
    // Maximum speed for the physics engine, also for Balls not controlled
    // directly by a user.
    public static final double DEFAULT_MAX_SPEED = 16.0;
    // This one is for user controlled balls.
    public static final double DEFAULT_MAX_USER_SPEED = 10.0;

    /**
     * Held by reference: the constructor stores the given point, getPosition() hands out this same
     * object, and move() changes it in place, so any holder of the point sees each step.
     */
    private Point2D.Double position;
    /**
     * The physics radius; it also sizes the repaint rectangle from createInvalidateRect().
     */
    private double radius;
    /**
     * Sizes only the prescaled image; fromXML falls back to the physics radius when no imageRadius
     * attribute is present.
     */
    private double imageRadius;
    // speed/motion of the ball, used in the physics engine
    private Point2D.Double motion = new Point2D.Double(0, 0);
    // ball weight
    private double weight;

    /**
     * Per-ball copies of the defaults; toXML writes any of the first four only when it differs
     * from its default, and fromXML keeps the default when the attribute is absent.
     */
    private double slowdownAlive = DEFAULT_SLOWDOWN_ALIVE;
    private double slowdownDead = DEFAULT_SLOWDOWN_DEAD;
    private double minSpeed =  DEFAULT_MIN_SPEED;
    private double maxSpeed = DEFAULT_MAX_SPEED;
    private double maxUserSpeed = DEFAULT_MAX_USER_SPEED;

    private int player;
    /**
     * Switches motionSlowdown() between the alive and dead friction factors.
     */
    private boolean dead = false;

    private String imageFileName;
    private BufferedImage image;
    /**
     * Derived from image by prescaleImage(); it is rebuilt only when that method runs, so changing
     * imageRadius after setImage() needs another prescaleImage() call.
     */
    private BufferedImage prescaledImage;

    private Rectangle invalidateRect = null;

    /**
     * Only records the image file name; nothing is loaded until useTheme() is called.
     */
    public Ball(int player, Point2D.Double position, double radius,
                    double imageRadius, double weight, String imageFileName) {
        this(player, position, radius, imageRadius, weight);
        this.imageFileName = imageFileName;
    }


    /**
     * Leaves imageFileName and images null; copy() uses it and then fills in every other field
     * itself.
     */
    private Ball(int player, Point2D.Double position, double radius,
                    double imageRadius, double weight) {
        this.player = player;
        this.position = position;
        this.radius = radius;
        this.imageRadius = imageRadius;
        this.weight = weight;
    }


    /**
     * Position and motion get fresh points, so moving the copy does not move this ball; the images
     * are the same objects, and copyTo() carries over type and stored attributes.
     */
    public Ball copy() {
        // NOTE: images are shared between copies.
        Ball copy = new Ball(player,
                             new Point2D.Double(position.x, position.y),
                             radius,
                             imageRadius,
                             weight);
        copy.imageFileName = this.imageFileName;
        copy.image = this.image;
        copy.prescaledImage = this.prescaledImage;
        copy.motion = new Point2D.Double(motion.x, motion.y);
        copy.dead = this.dead;
        copy.slowdownAlive = this.slowdownAlive;
        copy.slowdownDead = this.slowdownDead;
        copy.minSpeed = this.minSpeed;
        copy.maxSpeed = this.maxSpeed;
        copy.maxUserSpeed = this.maxUserSpeed;
        super.copyTo(copy);
        return copy;
    }


    public Point2D.Double getPosition() {
        return position;
    }


    public void setPosition(Point2D.Double newPos) {
        position = newPos;
    }


    public Point2D.Double getMotion() {
        return motion;
    }


    /**
     * Replaces the motion object with the argument itself, while the other two overloads write
     * into the existing one; after this call, changes to the caller's point change this ball's
     * motion.
     */
    public void setMotion(Point2D.Double newMotion) {
        motion = newMotion;
    }

    public void setMotion(Point2D.Float newMotion) {
        motion.x = newMotion.x;
        motion.y = newMotion.y;
    }

    public void setMotion(double mx, double my) {
        motion.x = mx;
        motion.y = my;
    }



    /**
     * Returns the physics radius.
     * @return the physics radius.
     */
    public double getRadius() {
        return radius;
    }


    public void setRadius(double newRadius) {
        radius = newRadius;
    }


    /**
     * Returns the image radius.
     * @return the image radius.
     */
    public double getImageRadius() {
        return imageRadius;
    }


    public void setImageRadius(double newRadius) {
        imageRadius = newRadius;
    }

    public double getWeight() {
        return weight;
    }


    public void setWeight(double w) {
        weight = w;
    }


    public int getPlayer() {
        return player;
    }


    public void setPlayer(int p) {
        player = p;
    }


    /**
     * Returns whether this ball is dead.
     * 
     * @return true if this ball is dead.
     */
    public boolean isDead() {
        return dead;
    }


    /**
     * Set whether this ball is dead.
     * 
     * @param dead  true if this ball is dead.
     */
    public void setDead(boolean dead) {
        this.dead = dead;
    }


    /**
     * Returns the current speed of the ball.
     * @return  the current speed of this ball.
     */
    public double getSpeed() {
        // Euclidean length of the motion vector, e.g. motion (3, 4) gives speed 5.
        double dx = motion.x;
        double dy = motion.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public BufferedImage getImage() {
        return image;
    }


    public void setImage(BufferedImage image) {
        // Prescaling right here keeps getPrescaleImage() in step with the image that was just set.
        this.image = image;
        prescaleImage();
    }


    public double getSlowdownAlive() {
        return slowdownAlive;
    }


    public void setSlowdownAlive(double s) {
        slowdownAlive = s;
    }


    public double getSlowdownDead() {
        return slowdownDead;
    }


    public void setSlowdownDead(double s) {
        slowdownDead = s;
    }


    public double getMinSpeed() {
        return minSpeed;
    }

    public void setMinSpeed(double s) {
        minSpeed = s;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public double getMaxUserSpeed() {
        return maxUserSpeed;
    }

    public void setMaxUserSpeed(double maxUserSpeed) {
        this.maxUserSpeed = maxUserSpeed;
    }

    public void prescaleImage() {
        if (image == null)
            return;
        // One pixel beyond the truncated radius, so the square never cuts off the image; e.g.
        // imageRadius 12.7 gives size 13 and a 26x26 image.
        int size = (int)(getImageRadius()) + 1;
        prescaledImage = new BufferedImage(2*size, 2*size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = prescaledImage.createGraphics();
        Util.renderingHintsNice(g2d);

        // scale the image to fit the square and center it
        float scale = (float)(2*size) / (float)(image.getWidth());
        // Transforms apply to the image in reverse order: first its centre moves to the origin,
        // then it is scaled, then it is moved to (size, size). E.g. a 64-pixel image with size 13
        // scales by 26/64 and its centre (32, 32) lands at (13, 13).
        AffineTransform at = AffineTransform.getTranslateInstance(size, size);
        at.scale(scale, scale);
        at.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
        // Bicubic interpolation gives smooth edges when shrinking the image.
        AffineTransformOp op = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
        g2d.drawImage(image, op, 0, 0);

        // Releases the graphics context created for drawing into the prescaled image.
        g2d.dispose();
    }


    public BufferedImage getPrescaleImage() {
        return prescaledImage;
    }


    /**
     * One explicit step, position += elapsedTime * motion; e.g. elapsedTime 0.5 and motion (4, -2)
     * move the ball by (2, -1).
     */
    public void move(double elapsedTime) {
        position.x += elapsedTime * motion.x;
        position.y += elapsedTime * motion.y;
    }

    public void motionSlowdown() {
        // With the default alive factor, a speed of 10 becomes 9.87 after one call.
        motionSlowdown(dead ? slowdownDead : slowdownAlive);
        // Snaps small residual motion to zero, so a ball comes to rest instead of shrinking its
        // speed forever; e.g. speed 0.095 is below 0.1 and becomes 0.
        if (getSpeed() < minSpeed) {
            motion.x = 0;
            motion.y = 0;
        }
    }


    /**
     * Scales both components by the same factor, so the direction is kept; unlike the no-argument
     * form it never snaps motion to zero.
     */
    public void motionSlowdown(double slowdownFactor) {
        motion.x *= slowdownFactor;
        motion.y *= slowdownFactor;
    }

    public Rectangle getInvalidateRect() {
        return invalidateRect;
    }

    public void setInvalidateRect(Rectangle invalidateRect) {
        this.invalidateRect = invalidateRect;
    }

    /**
     * The int casts truncate; e.g. position (10.7, 5.2) with radius 6.5 gives x 10, y 5, r 8 and
     * the rectangle (2, -3, 16, 16).
     */
    public Rectangle createInvalidateRect() {
        // square around the physics radius with a small margin
        int x = (int)(position.x);
        int y = (int)(position.y);
        int r = (int)(radius) + 2;
        return new Rectangle(x - r, y - r, 2 * r, 2 * r);
    }

    /**
     * Uses the theme to load an image. The following attributes should
     * be set before using this: imageFileName.
     *
     * Default implementation: theme.map() and FootConfig.getBufferedImage().
     *
     */
    public void useTheme(Theme theme) {
        // A null file name, as fromXML produces with loadImage false, skips loading and leaves the
        // image as it is.
        if (imageFileName != null) {
            try {
                setImage(FootConfig.getBufferedImage(theme.map(imageFileName)));
            }
            catch (Exception ex) {
                Debug.debug("IOException (unable to read ball image): "
                            + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }


    public String toString() {
        return "Ball at (" + position.x + "," + position.y + ")";
    }


    //--------------------------------------------------------------------------
    // XML Serialization
    //--------------------------------------------------------------------------


    /**
     * Encodes this ball as an XMLElement
     */
    public XMLElement toXML() {
        XMLElement ball = new XMLElement("ball");

        // Numbers are written with string concatenation and read back with the parse methods in
        // fromXML.
        ball.setAttribute("player", player + "");
        ball.setAttribute("x", position.x + "");
        ball.setAttribute("y", position.y + "");
        ball.setAttribute("radius", radius + "");
        ball.setAttribute("weight", weight + "");
        ball.setAttribute("image", imageFileName);

        if (slowdownAlive != DEFAULT_SLOWDOWN_ALIVE)
            ball.setAttribute("slowdownAlive", slowdownAlive+"");
        if (slowdownDead != DEFAULT_SLOWDOWN_DEAD)
            ball.setAttribute("slowdownDead", slowdownDead+"");
        if (minSpeed != DEFAULT_MIN_SPEED)
            ball.setAttribute("minSpeed", minSpeed+"");
        if (maxSpeed != DEFAULT_MAX_SPEED)
            ball.setAttribute("maxSpeed", maxSpeed+"");
        // fromXML takes the physics radius when imageRadius is absent.
        if (imageRadius != radius)
            ball.setAttribute("imageRadius", imageRadius+"");

        // writeAttributes() skips keys that are already set, so the values written above take
        // precedence over stored attributes with the same names.
        writeAttributes(ball);

        // Motion goes after writeAttributes() because attributes stored by an earlier
        // readAttributes() can include motionX/motionY; zero motion removes any such stale value,
        // and nonzero motion overwrites it.
        if (motion.x == 0)
            ball.removeAttribute("motionX");
        else
            ball.setAttribute("motionX", motion.x + "");
        if (motion.y == 0)
            ball.removeAttribute("motionY");
        else
            ball.setAttribute("motionY", motion.y + "");

        return ball;
    }


    public static Ball fromXML(XMLElement xml, boolean loadImage) {
        // A wrong tag returns null rather than throwing, so callers must check the result.
        if (!xml.getName().equals("ball")) {
            Debug.debug("XMLException: expected <ball>.");
            return null;
        }

        // These attributes are required: parseInt and parseDouble throw when one is missing or
        // malformed.
        int player = Integer.parseInt(xml.getAttribute("player"));
        double x = Double.parseDouble(xml.getAttribute("x"));
        double y = Double.parseDouble(xml.getAttribute("y"));
        double r = Double.parseDouble(xml.getAttribute("radius"));
        double ir;
        if (xml.getAttribute("imageRadius") == null)
            ir = r;
        else
            ir = Double.parseDouble(xml.getAttribute("imageRadius"));
        double w = Double.parseDouble(xml.getAttribute("weight"));

        // Do not attempt to load images if this was requested with loadImage=false
        String imageFileName = null;
        // With loadImage false the file name stays null, so a later useTheme() loads nothing.
        if (loadImage) {
            imageFileName = xml.getAttribute("image");
        }
        Ball ball = new Ball(player, new Point2D.Double(x, y), r, ir, w, imageFileName);

        if (xml.getAttribute("slowdownAlive") != null)
            ball.setSlowdownAlive(Double.parseDouble(xml.getAttribute("slowdownAlive")));
        if (xml.getAttribute("slowdownDead") != null)
            ball.setSlowdownDead(Double.parseDouble(xml.getAttribute("slowdownDead")));
        if (xml.getAttribute("minSpeed") != null)
            ball.setMinSpeed(Double.parseDouble(xml.getAttribute("minSpeed")));
        if (xml.getAttribute("maxSpeed") != null)
            ball.setMaxSpeed(Double.parseDouble(xml.getAttribute("maxSpeed")));

        // Absent motion attributes mean zero, matching toXML, which drops them for zero motion.
        double mx = 0;
        double my = 0;
        if (xml.getAttribute("motionX") != null)
            mx = Double.parseDouble(xml.getAttribute("motionX"));
        if (xml.getAttribute("motionY") != null)
            my = Double.parseDouble(xml.getAttribute("motionY"));
        ball.setMotion(mx, my);

        // Runs last; besides reading the type, it keeps every attribute, including the geometry
        // ones already parsed, in the generic maps that toXML writes back.
        ball.readAttributes(xml);

        return ball;
    }
}
