package com.gallavan.foot.gui;

import com.gallavan.foot.FootConfig;
import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.game.GameControl;
import com.gallavan.foot.game.OnePlayerControl;
import com.gallavan.foot.game.PlayerList;
import com.gallavan.foot.physics.World;
import com.gallavan.foot.physics.WorldDynamics;
import com.gallavan.foot.translation.TransBundle;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Game panel is the part, where users can watch the moving balls.
 *
 */
public class GamePanel extends JPanel implements KeyListener, ActionListener {

	/** In generic game mode */
	public static final int MODE_GAME = 0;

	/** In editiation mode, where users may place the balls in an manually position */
	public static final int MODE_EDIT = 1;

    /**
     * Contains some related objects like the world.
     */
    private GuiCoordinator guiCoordinator;

	private boolean finishedSimulation = true;
    private WorldDynamics worldDynamics = null;

    /** Buffer of this panel. To improve repainting performance, move object are painted to
     *  a buffer and later paint the buffer to the screen by using updateWindow().
     *  That's useful, if there are some objects, which do not change each round (statics).
     */
    private BufferedImage buffer;
    private Graphics2D bufferGraphics;
	private ArrayList<Rectangle> bufferInvalidatedClips = new ArrayList<Rectangle>();

    /**
     * Period is TIME_PER_FRAME seconds converted to milliseconds. The timer never paints. It only
     * sets repaintTimerMissed and wakes threads in waitForWindowUpdate.
     */
    private Timer repaintTimer = new Timer((int)(1000 * FootConfig.TIME_PER_FRAME), this);
    private boolean repaintTimerMissed = false;

    private FootGameUI gameUI;
    private FootEditUI editUI;
	private FootUI ui;

