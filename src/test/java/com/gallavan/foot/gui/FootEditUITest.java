/*
 * Opens the Football field in a GuiCoordinator game panel inside a frame and drives the field
 * editor with synthetic events on the event thread. The sequence is Ctrl+E, right-click menu items
 * for ball, goal and line, clicks that place the line, then Ctrl+S. The test reloads
 * data/default.foot and checks the counts and coordinates of the added objects. Afterwards the
 * saved file is deleted, and so is the data folder if the test created it.
 */
package com.gallavan.foot.gui;

import static org.junit.Assert.assertEquals;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.Line;
import com.gallavan.foot.physics.World;
import com.gallavan.foot.physics.Zone;
import com.gallavan.foot.translation.TransBundle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The field editor of a game window: Ctrl+E, the creation menu, Ctrl+S. */
public class FootEditUITest {
	private GamePanel panel;

	/**
	 * Matches an item by its text and only while it is showing, so an item with the same label in
	 * a hidden menu is skipped.
	 */
	private static JMenuItem find(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JMenuItem && ((JMenuItem) child).getText().equals(text) && child.isShowing())
				return (JMenuItem) child;
			if (child instanceof Container) {
				JMenuItem found = find((Container) child, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private void mouse(int id, int button, int x, int y) {
		// Click count 1, no modifiers, and the popupTrigger flag false.
		panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), 0, x, y, 1, false, button));
	}

	private void key(int code) {
		panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, code, KeyEvent.CHAR_UNDEFINED));
	}

	/** A right click on an empty spot and a click on the menu item. */
	private void menu(String key, int x, int y) {
		// Both press and release are dispatched, so the panel sees a full right click whichever of
		// the two it reacts to.
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, x, y);
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON3, x, y);
		for (Window w : Window.getWindows()) {
			// The popup may sit in any window's layered pane, so every window is searched, and the
			// first matching item is clicked.
			JMenuItem item = find(((RootPaneContainer) w).getLayeredPane(), TransBundle.getString(key));
			if (item != null) {
				item.doClick();
				return;
			}
		}
		throw new AssertionError("no menu item " + key);
	}

	@Test
	public void creationMenuAddsBallGoalAndLineAndCtrlSSavesThem() throws Exception {
		// Ctrl+S writes data/default.foot under the working folder. mkdir's result records whether
		// the test must remove the folder afterwards.
		File data = new File("data"), saved = new File(data, "default.foot");
		boolean madeData = data.mkdir();
		World world = World.loadWorld("com/gallavan/foot/fields/Football.foot", true);
		GuiCoordinator game = new GuiCoordinator(world, "Football", "Football", 0, "p0", null);
		JFrame frame = new JFrame();
		try {
			// Every event runs on the event thread, and invokeAndWait returns only after Ctrl+S
			// has run, so the reload below reads the saved file.
			SwingUtilities.invokeAndWait(() -> {
				panel = game.getGamePanel();
				frame.add(panel);
				frame.pack();
				frame.setVisible(true);
				key(KeyEvent.VK_E);
				menu("edit.create.ball", 300, 60);
				menu("edit.create.goal", 500, 330);
				menu("edit.create.line", 100, 350);
				// Line tool: a left press at (100, 350) starts the line, a move and a left press
				// at (200, 350) place its end, and a right press finishes.
				mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 100, 350);
				mouse(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 200, 350);
				mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 200, 350);
				mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3, 200, 350);
				key(KeyEvent.VK_S);
			});
			World back = World.loadWorld(saved.getName(), false);
			// The added ball, goal and line are expected as the last entries of their lists: ball
			// 5 of six, zone 2 of three, wall 4 of five.
			assertEquals(6, back.getBalls().size());
			Ball ball = back.getBalls().get(5);
			assertEquals(300, ball.getPosition().x, 0);
			assertEquals(60, ball.getPosition().y, 0);
			// The new ball is saved at rest.
			assertEquals(0, ball.getSpeed(), 0);
			assertEquals(3, back.getZones().size());
			Zone goal = back.getZones().get(2);
			assertEquals(Zone.TYPE_CIRCLE, goal.getGeometryType());
			assertEquals(500, goal.getCircle().getPosition().x, 0);
			assertEquals(330, goal.getCircle().getPosition().y, 0);
			assertEquals(5, back.getWalls().size());
			Line line = (Line) back.getWalls().get(4);
			assertEquals(100, line.getStart().x, 0);
			assertEquals(200, line.getEnd().x, 0);
		} finally {
			frame.dispose();
			saved.delete();
			if (madeData)
				data.delete();
		}
	}
}
