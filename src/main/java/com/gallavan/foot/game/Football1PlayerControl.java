package com.gallavan.foot.game;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.Zone;

/**
 * A control for football (also called "soccer") for one player against
 * the computer.
 *
 */
public class Football1PlayerControl extends OnePlayerControl {

	/////////////////
	//  construtor
	/////////////////
	
	/**
	 * Create a 1-player football control.
	 */
	public Football1PlayerControl (GuiCoordinator coordinator) {
		super(coordinator);
	}
	
	
	////////////////////////
	//  simulation events
	////////////////////////
	
	public void eventZoneEntered (Ball ball, Zone zone) {
		if (zone.getType()==-1) return;  // zones of type -1 are ignored, as in the two-player mode
		
		// The ball is marked dead before the early return, so a ball that leaves the field after
		// the round has ended still counts as outside.
		ball.setDead(true);  // mark that the ball is outside the field
		if (waitForNewRound) return;
		
		int zoneScore = -1;  // who made a score (-1 = nobody)
		if (ball.getPlayer() == -1) zoneScore = zone.getType();  // the neutral ball scores for the zone's type
		
		// count the balls still in the field for each player
		int[] numberOfPlayers = new int[2];
		
		for (Ball b : guiCoordinator.getWorld().getBalls()) {
			int p = b.getPlayer();
			if (!b.isDead() && p!=-1) numberOfPlayers[p]++;
		}
		
		// If neither side has a ball left, the second check wins and zoneScore ends as 1.
		if (numberOfPlayers[0] == 0) zoneScore = 0;
		if (numberOfPlayers[1] == 0) zoneScore = 1;
		
		if (zoneScore != -1) {
			// Only a score of 1 is a win, and it adds the point to player slot 0. Any other score
			// ends the round as a loss.
			if (zoneScore == 1) {
				won = true;
				playerScores();
			} else {
				won = false;
			}
			claimRoundOver();
		}
	}

}
