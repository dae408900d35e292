package com.gallavan.foot.game;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.Zone;

/**
 * A control for football (also called "soccer") for two players.
 *
 */
public class FootballControl extends TwoPlayerControl {

	/////////////////
	//  construtor
	/////////////////
	
	/**
	 * Create a Football control.
	 */
	public FootballControl (GuiCoordinator coordinator) {
		super(coordinator);
	}
	
	public void eventNewRound() {
		super.eventNewRound();
	}
	
	/**
	 * Called when a simulation frame is finished.
	 */
	public void eventFrameEnded() {
		// slow down all inactive (dead) balls
		for (Ball ball : guiCoordinator.getWorld().getBalls()) {
			// Dead balls keep drifting but lose a tenth of their motion each frame. For example, a
			// speed of 10 drops to about 3.5 after ten frames.
			if (ball.isDead()) ball.motionSlowdown(0.9);
		}
	}
	
	
	////////////////////////
	//  simulation events
	////////////////////////
	
	public void eventZoneEntered (Ball ball, Zone zone) {
		if (zone.getType()==-1) return;  // zones of type -1 are ignored
			
		ball.setDead(true);  // mark that the ball is outside the field
		if (waitForNewRound) return;
		
		int zoneScore = -1;  // who made a score (-1 = nobody)
		// A neutral ball takes the zone's type. Player-owned balls can end the round only through
		// the counts below.
		if (ball.getPlayer() == -1) zoneScore = zone.getType();  // the neutral ball scores for the zone's type
		
		// count the balls still in the field for each player
		int[] numberOfPlayers = new int[2];
		
		for (Ball b : guiCoordinator.getWorld().getBalls()) {
			int p = b.getPlayer();
			if (!b.isDead() && p!=-1) numberOfPlayers[p]++;
		}
		
		// If both sides are empty, the second check wins and zoneScore becomes 1.
		if (numberOfPlayers[0] == 0) zoneScore = 0;
		if (numberOfPlayers[1] == 0) zoneScore = 1;
		
		if (zoneScore != -1) {
			// This is set before scoring so that further zone entries in the same round are
			// ignored.
			waitForNewRound = true;
			// zoneScore names the side scored against, and the point goes to the other side: 0
			// gives player 1 the point, and 1 gives player 0.
			playerScores(1-zoneScore);
		}
	}

}
