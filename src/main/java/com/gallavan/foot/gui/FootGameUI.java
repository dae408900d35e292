package com.gallavan.foot.gui;

import com.gallavan.foot.FootPreferences;
import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.World;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.prefs.Preferences;

/**
 * Implementation of the UI for game mode.
 *
 */
public class FootGameUI implements FootUI, MouseMotionListener, MouseListener, KeyListener {

	/**
	 * The arrow is drawn twice, first with this wide black stroke and then with the narrower white
	 * stroke on top, which gives a white arrow with a black outline.
	 */
	private static final Stroke STROKE_FAT = new BasicStroke(2);
	private static final Stroke STROKE_VERY_FAT = new BasicStroke(4);

	// Arrow
	private static final int ARROW_MINIMUM_LENGTH = 10;
	/**
	 * Arrow pixels per unit of speed: speed s gives an arrow 10 + 10*s pixels long, so speed 3
	 * gives 40. mouseDragged applies the inverse of this mapping.
	 */
	private static final double ARROW_MOTION_FACTOR = 10;

	private GamePanel component = null;

	private boolean enabled = false;

    /**
     * Contains some related objects like the world.
     */
    private GuiCoordinator guiCoordinator;

    private Point mousePosition = null;
	private Ball selectedBall = null;
	private Ball lastSelectedBall = null;
	/** If this is true, the arrow is controlled with the mouse and not with the keyboard */
	private boolean bMouseControl = true;

    // Keyboard control
    private static double fChangeSpeed = 1;
    /**
     * Keyboard step sizes: Up/Down change the speed and Left/Right change the angle in radians.
     * The fine values apply while Shift is held.
     */
    private static double fChangeSpeedFine = .2;
	private static double fChangeAngle = .1;
	private static double fChangeAngleFine = .02;

	/**
	 * Constructor
	 */
	public FootGameUI(GuiCoordinator guiCoordinator) {
        this.guiCoordinator = guiCoordinator;

        // Read settings
        com.gallavan.foot.FootConfig.setRenderingQuality(com.gallavan.foot.FootPreferences.getPrefs().getInt("renderingQuality", com.gallavan.foot.FootConfig.renderingQuality));
	}

	/**
	 * This method will be called when the panel is good to go. The UI shall place
	 * listeners and stuff and to it's work.
	 */
	public void installUI(GamePanel component) {
		component.addMouseMotionListener(this);
		component.addMouseListener(this);
		component.addKeyListener(this);

		this.component = component;
		// Disabling focus traversal keys lets TAB reach keyPressed, where it selects the next ball
		// instead of moving the focus.
		this.component.setFocusTraversalKeysEnabled(false);
	}

	/**
	 * This method will be called when the UI is disabled. Remove listeners and
	 * remove all you've added in the installUI.
	 */
	public void uninstallUI(GamePanel component) {
		component.removeMouseMotionListener(this);
		component.removeMouseListener(this);
		component.removeKeyListener(this);
	}

	/**
	 * Returns true, if the UI is installed.
	 *
	 * @return true, if the UI is installed.
	 */
	public boolean isUIInstalled(GamePanel component) {

		// Installation is detected only through the mouse motion listener, so installUI and
		// uninstallUI must keep all three registrations together.
		MouseMotionListener[] motionListeners = component.getMouseMotionListeners();

		for (int i = 0; i < motionListeners.length; i++)
			if (motionListeners[i] == this)
				return true;

		return false;
	}


	/**
	 * Enables/disables this UI.
	 *
	 * @param bEnabled If true, the UI will be enabled, otherwise disabled.
	 */
	public void setEnabled(boolean bEnabled) {
		this.enabled = bEnabled;
	}

