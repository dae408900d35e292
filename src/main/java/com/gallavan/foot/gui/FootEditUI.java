package com.gallavan.foot.gui;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.messages.Debug;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.Circle;
import com.gallavan.foot.physics.Line;
import com.gallavan.foot.physics.Wall;
import com.gallavan.foot.physics.World;
import com.gallavan.foot.physics.Zone;
import com.gallavan.foot.translation.TransBundle;
import com.gallavan.xml.XMLDocument;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class FootEditUI implements FootUI, MouseListener, KeyListener,
																	 MouseMotionListener, ActionListener {

	/*
	* ************************* ATTRIBUTES *******************************
	*
	*
	*/

	// Constants that contain all different modes of the FootEditUI
	private static final int MODE_NORMAL = 0,
						MODE_CREATE_LINE = 1;

	private static final String ACTION_CREATE_LINE = TransBundle.getString("edit.create.line"),
								ACTION_CREATE_BALL = TransBundle.getString("edit.create.ball"),
								ACTION_CREATE_GOAL = TransBundle.getString("edit.create.goal"),
								ACTION_DELETE = TransBundle.getString("edit.delete");

	private static final Color COLOR_MOUSE_OVER = new Color(255, 128, 128),
							   COLOR_SELECTED = new Color(255, 255, 128);

	private static final Stroke STROKE_NORMAL = new BasicStroke(1),
							    STROKE_FAT = new BasicStroke(2),
							    STROKE_VERY_FAT = new BasicStroke(3);

	// The radius of a goal zone made with the creation menu
	private static final double GOAL_RADIUS = 30;

	private static final Font FONT_LABEL = new Font("Sans", Font.PLAIN,  11);

	private JComponent component = null;
	// The guicoordinator this GuiObject is a part of
	private GuiCoordinator guiCoordinator;
	// The current mode
	private int mode = MODE_NORMAL;

	private JPopupMenu creationPopup, deletePopup;

	// A set of all selected objects
	private ArrayList objectsSelected = new ArrayList(),
					  // A set of all objects the mouse is currently moved over
					  objectsMouseOver = new ArrayList();

	// The current mouse position, the position where the mouse has last been pressed and where dragging started
	private Point2D.Double mousePosition = null,
						   mouseLastClickPosition = null,
						   mouseDragStartPosition = null;

	private boolean drawLineNodes = false;

	/*
	* ************************* METHODS **********************************
	*
	*
	*/

	public FootEditUI(GuiCoordinator guiCoordinator) {
		// Initialize all attributes
		this.guiCoordinator = guiCoordinator;
		creationPopup = createCreationPopup();
		deletePopup = createDelete();
	}

	private JPopupMenu createCreationPopup() {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem lineItem = new JMenuItem(TransBundle.getString("edit.create.line"));
		lineItem.setActionCommand(ACTION_CREATE_LINE);
		lineItem.addActionListener(this);
		popup.add(lineItem);
		JMenuItem ballItem = new JMenuItem(TransBundle.getString("edit.create.ball"));
		ballItem.setActionCommand(ACTION_CREATE_BALL);
		ballItem.addActionListener(this);
		popup.add(ballItem);
		JMenuItem goalItem = new JMenuItem(TransBundle.getString("edit.create.goal"));
		goalItem.setActionCommand(ACTION_CREATE_GOAL);
		goalItem.addActionListener(this);
		popup.add(goalItem);
		return popup;
	}

	public JPopupMenu createDelete() {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem(TransBundle.getString("edit.delete"));
		menuItem.setActionCommand(ACTION_DELETE);
		menuItem.addActionListener(this);
		popup.add(menuItem);
		return popup;
	}

	public void installUI(GamePanel panel) {
		panel.addMouseMotionListener(this);
		panel.addMouseListener(this);
		panel.addKeyListener(this);
		component = panel;
	}

	public void uninstallUI(GamePanel panel) {
		panel.removeMouseMotionListener(this);
		panel.removeMouseListener(this);
		panel.removeKeyListener(this);
		panel.requestFocus();
	}

	public void setEnabled(boolean val) {

	}

	public void paint(Graphics2D g) {
		paint(g, null);
	}

	/**
	 * This method paints this object on the <code>JComponent</code> (<code>Graphics2D</code>).
	 * @param g The Graphics2D to paint on.
	 * @param clipRectangle A rectangle of the area that has to be repainted.
	 */
	public void paint(Graphics2D g, Rectangle clipRectangle) {
		World world = guiCoordinator.getWorld();
		Shape originalClip = g.getClip();
		if (clipRectangle != null)
			g.setClip(clipRectangle);

		g.setStroke(STROKE_NORMAL);
		Util.renderingHintsFast(g);
		// Draw the background image
		g.drawImage(world.getBackground(), 0, 0, null);
		Util.renderingHintsNice(g);

		// Draw all walls
		for (Wall wall : world.getWalls()) {
			if (wall instanceof Line) { // If the wall is a line
				Line line = (Line)wall;
				// Draw a border of the line
				g.setColor(Color.WHITE);
				g.setStroke(STROKE_FAT);
				g.drawLine((int)line.getStart().x, (int)line.getStart().y, (int)line.getEnd().x, (int)line.getEnd().y);
				if (drawLineNodes) {
					g.drawRect((int)line.getStart().x-3, (int)line.getStart().y-3, 7, 7);
					g.drawRect((int)line.getEnd().x-3, (int)line.getEnd().y-3, 7, 7);
				}
				// Draw the actual line
				g.setColor(Color.BLACK);
				g.setStroke(STROKE_NORMAL);
				g.drawLine((int)line.getStart().x, (int)line.getStart().y, (int)line.getEnd().x, (int)line.getEnd().y);
				if (drawLineNodes) {
					g.drawRect((int)line.getStart().x-3, (int)line.getStart().y-3, 7, 7);
					g.drawRect((int)line.getEnd().x-3, (int)line.getEnd().y-3, 7, 7);
				}
			}
			else if (wall instanceof Circle) { // If the wall is a circle
				Circle circle = (Circle)wall;
				int x = (int)circle.getPosition().x,
					y = (int)circle.getPosition().y;
				drawCircle(g, x, (int)circle.getRadius(), y);
			}
		}

		// Draw all zones
		for (Zone zone : world.getZones()) {
			// Only zones of geometry type 1 are drawn, as circles.
			if (zone.getGeometryType() == 0) {
				// Zones of geometry type 0 are not drawn
			}
			else if (zone.getGeometryType() == 1) {
				Circle circle = zone.getCircle();
				int x = (int)circle.getPosition().x,
					y = (int)circle.getPosition().y;
				drawCircle(g, x, (int)circle.getRadius(), y);
			}
		}

		// Draw all balls
		for (Ball ball : world.getBalls()) {
			int x = (int)ball.getPosition().x,
				 y = (int)ball.getPosition().y;
			drawCircle(g, x, (int)ball.getRadius(), y);
		}

		// If the user is busy creating a new wall
		if (mode == MODE_CREATE_LINE && mouseLastClickPosition != null) {
			// Draw preview of the wall
			g.drawLine((int)mouseLastClickPosition.x, (int)mouseLastClickPosition.y, (int)mousePosition.x, (int)mousePosition.y);
		}

		// Draw an outline for all objects the mouse is over
		for (Object object : objectsMouseOver) {
			highlight(object, COLOR_MOUSE_OVER, g, world);
		}
		// Redraw all the selected objects
		for (Object object : objectsSelected) {
			highlight(object, COLOR_SELECTED, g, world);
		}
		// Restores the caller's clip, which was replaced above when a clip rectangle was given.
		g.setClip(originalClip);
	}

	/**
	 * utility method for drawing a circle, used for paint()
	 */
	private void drawCircle(Graphics2D g, int x, int radius, int y) {
		g.setColor(Color.WHITE);
		g.setStroke(STROKE_FAT);
		g.drawOval(x-radius, y-radius, radius*2, radius*2);
		g.setColor(Color.BLACK);
		g.setStroke(STROKE_NORMAL);
		g.drawOval(x-radius, y-radius, radius*2, radius*2);
	}

	/**
	 * draw an outline and text label of an object
	 */
	private void highlight(Object object, Color color, Graphics2D g, World world) {
		// Draw shadow of the line
		highlight(object, Color.BLACK, STROKE_VERY_FAT, false, g, world);
		// Draw the actual high light and a text label
		highlight(object, color, STROKE_FAT, true, g, world);
	}

	private void highlight(Object object, Color color, Stroke stroke, boolean text, Graphics2D g, World world) {
		// Return if the object is null to prevent NullPointerExceptions
		if (object == null) return;
		g.setColor(color);
		g.setStroke(stroke);

		if (object instanceof Point2D.Double) {	// If the mouse is over a corner of a wall
			// Draw an outline of the corner
			Point2D.Double corner = (Point2D.Double)object;
			// Square of 7 centered on the corner, the same size as the node markers in paint.
			g.drawRect((int)corner.x-3, (int)corner.y-3, 7, 7);
			// Draw a label showing the x and y coordinate
			if (text) {
				String label = new StringBuffer().append("[").
																	 append(corner.x).
																	 append("; ").
																	 append(corner.y).
																	 append("]").
																	 toString(); // Generate a label.
				g.setFont(FONT_LABEL);
				int stringWidth = g.getFontMetrics().stringWidth(label); // Calculate the width of the label.
				int x;
				// The label goes right of the corner if it ends more than 2 pixels inside the
				// world width, and left of it otherwise.
				if ((int)corner.x+7+stringWidth < world.getWidth()-2) // If it fits at the right side of the corner
					x = (int)corner.x+7;
				else	// Otherwise, put it at the left side of the corner
					x = (int)corner.x-7-stringWidth;
				int y = (int)corner.y+4; // Determine the y coordinate
				g.setColor(Color.BLACK);
				// The box spans from 9 above to 3 below the baseline, which covers the 11-point
				// text.
				g.fillRect(x, y-9, stringWidth, 12); // Draw a large black rectangle so the background image won't disturb the readability
				g.setColor(color);
				g.drawString(label, x, y); // Draw the label
			}
		}
		else if (object instanceof Line) { // If the mouse is over a wall
			// Draw an outline of that wall
			Line line = (Line)object;
			g.drawLine((int)line.getStart().x, (int)line.getStart().y, (int)line.getEnd().x, (int)line.getEnd().y);
		}
		else if (object instanceof Circle) { // If the mouse is over a circle-shaped (part of a) wall
			// Circles are not highlighted
		}
	}

	/**
	 * Create an <code>ArrayList</code> and fill it with all objects that are at position (x, y).
	 */
	private ArrayList getObjectsAt(int x, int y, World world) {
		// Only objects closer than 4 pixels are collected. The list always holds just the objects
		// at the smallest distance found so far. Ties use <= and are all kept, so two lines
		// sharing a corner point both land in the list. If nothing is near, the list is empty.
		double currentDistance = 4.0; // the distance must be smaller than currentDistance
		ArrayList list = new ArrayList(); // A list to store all objects which are "pointed" by the mouse.

		// Points first

		for (Wall wall : world.getWalls()) { // For all walls
			if (wall instanceof Line) { // If the wall is a line
				Line line = (Line)wall;
				// Calculate the distance from the start point of the line
				double distance = line.getStart().distance(x, y);
				// If the calculated distance is lower than the current distance
				if (distance < currentDistance) {
					// Then the current distance should be set to the new distance
					currentDistance = distance;
					// And all objects that are further away from the mouse than the corner should be removed
					list.clear();
				}
				// If the corner is at least as close as the closest object so far
				if (distance <= currentDistance)
					list.add(line.getStart()); // It must be added to the list
				// Calculate the distance of the end point
				distance = line.getEnd().distance(x, y);
				// If this corner is closer than the previous closest object
				if (distance < currentDistance) {
					// Then set the current distance to that corner
					currentDistance = distance;
					// And clear al the previous objects
					list.clear();
				}
				// If this corner is at least as close as the closest object so far
				if (distance <= currentDistance)
					list.add(line.getEnd()); // Add this corner to the list of objects that are close to the mouse
			}
			else if (wall instanceof Circle) { // If the wall is (a piece of) a circle
				// Not implemented yet
			}
		}

		// Other walls

		for (Wall wall : world.getWalls()) {
			if (wall instanceof Line) {
				Line line = (Line)wall;
				// Calculate the distance of the line segment to the mouse position
				double distance = 1.+Line2D.ptSegDist(line.getStart().x, line.getStart().y, line.getEnd().x, line.getEnd().y, x, y);
				// The +1 is added to give the corners more "priority" for pointing at them with the mouse
				if (distance < currentDistance) {
					currentDistance = distance;
					list.clear();
				}
				if (distance <= currentDistance)
					list.add(wall);
			}
			else if (wall instanceof Circle) {
				// The distance to a circle-shaped wall is not calculated
			}
		}
		return list;
	}

	public Point2D.Double snapToObjects(Point point, World world) {
		double currentDistance = 4.0;
		// The coordinates of the points where the mouse cursor should snap to if snapping is necessary
		Point2D.Double snapPoint = new Point2D.Double(point.x, point.y);

		// The drag start point is tested first, so the mouse can snap back to where it was
		// pressed. If nothing is within 4 pixels, the unsnapped mouse position is returned.
		if (mouseDragStartPosition != null) {
			// Calculate the distance of the mouse/point from the drag start position
			double distance = mouseDragStartPosition.distance(point);
			// If this distance is closer than the current closest distance
			if (distance < currentDistance) {
				// Then the current closest distance has to be set to this distance, since it's the new closest object
				currentDistance = distance;
				// And since the current "object" is the closest one, the snapPoint should be at the coordinates of this position
				snapPoint = new Point2D.Double(mouseDragStartPosition.x, mouseDragStartPosition.y);
			}
		}

		for (Wall wall : world.getWalls()) {
			if (wall instanceof Line) {
				Line line = (Line)wall;
				double distance = line.getStart().distance(point);
				// Selected corners are skipped so a dragged corner never snaps onto itself. Ties
				// keep the first match because < is strict.
				if ((distance < currentDistance) && !isSelected(line.getStart())) {
					currentDistance = distance;
					snapPoint = new Point2D.Double(line.getStart().x, line.getStart().y);
				}
				distance = line.getEnd().distance(point);
				if ((distance < currentDistance) && !isSelected(line.getEnd())) {
					currentDistance = distance;
					snapPoint = new Point2D.Double(line.getEnd().x, line.getEnd().y);
				}
			}
			else if (wall instanceof Circle) {
				// Circle-shaped walls are not snapped to
			}
		}
		return snapPoint;
	}

	public void dragSelected(double deltaX, double deltaY) {
		for (Object object : objectsSelected) {
			// Only corner points are moved. Selected walls are not moved here, and neither are
			// keyboard moves of walls.
			if (object instanceof Point2D.Double) {
				Point2D.Double corner = (Point2D.Double)object;
				corner.x += deltaX;
				corner.y += deltaY;
			}
		}
	}

	/**
	 * Compares by identity, not equals. Two distinct corner points at the same coordinates count
	 * as different objects.
	 */
	public boolean isSelected(Object object) {
		for (Object obj : objectsSelected) {
			if (obj == object) return true;
		}
		return false;
	}

	public void mouseDragged(MouseEvent event) {
		World world = guiCoordinator.getWorld();
		Point2D.Double oldMousePosition = mousePosition;
		mousePosition = snapToObjects(event.getPoint(), world);
		// The first shift moves the selected corners by how far the snapped mouse moved. The
		// second shift corrects any leftover offset. For example, if the hovered corner is at
		// (10,10) and the mouse snapped to (12,10), every selected corner moves 2 more in x, so
		// the grabbed corner sits exactly on the snap point.
		dragSelected(mousePosition.x-oldMousePosition.x, mousePosition.y-oldMousePosition.y);
		// If the mouse is over a line corner
		if (objectsMouseOver.size() != 0) {
			Object obj = objectsMouseOver.get(0);
			if (obj instanceof Point2D.Double) {
				Point2D.Double corner = (Point2D.Double)obj;
				if ((corner.x != mousePosition.x) ||
						(corner.y != mousePosition.y))
					dragSelected(mousePosition.x-corner.x, mousePosition.y-corner.y);
			}
		}
		component.repaint();
	}

	public void mouseMoved(MouseEvent event) {
		World world = guiCoordinator.getWorld();
		mousePosition = new Point2D.Double(event.getX(), event.getY());
		if (mode == MODE_NORMAL) {
			ArrayList list = getObjectsAt(event.getX(), event.getY(), world);
			// ArrayList.equals compares element by element, so a repaint happens only when the
			// hovered set changes.
			if (!objectsMouseOver.equals(list)) {
				objectsMouseOver = list;
				component.repaint();
			}
		}
		if (mode == MODE_CREATE_LINE) {
			// In line mode the position is snapped, so the preview and the new line end on the
			// snap point. The preview exists only once a first point is placed.
			mousePosition = snapToObjects(event.getPoint(), world);
			if (mouseLastClickPosition != null)
				component.repaint();
		}
	}

	public void mouseClicked(MouseEvent event) {

	}

	public void mousePressed(MouseEvent event) {
		World world = guiCoordinator.getWorld();
		// Without Shift or Ctrl, a press starts a fresh selection. With either key down, the
		// hovered objects are added to the current one.
		if (!(event.isShiftDown() ||
					event.isControlDown()))
			objectsSelected.clear();
		if (mode == MODE_NORMAL) {
			// A right click also selects the hovered objects, so the delete popup acts on what is
			// under the mouse.
			if ((event.getButton() == MouseEvent.BUTTON1) ||
					(event.getButton() == MouseEvent.BUTTON3)) {
				for (Object object : objectsMouseOver) {
					if (!isSelected(object))
						objectsSelected.add(object);
				}
			}
			if (event.getButton() == MouseEvent.BUTTON3) {
				if (objectsMouseOver.size() == 0)
					creationPopup.show(component, event.getX(), event.getY());
				else
					deletePopup.show(component, event.getX(), event.getY());
			}
		}
		if (mode == MODE_CREATE_LINE) {
			if ((event.getButton() == MouseEvent.BUTTON1) && (mouseLastClickPosition != null))
				world.addWall(new Line(mouseLastClickPosition.x, mouseLastClickPosition.y, mousePosition.x, mousePosition.y));
			if (event.getButton() == MouseEvent.BUTTON3) {
				mode = MODE_NORMAL;
				component.setCursor(Cursor.getDefaultCursor());
			}
		}
		// The drag start is the raw press point, while the last click position is snapped.
		mouseDragStartPosition = new Point2D.Double(event.getX(), event.getY());
		mouseLastClickPosition = snapToObjects(event.getPoint(), world);
		component.repaint();
		component.requestFocus();
	}

	/**
	 * The user has released the mouse button
	 */
	public void mouseReleased(MouseEvent event) {
		mouseDragStartPosition = null;
		component.requestFocus();
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
	}

	public void keyTyped(KeyEvent event) {

	}

	public void keyPressed(KeyEvent event) {
		// Assign default value which is used when no other modifier key is down.
		double xMovement = 1, yMovement = 1;
		if (event.isControlDown()) {
			// A step of 1/16 is exactly representable as a double, so repeated fine moves add up
			// without rounding.
			xMovement = 1./16;
			yMovement = 1./16;
		}
		// Shift is checked after Ctrl, so with both held the step is 10.
		if (event.isShiftDown()) {
			xMovement = 10;
			yMovement = 10;
		}
		if (event.getKeyCode() == KeyEvent.VK_UP)
			dragSelected(0, -yMovement);
		if (event.getKeyCode() == KeyEvent.VK_DOWN)
			dragSelected(0, yMovement);
		if (event.getKeyCode() == KeyEvent.VK_LEFT)
			dragSelected(-xMovement, 0);
		if (event.getKeyCode() == KeyEvent.VK_RIGHT)
			dragSelected(xMovement, 0);
		if (event.getKeyCode() == KeyEvent.VK_N)
			drawLineNodes = !drawLineNodes;
		// Plain S does nothing. Only Ctrl+S saves.
		if ((event.getKeyCode() == KeyEvent.VK_S) && event.isControlDown())
			saveGameField();
		component.repaint();
	}

	public void saveGameField() {
		// The path is relative to the working directory, and an existing file there is
		// overwritten.
		String filename = "data/default.foot";
		Debug.println(filename);
		XMLDocument xmlDoc = new XMLDocument();
		xmlDoc.setRootElement(guiCoordinator.getWorld().toXML());
		try {
			try (FileWriter fr = new FileWriter(new File(filename))) {
				fr.write(xmlDoc.toString());
			}
		}
		catch (Exception e) {
			Debug.debug(new StringBuffer().append("IOException: ").append(e.getMessage()).toString());
		}
	}

	public void keyReleased(KeyEvent event) {

	}

	public void actionPerformed(ActionEvent event) {
		World world = guiCoordinator.getWorld();
		// Action commands are the same translated strings used for the menu labels, so the
		// comparison works in any language.
		if (event.getActionCommand().equals(ACTION_DELETE)) {
			for (Object object : objectsSelected) {
				// Deleting a corner removes every line whose start or end is that very point
				// object.
				if (object instanceof Point2D.Double) {
					ListIterator it = world.getWalls().listIterator();
					while (it.hasNext()) {
						Wall wall = (Wall)it.next();
						if (wall instanceof Line) {
							Line line = (Line)wall;
							if ((line.getStart() == object) ||
									(line.getEnd() == object))
								it.remove();
						}
						else if (wall instanceof Circle) {

						}
					}
				}
				if (object instanceof Wall) {
					ListIterator it = world.getWalls().listIterator();
					while (it.hasNext()) {
						if (it.next() == object)
							it.remove();
					}
				}
			}
			// Both lists are cleared because they may still reference removed walls or points.
			objectsSelected.clear();
			objectsMouseOver.clear();
		}
		if (event.getActionCommand().equals(ACTION_CREATE_LINE)) {
			mode = MODE_CREATE_LINE;
			mouseLastClickPosition = null;
			objectsMouseOver.clear();
			objectsSelected.clear();
			component.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		}
		// A new ball is a still copy of the field's last ball, put where the menu was opened.
		if (event.getActionCommand().equals(ACTION_CREATE_BALL) && !world.getBalls().isEmpty()) {
			Ball ball = world.getBalls().get(world.getBalls().size()-1).copy();
			ball.setPosition(new Point2D.Double(mouseLastClickPosition.x, mouseLastClickPosition.y));
			ball.setMotion(0, 0);
			world.addBall(ball);
		}
		if (event.getActionCommand().equals(ACTION_CREATE_GOAL))
			world.addZone(new Zone(new Circle(new Point2D.Double(mouseLastClickPosition.x, mouseLastClickPosition.y), GOAL_RADIUS)));
		component.repaint();
	}

}
