package com.gallavan.foot.game;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.CollisionInfo;
import com.gallavan.foot.physics.GameObject;
import com.gallavan.foot.physics.Wall;
import com.gallavan.foot.physics.Zone;
import com.gallavan.foot.translation.TransBundle;
import com.gallavan.xml.XMLElement;

import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * A class to control a game mode (like classic football). Subclasses
 * restrict who moves which balls and react on the simulation events.
 *
 */
public abstract class GameControl implements Cloneable {
	
	///////////////
	//  variables
	///////////////
	
	/** The GUI Coordinator. */
	protected GuiCoordinator guiCoordinator;
	
	/** Flag if a game is running. */
	protected boolean gameRunning = false;
	
	/** Flag if the player is disabled in the current round. */
	protected boolean playerDisabled = false;
	
	/**
	 * When something happen which ends the current round, this flag is set.
	 * Do not send any messages now because a round end message is already sent.
	 */
	protected boolean waitForNewRound = false;
	
	/** The maximum score until the player wins/looses the game. Or -1 for no maximum. */
	protected int maxScore = -1;
	
	
	/////////////////
	//  constructor
	/////////////////
	
	/**
	 * Create a game control.
	 * @param guiCoordinator the GUI coordinator
	 */
	public GameControl (GuiCoordinator guiCoordinator) {
		this.guiCoordinator = guiCoordinator;
		
		// set maximum score from XML if given
		XMLElement general = guiCoordinator.getWorld().getGeneralElement();
		if (general != null) {
			// If maxScore is missing, parseInt throws on null, and if it is not a number, parseInt
			// throws too. Either way maxScore stays -1 (no maximum).
			String max = general.getAttributeByPath("conditions@maxScore");
			try {
				maxScore = Integer.parseInt(max);
			} catch (Exception ex) {
				// nothing
			}
		}
	}
	