	/**
	 * Returns true, if UI is enabled by user. If installed but not enabled, user
	 * may not change game settings with UI (Example: Users shall not change
	 * balls while waiting at the server).
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void paint(Graphics2D g2) {
		paint(g2, null);
	}

	public void paint(Graphics2D g2, Rectangle clip) {
		World world = guiCoordinator.getWorld();
		int playerNr = guiCoordinator.getPlayerNr();

		// Erase old graphix
		if (clip == null)
			g2.setClip(new Rectangle(0, 0, world.getWidth(), world.getHeight()));

		Shape oldClip = g2.getClip();
		if (clip != null)
			g2.setClip(clip);

		// It's ok, to render quickly here	
		Util.renderingHintsFast(g2);
		if (clip == null) {
			g2.drawImage(world.getBackground(), 0, 0, null);
		} else {
			// Source and destination rectangles are the same, so only the clipped part of the
			// background is copied, pixel for pixel.
			int sx1 = clip.x, sy1 = clip.y, sx2 = clip.x + clip.width, sy2 = clip.y + clip.height;
			g2.drawImage(world.getBackground(), sx1, sy1, sx2, sy2, sx1, sy1, sx2, sy2, null);
		}
		// But rendering of balls shall be fine
		Util.renderingHintsNice(g2);

		// Paint balls
		Iterator en = world.getBalls().iterator();
		Ball ball;
		BufferedImage ballImage;
		while (en.hasNext()) {
			ball = (Ball) en.next();
			// a ball skipped below for want of an image leaves its transparency behind
			g2.setComposite(AlphaComposite.SrcAtop);

			// Draw ball arrows
            int arrowLength = 0;
			// Arrows are shown only between simulations and only for balls the game control lets
			// this player move. The arrow length also sets the ball's opacity: (length - 7 -
			// radius) * 2 / radius, clamped to 0.5..1. With radius 10, length 20 gives 0.6 and
			// length 40 gives 1. A dead ball then overrides this with 0.2.
			if (component.isFinishedSimulation() && guiCoordinator.getGameControl().mayMove(ball))
				arrowLength = drawArrow(g2, ball);

			// Ball should not draw on arrow at high speed
            if (arrowLength != 0)
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, (float)Math.min(Math.max(0.5, (arrowLength - 7 - ball.getRadius()) * 2 / ball.getRadius()), 1)));

			// Show ball ghosts
			if (ball.isDead())
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, (float) 0.2));

            // Ball (high and middle quality)
            if (com.gallavan.foot.FootConfig.getRenderingQuality() == 2 || com.gallavan.foot.FootConfig.getRenderingQuality() == 1) {
                // Rendering quality 2 and 1 scale the full image on every paint, and any other
                // value draws the prescaled image unscaled. A null image skips the rest of this
                // ball, including its selection circle.
                ballImage = ball.getImage();
                if (ballImage == null)
                    continue;

                // Scale to correct size
                float scale = (float)(ball.getImageRadius() + 1) * 2 / ballImage.getWidth();

                // Translate, then scale, then shift back by half the image, so that the image
                // centre lands on the ball position.
                AffineTransform transform = AffineTransform.getTranslateInstance(
                    ball.getPosition().x, ball.getPosition().y);
                transform.scale(scale, scale);
                transform.translate(-ballImage.getWidth() / 2.0, -ballImage.getHeight() / 2.0);

                AffineTransformOp affineTransformOp;
                if (com.gallavan.foot.FootConfig.getRenderingQuality() == 2)
                    affineTransformOp = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
                else
                    affineTransformOp = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);

                g2.drawImage(ballImage, affineTransformOp, 0, 0);
            // Ball (low quality)
            } else {
                ballImage = ball.getPrescaleImage();
                if (ballImage == null)
                    continue;
				// Adding 0.5 before the int cast rounds non-negative coordinates to the nearest
				// pixel.
				g2.drawImage(ballImage, (int)(ball.getPosition().x - ballImage.getWidth() / 2d + 0.5), (int)(ball.getPosition().y - ballImage.getHeight() / 2d + 0.5), null);
			}

             // Draw red marking circle around selection
            g2.setComposite(AlphaComposite.SrcAtop);
            // The red circle marks keyboard selection only, drawn 5 pixels outside the ball
            // radius.
            if (!bMouseControl && ball == selectedBall) {
            	int ir = (int)ball.getRadius() + 5;
            	g2.setColor(Color.red);
            	g2.drawOval((int)ball.getPosition().x - ir, (int)ball.getPosition().y - ir, ir*2, ir*2);
            }
		}  // while

		// Restore clip
		g2.setClip(oldClip);
	}

	/**
	 * Draws an arrow.
	 *
	 * Note, that color and stroke of the graphics will be changed!
	 *
	 * @param g2
	 * @param ball Ball, the arrow will be drawed from.
	 * @return Length of drawed arrow.
	 */
	private int drawArrow(Graphics2D g2, Ball ball) {
		double speed = ball.getSpeed();
		if (speed == 0) return 0;
		double angle = Math.atan2(ball.getMotion().y, ball.getMotion().x);
        int arrowLength = (int)(ARROW_MINIMUM_LENGTH + speed * ARROW_MOTION_FACTOR);
		// Arrow outline in local coordinates pointing along +x. The shaft runs from 0 to length -
		// 10 with half-width 3, and the head widens to 8 over the last 10 pixels to the tip at
		// (length, 0).
		int[] xPoints = {0, arrowLength - ARROW_MINIMUM_LENGTH, arrowLength - ARROW_MINIMUM_LENGTH, arrowLength - ARROW_MINIMUM_LENGTH + 2, arrowLength - ARROW_MINIMUM_LENGTH + 4, arrowLength, arrowLength - ARROW_MINIMUM_LENGTH + 4, arrowLength - ARROW_MINIMUM_LENGTH + 2, arrowLength - ARROW_MINIMUM_LENGTH, arrowLength - ARROW_MINIMUM_LENGTH, 0};
		int[] yPoints = {3, 3, 6, 8, 7, 0, -7, -8, -6, -3, -3};

		// Use relative transformation matrix for arrow
		AffineTransform relativeMatrix = AffineTransform.getTranslateInstance(ball.getPosition().x, ball.getPosition().y);
		relativeMatrix.rotate(angle);

		// Draw arrow
		AffineTransform oldTransform = g2.getTransform();
		// setTransform replaces the whole transform instead of adding to it, so the arrow is
		// placed in device space. The previous transform is restored below.
		g2.setTransform(relativeMatrix);

		g2.setColor(Color.BLACK);
		g2.setStroke(STROKE_VERY_FAT);
		g2.drawPolyline(xPoints, yPoints, xPoints.length);
		g2.setColor(Color.WHITE);
		g2.setStroke(STROKE_FAT);
		g2.drawPolyline(xPoints, yPoints, xPoints.length);

		g2.setTransform(oldTransform);

        return arrowLength;
	}