	/**
	 * Constructor.
	 */
	public GamePanel(GuiCoordinator guiCoordinator) {

        // Swing double buffering is turned off because this panel paints through its own buffer.
        super(false);
        this.guiCoordinator = guiCoordinator;

        // Create UI objects
        editUI = new FootEditUI(guiCoordinator);
        gameUI = new FootGameUI(guiCoordinator);
        // The game UI starts installed. The edit UI stays uninstalled until Ctrl+E.
        ui = gameUI;
        ui.installUI(this);

        // Create buffer
        World world = guiCoordinator.getWorld();
        // The buffer is sized once to the world, and every clip is drawn into it in world
        // coordinates.
        buffer = new BufferedImage(world.getWidth(), world.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        bufferGraphics = buffer.createGraphics();

        // Capture key events
        addKeyListener(this);
	}

    /**
     * Cleans up unused objects.
     */
    public void dispose() {
        if (bufferGraphics != null) bufferGraphics.dispose();
        buffer = null;
    }

	/**
	 * Returns current UI.
	 *
	 * @return Current UI.
	 */
	public FootUI getFootUI() {
		return ui;
	}

	/**
	 * Returns the Foot UI wich is good for playing the game.
	 * This object has maybe more features than "getFootUI" returns.
	 *
	 * @return FootGameUI.
	 */
	public FootGameUI getGameUI() {
    	return gameUI;
	}

	/**
	 * Starts the game.
	 *
	 * @param bServerMode If true, the simulation runs in its own thread and the window
	 *         is repainted periodically; otherwise the simulation runs in the calling
	 *         thread and this method returns when it has finished.
	 */
	public synchronized void go(boolean bServerMode) throws Exception {

		if (!finishedSimulation)
			throw new Exception(TransBundle.getString("fpnl.msg.simulationprogress"));

        // The flag is set inside this synchronized method, so a second call made before the
        // simulation finishes throws.
        finishedSimulation = false;

        // Start calculating objects movement
        gameUI.hideSelectionCircle();
		// A full repaint removes the selection circle before balls start moving.
		paintBuffer(null);
        updateWindow();
        worldDynamics = new WorldDynamics(
        	guiCoordinator.getWorld(),
        	guiCoordinator.getGameControl(),
        	bServerMode,
			this, this
        );

        // Server mode runs the simulation on its own thread with the repaint timer. Otherwise it
        // runs on the caller and blocks until done.
        if (bServerMode) {
	        repaintTimer.restart();
            worldDynamics.start();
        } else {
            worldDynamics.run();
        }
	}

	/**
	 * Stops the simulation process.
	 */
	public synchronized void stop() {
        if (worldDynamics != null) {
            worldDynamics.stop();
            finishedSimulation = true;
            notifyAll();
        }
    }

	/**
	 * Returns true, if simulation had finished it's job.
	 *
	 * @return True if simulation has finished.
	 * @see #waitForFinishedSimulation
	 */
	public synchronized boolean isFinishedSimulation() {
    	return this.finishedSimulation;
	}

	/**
	 * Waits until simulation has finished.
	 *
	 * @see #isFinishedSimulation
	 */
	public synchronized void waitForFinishedSimulation() {
		// The one-second timeout re-checks the flag periodically. Interrupts are ignored and
		// waiting continues.
		while (!finishedSimulation) {
			try { wait(1000); } catch (InterruptedException ex) { }
		}
	}

	/**
	 * Paints the given clipping to the buffer.
	 * To show, call updateWindow.
	 *
	 * @see #updateWindow()
	 *
	 * @param clip
	 */
	public synchronized void paintBuffer(Rectangle clip) {
		ui.paint(bufferGraphics, clip);
		// A null clip stands for the whole world. Clips pile up until updateWindow copies and
		// clears them.
		bufferInvalidatedClips.add(clip);
	}

    /**
     * Updates the window with the contents from the paint-buffer.
     * Call this method to pervent the window from flickering.
     *
     * @see #paintBuffer
     */
    public synchronized void updateWindow() {
		World world = guiCoordinator.getWorld();
		Graphics2D graphics = (Graphics2D)getGraphics();
		Util.renderingHintsFast(graphics);
		Shape oldClip = graphics.getClip();

		// Blit all clipping areas from the buffer to the screen
		for (Iterator en = bufferInvalidatedClips.iterator(); en.hasNext(); ) {
			Rectangle clip = (Rectangle)en.next();

			// Erase all graphix
			if (clip == null)
				graphics.setClip(new Rectangle(0, 0, world.getWidth(), world.getHeight()));
			// Set clipping to update bounds
			if (clip != null)
				graphics.setClip(clip);

			// The whole buffer is drawn each time, but the clip set above limits what reaches the
			// screen.
			graphics.drawImage(buffer, 0, 0, null);
		}

		graphics.setClip(oldClip);
		graphics.dispose();

		// Empty clips list
		bufferInvalidatedClips.clear();

        // Done, ready for next round
        notifyAll();
    }

	/**
	 * Waits until window is updated. The position of the balls may have changed.
	 *
	 * Idea: The 'paintBuffer'-Methods shall update the bounds of the balls, which has
	 * changed since last update. Now, when there are a lot of balls running around,
	 * all will be last-minute updated with all their little changes.
	 * It is better to wait for timerRepaint so the balls will be painted after a longer
	 * period, so we will see smooth moving balls.
	 *
	 * @see #updateWindow()
	 */
	public synchronized void waitForWindowUpdate() {
		// Waits up to 50 ms unless the repaint timer already fired. Clearing the flag makes the
		// next call wait again.
		if (!repaintTimerMissed) try { wait(50); } catch (InterruptedException ex) { }
		repaintTimerMissed = false;
		updateWindow();
	}

	public synchronized void paint(Graphics g) {
		// The UI is repainted into the buffer first, so a Swing repaint always shows the current
		// state.
		ui.paint(bufferGraphics);
        g.drawImage(buffer, 0, 0, null);
	}

	public Dimension getMinimumSize() {
    	World world = guiCoordinator.getWorld();
		return new Dimension(world.getWidth(), world.getHeight());
	}

	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		// Change mode (edit/game)
        if (e.isControlDown()) {
        	// Ctrl+E and Ctrl+G swap the UI. Uninstalling first keeps only one UI's listeners
        	// attached.
        	if (e.getKeyCode() == KeyEvent.VK_E || e.getKeyCode() == KeyEvent.VK_G) {
		        ui.uninstallUI(this);

		        if (e.getKeyCode() == KeyEvent.VK_E) ui = editUI;
		        if (e.getKeyCode() == KeyEvent.VK_G) ui = gameUI;

		        ui.installUI(this);
			}

			// Toggle positioning mode
			if (e.getKeyCode() == KeyEvent.VK_P) {
				GameControl gameControl = guiCoordinator.getGameControl();
				if (gameControl instanceof OnePlayerControl) {
					((OnePlayerControl)gameControl).togglePositioningMode();
				}
			}

			// Save game field
			if (gameUI.isUIInstalled(this) && e.getKeyCode() == KeyEvent.VK_S) {
				GameControl gameControl = guiCoordinator.getGameControl();
				if (gameControl instanceof OnePlayerControl) {
					OnePlayerControl op = (OnePlayerControl)gameControl;
					if (op.isPositioningMode()) editUI.saveGameField();
				}
			}

			repaint();
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void actionPerformed(ActionEvent evt) {

		// Update window
		if (evt.getSource() == repaintTimer) {
            synchronized (this) {
	            repaintTimerMissed = true;
	            notifyAll();
            }

		// Simulation finished
		} else if (evt.getSource() instanceof WorldDynamics) {
        	synchronized (this) {
                finishedSimulation = true;
                notifyAll();
            }

            // The timer runs only while a simulation is in progress.
            repaintTimer.stop();

            // Reset all player states, so they will react to mouse events
            for (int i = 0; i < guiCoordinator.getPlayerList().getPlayers().length; i++) {
                // Players who have won keep their state, and everyone else is reset.
                if (guiCoordinator.getPlayerList().getPlayers()[i].getState() != PlayerList.Player.STATE_WIN)
                    guiCoordinator.getPlayerList().resetState(i);
            }

			// While a new round is awaited, the coordinator is not told that the simulation
			// finished.
			if (!guiCoordinator.getGameControl().isWaitForNewRound())
				guiCoordinator.eventSimulationFinished();
		}
	}
}
