package com.gallavan.foot.game;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.Zone;

/**
 * A control for ice hockey.
 *
 */
public class IceHockeyControl extends FootballControl {

	/////////////////
	//  variables
	/////////////////
	
	/** The neutral ball (the ball of no player). */
	protected Ball theBall;
	
	/** The zones for the goals (one for each player). */
	protected Zone[] goalZones;
	
	/**
	 * Set to false when the ball is found inside a goal zone, and to true
	 * again when the ball leaves a zone.
	 */
	protected boolean ballWasOutsideGoalZone = true;
	
	
	/////////////////
	//  construtor
	/////////////////
	
	/**
	 * Create a Ice Hockey control.
	 */
	public IceHockeyControl (GuiCoordinator guiCoordinator) {
		super(guiCoordinator);
	}
	
	/**
	 * This must be called when a new round starts
	 */
	public void eventNewRound() {
		super.eventNewRound();
		
		// find the neutral ball in this field
		for (Ball ball : guiCoordinator.getWorld().getBalls()) {
			// Only the first neutral ball is taken. If there is none, theBall keeps its value from
			// the previous round.
			if (ball.getPlayer() == -1) {
				theBall = ball;
				break;
			}
		}
		
		// find the goal zones
		goalZones = new Zone[guiCoordinator.getWorld().getNumberOfPlayers()];
		for (Zone zone : guiCoordinator.getWorld().getZones()) {
			String pno = zone.getAttributeString("goalZoneNr");
			if (pno != null) {
				// goalZoneNr must lie between 0 and the number of players minus 1, because it
				// indexes the array sized just above.
				int player = zone.getAttributeInteger("goalZoneNr");
				goalZones[player] = zone;
			}
		}
		
		ballWasOutsideGoalZone = true;
	}
	
	public void eventZoneLeft (Ball ball, Zone zone) {
		super.eventZoneLeft(ball, zone);
		// Leaving any zone re-arms the goal check, not only leaving a goal zone.
		if (ball == theBall) ballWasOutsideGoalZone = true;
	}
	
	/**
	 * Called when a simulation is finished.
	 */
	public void eventSimulationFinished() {
		super.eventSimulationFinished();
		
		if (waitForNewRound) return;
		
		// This is a two-step rule. At the first simulation end with the ball in a goal, a message
		// is printed. If the ball is still inside at the next end without having left a zone, the
		// other player scores.
		if (ballWasOutsideGoalZone) {
			for (Zone zone : goalZones) {
				if (zone.contains(theBall.getPosition())) {
					ballWasOutsideGoalZone = false;
					
					// inform that the ball is inside a goal zone
					printMessage(getGameObjectText(zone, "ballInside"));
					break;
				}
			}
		} else {
			int zoneScore = -1;  // which zone made a score (-1 = nobody)
			Zone zone = null;
			// There is no break, so if goal zones overlap, the last matching one counts.
			for (int i=0; i<goalZones.length; i++) {
				if (goalZones[i].contains(theBall.getPosition())) {
					zoneScore = i;
					zone = goalZones[i];
				}
			}
			printMessage(getGameObjectText(zone, "ballStillInside"));
			// As in football, the point goes to the side opposite the goal's owner.
			playerScores(1-zoneScore);
		}
	}
	
	/**
	 * Called when a simulation frame is finished.
	 */
	public void eventFrameEnded() {
		super.eventFrameEnded();
	}
	
	
	///////////
	//  state
	///////////
	
	/**
	 * Return if the local player is allowed to move the given marble.
	 * This method allows the user also to move the neutral ball when it
	 * is in his goal zone.
	 */
	public boolean mayMove(Ball ball) {
		if (super.mayMove(ball)) 
			return true;
		
		// A player may also move the neutral ball, but only while it lies in that player's own
		// goal zone.
		return
		  guiCoordinator.getPlayerNr() >= 0 &&
		  ball == theBall &&
		  goalZones[guiCoordinator.getPlayerNr()].contains(ball.getPosition());
	}

}