	public void mouseDragged(MouseEvent e) {
		if (!enabled) return;

		World world = guiCoordinator.getWorld();
		// Motions can be edited by dragging only while no simulation is running.
		if (!component.isFinishedSimulation()) return;

		mousePosition = e.getPoint();
		if (selectedBall != null) {
			double r;
			double y;
			Point2D.Double position = selectedBall.getPosition();
			// rp is the longest possible arrow plus 2 pixels for the stroke, so the square around
			// the ball covers both the old and the new arrow. For example, max user speed 5 gives
			// rp = 62. The square is clipped to the world.
			int rp = (int)(ARROW_MINIMUM_LENGTH + ARROW_MOTION_FACTOR * selectedBall.getMaxUserSpeed()) + 2;
			Rectangle rect  = new Rectangle(0, 0, world.getWidth(), world.getHeight());
			Rectangle clip  = new Rectangle((int)(position.x - rp), (int)(position.y - rp), rp*2, rp*2).intersection(rect);

			r = mousePosition.distance(position);
			y = Math.atan2(mousePosition.y - position.y, mousePosition.x - position.x);
			// Inverse of the arrow length. The first 10 pixels of distance give speed 0, then each
			// 10 pixels add 1, capped at the max user speed. A mouse 45 pixels away gives 3.5.
			r = Math.min(Math.max(0, r - ARROW_MINIMUM_LENGTH) / ARROW_MOTION_FACTOR, selectedBall.getMaxUserSpeed());
			selectedBall.setMotion(Math.cos(y) * r, Math.sin(y) * r);

            // Paint move arrow
			component.paintBuffer(clip);
			// paintBuffer draws only off-screen, and updateWindow copies it to the screen.
			component.updateWindow();
		}
	}