	/**
	 * Create a copy of this object.
	 * @return a copy of this object
	 */
	public GameControl copy() {
		// On CloneNotSupportedException the stack trace is printed and null is returned, so
		// callers get null instead of an exception.
		try {
			return (GameControl)clone();
		} catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	
	///////////
	//  state
	///////////
	
	/**
	 * Return if the local player is allowed to move a specific marble.
	 * This method can be overwriten by subclasses.
	 */
	public boolean mayMove(Ball ball) {
		// Spectators have a negative player number and can never move a ball. Dead balls cannot be
		// moved here by anyone.
		return 
		  guiCoordinator.getPlayerNr() >= 0 &&
		  ball.getPlayer() == guiCoordinator.getPlayerNr() &&
		  !ball.isDead();
	}
	
	/**
	 * Return if a ball is allowed to collide with the given wall.
	 * This method can be overwriten by subclasses.
	 */
	public boolean mayCollide (Ball ball, Wall wall) {
		return true;
	}
	
	/**
	 * Return if a game is running.
	 */
	public boolean isGameRunning() {
		return gameRunning;
	}
	
	/**
	 * Return if the player is disabled in the current round.
	 */
	public boolean isPlayerDisabled() {
		return playerDisabled;
	}
	
	/**
	 * Return if we wait for a new round.
	 */
	public boolean isWaitForNewRound() {
		return waitForNewRound;
	}
	
	/**
	 * Each game mode decides who won.
	 */
	public abstract ArrayList<PlayerList.Player> getWinners();
	
	
	////////////////////////
	//  simulation events
	////////////////////////
	
	/**
	 * Called when the game has started.
	 */
	public void eventGameStarted() {
		// All round flags are cleared so that the end state of a previous game cannot block the
		// new one.
		gameRunning = true;
		playerDisabled = false;
		waitForNewRound = false;
	}
	
	/**
	 * Called when the game has ended.
	 */
	public void eventGameEnded() {
		gameRunning = false;
	}
	
	/**
	 * Called when a new round in the game has started.
	 */
	public void eventNewRound() {
		playerDisabled = false;
		waitForNewRound = false;
	}
	
	/**
	 * Called when the a simulation is started.
	 */
	public void eventSimulationStarted() {
		// nothing
	}
	
	/**
	 * Called when a simulation is finished.
	 */
	public void eventSimulationFinished() {
		// nothing
	}
	
	/**
	 * Called when a simulation frame is started.
	 */
	public void eventFrameStarted() {
		// Zone forces are added to the ball motion once at the start of every frame.
		applyZoneForce();
	}
	
	/**
	 * Called when a simulation frame is finished.
	 */
	public void eventFrameEnded() {
		// nothing
	}
	
	/**
	 * Called when a ball enters a zone.
	 */
	public void eventZoneEntered (Ball ball, Zone zone) {
		// nothing
	}
	
	/**
	 * Called when a ball leaves a zone.
	 */
	public void eventZoneLeft (Ball ball, Zone zone) {
		// nothing
	}
	
	/**
	 * Called when a ball collides against a wall.
	 */
	public void eventCollision (Ball ball, Wall wall, CollisionInfo col) {
		// nothing
	}
	
	/**
	 * Called when two balls collide against each other.
	 */
	public void eventCollision (Ball ball1, Ball ball2, CollisionInfo col) {
		// nothing
	}
	
	
	///////////////////////
	//  convenient methods
	///////////////////////
	
	/**
	 * Claim that one wins the game and send a message to the server.
	 * @param win true if the player wins
	 */
	protected void sendGameEndMessage (boolean win) {
		GameMessage claim = null;
		
		int score = guiCoordinator.getPlayerList().getScore(guiCoordinator.getPlayerNr());
		
		if (win)
			claim = new GameMessage.ClaimGameWin(score);
		else
			claim = new GameMessage.ClaimGameLoss(score);
		
		// This is set before sending so that no further round messages go out after the game end
		// claim.
		waitForNewRound = true;
		if (claim != null)
			guiCoordinator.getServerCommunication().sendMessage(claim);
	}
	
	/**
	 * Claim that one wins the round and send a message to the server.
	 * @param win true if the player wins
	 */
	protected void sendRoundEndMessage (boolean win) {
		GameMessage claim = null;
		
		if (win)
			claim = new GameMessage.ClaimRoundWin();
		else
			claim = new GameMessage.ClaimRoundLoss();
		
		if (claim != null)
			guiCoordinator.getServerCommunication().sendMessage(claim);
	}
	
	/**
	 * Apply the force of the zones to the balls.
	 */
	protected void applyZoneForce() {
		for (Zone zone : guiCoordinator.getWorld().getZones()) {
			// A zone without its force attributes has the force 0, which changes no ball.
			try {
				double vx = zone.getAttributeDouble("forceX");
				double vy = zone.getAttributeDouble("forceY");
				for (Ball ball : guiCoordinator.getWorld().getBalls()) {
					if (zone.contains(ball.getPosition())) {
						Point2D.Double mot = ball.getMotion();
						// A force acts as a motion change per frame. For example, forceX 0.5 adds
						// 0.5 to the x motion of every ball inside the zone, every frame.
						ball.setMotion(mot.getX() + vx, mot.getY() + vy);
					}
				}
			} catch (NullPointerException ex) {
				// no forces set
			}
		}
	}
	
	/**
	 * Return some text attached to a zone/ball. The method looks for a
	 * text in the current language and if it was not found for one in the
	 * default language.
	 * @param object the game object to which the text is attached
	 * @param id the text ID
	 */
	protected String getGameObjectText (GameObject object, String id) {
		// The localized key "<language>:" + id is tried first, then the plain id. If neither
		// exists, the result is null.
		String text = object.getAttributeString(TransBundle.getLanguage() + ":" + id);
		if (text == null) text = object.getAttributeString(id);
		return text;
	}
	
	/**
	 * Print a message in the chat window as coming from the computer.
	 */
	protected void printMessage (String text) {
		// Null is ignored, so a failed text lookup can be passed in directly. Sender number -1
		// marks the computer.
		if (text != null) 
			guiCoordinator.informListenersEventChatMessageReceived(-1, "computer", text);
	}

}
