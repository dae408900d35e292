/*
 * Runs a World's simulation on its own maximum-priority thread. Each frame it records every ball's
 * screen area and lets PhysicsEngine.doMove advance the world until it returns false. With the GUI
 * enabled, it then repaints the union of each ball's old and new areas. Once elapsed frame time
 * exceeds the round time, every ball is slowed each frame. At the end the game control, the GUI
 * and the finished listener are notified, in that order.
 */
package com.gallavan.foot.physics;

import com.gallavan.foot.FootConfig;
import com.gallavan.foot.MainPanel;
import com.gallavan.foot.game.GameControl;
import com.gallavan.foot.gui.GamePanel;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class WorldDynamics extends Thread {

	private World world;
	private GameControl gameControl;
	private boolean enableGui;
	private GamePanel gui;
	private ActionListener finishedListener;

	public WorldDynamics(World world, GameControl gameControl, boolean enableGui,
	    GamePanel gui, ActionListener finishedListener) {
		this.world = world;
		this.gameControl = gameControl;
		this.enableGui = enableGui;
		this.gui = gui;
		this.finishedListener = finishedListener;

		this.setPriority(Thread.MAX_PRIORITY);
	}

	/**
	 * Any Throwable, errors included, is caught and passed to MainPanel.sendClientException.
	 */
	@Override public void run() {
		try {
		simulate();
		}
		catch(Throwable t) {
			MainPanel.sendClientException(t);
		}
	}

	private void simulate() {
		this.gameControl.eventSimulationStarted();

		int frameCount = 0;

		while (true) {
			// remember the area each ball covers before moving
			for (Ball ball : this.world.getBalls()) {
				ball.setInvalidateRect(ball.createInvalidateRect());
			}

			if (!PhysicsEngine.doMove(this.world, this.gameControl)) {
				break;
			}

			if (this.enableGui) {
				// wait till paint finished
				this.gui.waitForWindowUpdate();

				// The union covers both where the ball was and where it is now, so both areas are
				// repainted.
				for (Ball ball : this.world.getBalls()) {
					Rectangle rect = ball.getInvalidateRect().union(
					    ball.createInvalidateRect());
					this.gui.paintBuffer(rect);
				}

				this.gui.updateWindow();
			}

			// slow all balls down once the round time is exceeded
			if (frameCount * FootConfig.TIME_PER_FRAME > this.world.getRoundTime()) {
				for (Ball ball : this.world.getBalls()) {
					ball.motionSlowdown(0.9);
				}
			}

			++frameCount;
		}

		this.gameControl.eventSimulationFinished();
		if (this.enableGui) {
			this.gui.waitForWindowUpdate();
		}
		if (this.finishedListener != null) {
			this.finishedListener.actionPerformed(new ActionEvent(this, 0,
			    "WordDynamics: simulation finished."));
		}
	}

}