	public void mouseMoved(MouseEvent e) {
		if (!enabled) return;
		mousePosition = e.getPoint();
	}

	public void mouseClicked(MouseEvent e) {
		if (!enabled) return;
	}

	public void mousePressed(MouseEvent e) {
		// Focus is requested before the enabled check, so the panel's Ctrl shortcuts still work
		// while this UI is disabled.
		component.requestFocus();

		if (!enabled) return;

		World world = guiCoordinator.getWorld();
		if (!component.isFinishedSimulation()) return;

		if (e.getButton() == MouseEvent.BUTTON1) {
			// Every left press clears the selection. If balls overlap, the last matching ball in
			// world order wins.
			selectedBall = null;
			Iterator en = world.getBalls().iterator();
			Ball ball;

			// Check all balls, if one is near enough to touch
			while (en.hasNext()) {
				ball = (Ball) en.next();
				if (guiCoordinator.getGameControl().mayMove(ball) && ball.getPosition().distance(e.getPoint()) < ball.getRadius()) {
					selectedBall = ball;
					bMouseControl = true;
				}
			}
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (!enabled) return;

		mousePosition = e.getPoint();
		if (selectedBall != null) {
			// Remembered so that arrow keys can keep editing this ball after the mouse is
			// released.
			lastSelectedBall = selectedBall;
			selectedBall = null;
			bMouseControl = true;
		}
		component.repaint();
	}

	public void mouseEntered(MouseEvent e) {
		if (!enabled) return;
	}

	public void mouseExited(MouseEvent e) {
		if (!enabled) return;
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		int keyCode = e.getKeyCode();

		if (enabled) {
			// Digits 0 to 9 address ten shortcut slots. Ctrl saves the motions and a plain digit
			// loads them.
			if (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9) {
				if (e.isControlDown()) {
					savePositionToShortcut(keyCode - KeyEvent.VK_0);
				} else {
					loadPositionFromShortcut(keyCode - KeyEvent.VK_0);
				}

			// TAB: Select next ball
			} else if (keyCode == KeyEvent.VK_TAB) {
				// TAB switches to keyboard control so the red circle appears. Shift+TAB walks
				// backwards.
				bMouseControl = false;
				if (e.isShiftDown()) {
					selectedBall = getPreviousBall(selectedBall);
				} else {
					selectedBall = getNextBall(selectedBall);
				}
			// Arrow keys: Change move arrows
			} else if (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT) {
				// With nothing selected, arrow keys fall back to the ball last dragged. If there
				// is none, nothing changes.
				if (selectedBall == null) {
					bMouseControl = false;
					selectedBall = lastSelectedBall;
				}
				if (selectedBall != null) {
					setMoveArrow(selectedBall, keyCode, e.isShiftDown());
				}
			}
        }

		component.repaint();
	}

	/**
	 * Changes the move arrow of the given ball, if arrow key is pressed.
	 *
	 * @param ball
	 * @param keyCode Code of pressed key.
	 * @param fine If true, the move may be more fine than normal.
	 */
	private void setMoveArrow(Ball ball, int keyCode, boolean fine) {
		// Change speed/angle
		double dr = 0, da = 0;
		if (keyCode == KeyEvent.VK_UP) dr = (fine?fChangeSpeedFine:fChangeSpeed);
		if (keyCode == KeyEvent.VK_DOWN) dr = -(fine?fChangeSpeedFine:fChangeSpeed);
		if (keyCode == KeyEvent.VK_RIGHT) da = (fine?fChangeAngleFine:fChangeAngle);
		if (keyCode == KeyEvent.VK_LEFT) da = -(fine?fChangeAngleFine:fChangeAngle);

		// New move arrow
		double r = Math.min(ball.getSpeed() + dr, ball.getMaxUserSpeed());
		double a = Math.atan2(ball.getMotion().y, ball.getMotion().x) + da;
		if (r <= 0) r = 0;
		selectedBall.setMotion(Math.cos(a) * r, Math.sin(a) * r);
	}

	/**
	 * Saves the current position to a shortcut.
	 * List of values are saved using preferences.
	 *
	 * @see java.util.prefs.Preferences
	 *
	 * @param shortcut Shortcut (0-9).
	 */
	private void savePositionToShortcut(int shortcut) {
		if (!enabled) return;

        World world = guiCoordinator.getWorld();
        int playerNr = guiCoordinator.getPlayerNr();

		Iterator en = world.getBalls().iterator();
		Ball ball;
		int i = 0;

		Preferences pref = FootPreferences.getPrefs();

		while (en.hasNext()) {
			ball = (Ball) en.next();
			if (guiCoordinator.getGameControl().mayMove(ball)) {

				// Save not mirrored positions
				int d = playerNr == 0 ? 1 : -1;

				// Key layout is shortcut.<description>.<slot>.<index>.x/y. The index counts only
				// movable balls in world order, so loading must enumerate them the same way. x is
				// negated for players other than 0 so that stored motions share one orientation. y
				// is never mirrored.
				pref.putDouble("shortcut." + guiCoordinator.getDescription() + "." + shortcut + "." + i + ".x", ball.getMotion().getX() * d);
				pref.putDouble("shortcut." + guiCoordinator.getDescription() + "." + shortcut + "." + i + ".y", ball.getMotion().getY());
				i++;
			}
		}
	}

	/**
	 * Loads the current position to a shortcut.
	 * List of values are load using preferences.
	 *
	 * @see java.util.prefs.Preferences
	 *
	 * @param shortcut Shortcut (0-9).
	 */
	private void loadPositionFromShortcut(int shortcut) {
		if (!enabled) return;

        World world = guiCoordinator.getWorld();
        int playerNr = guiCoordinator.getPlayerNr();

		Iterator en = world.getBalls().iterator();
		Ball ball;
		int i = 0;

		Preferences pref = FootPreferences.getPrefs();

		while (en.hasNext()) {
			ball = (Ball) en.next();
			if (guiCoordinator.getGameControl().mayMove(ball)) {

				// Loaded un-mirrored positions
				int d = playerNr == 0 ? 1 : -1;
				// Missing keys load as 0, which leaves the ball without motion.
				ball.setMotion(
					pref.getDouble("shortcut." + guiCoordinator.getDescription() + "." + shortcut + "." + i + ".x", 0) * d,
					pref.getDouble("shortcut." + guiCoordinator.getDescription() + "." + shortcut + "." + i + ".y", 0));
				i++;
			}
		}
	}

	/**
	 * Returns the next ball, which may be moved by player.
	 *
	 * @return Next ball.
	 */
	private Ball getNextBall(Ball lastBall) {
        World world = guiCoordinator.getWorld();
        int playerNr = guiCoordinator.getPlayerNr();

		Iterator en = world.getBalls().iterator();
		Ball ball, firstBall = null;
		boolean bFoundCurrent = false;

		while (en.hasNext()) {
			ball = (Ball) en.next();
			if (!guiCoordinator.getGameControl().mayMove(ball)) continue;

			// First position is current
			if (bFoundCurrent || lastBall == null) {
				return ball;

			// Current position
			} else {
				if (lastBall == ball) bFoundCurrent = true;
				if (firstBall == null) firstBall = ball;
			}
		}

		return firstBall;
	}

	/**
	 * Returns the previous ball, which may be moved by player.
	 *
	 * @return Previous ball.
	 */
	private Ball getPreviousBall(Ball lastBall) {
        World world = guiCoordinator.getWorld();
        int playerNr = guiCoordinator.getPlayerNr();

		Iterator en = world.getBalls().iterator();
		Ball ball, previousBall = null;

		while (en.hasNext()) {
			ball = (Ball) en.next();
			if (!guiCoordinator.getGameControl().mayMove(ball)) continue;

			// Going back from the first movable ball, or from a null or unknown lastBall, yields
			// the last movable ball.
			if (ball == lastBall && previousBall != null) {
				return previousBall;
			} else {
				previousBall = ball;
			}
		}

		return previousBall;
	}

	/**
	 * Removes the circle around a selected ball.
	 */
	public void hideSelectionCircle() {
		selectedBall = null;
		component.repaint();
	}

	public void keyReleased(KeyEvent e) {
		if (!enabled) return;
	}
}
