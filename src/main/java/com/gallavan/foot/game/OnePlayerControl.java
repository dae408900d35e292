package com.gallavan.foot.game;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.translation.TransBundle;
import com.gallavan.xml.XMLElement;

import java.util.ArrayList;

/**
 * A class to control one player games against the computer.
 */
public class OnePlayerControl extends GameControl {
	
	/////////////////
	//  variables
	/////////////////
	
	/** 
	 * Set to true if this game's clients won the game. This is initilized to
	 * false for each new round.
	 * This flag can be updated by subclasses.
	 */
	protected boolean won = false;
	
	/** Result constants. */
	protected static final int WIN = 1,
							 LOSS = 2;
	
	/** When this mode is turned on, the player can move every ball and rounds do not end. */
	protected boolean positioningMode = false;
	
	/** Some text to display when the game starts (in the current language) or null for none. */
	private String startText = null;
	
	/** Maximum number of moves, or 0 for none. */
	protected int maxMoves = 0;
	
	/** The current number of moves done. */
	protected int currentMoves = 0;
	
	
	/////////////////
	//  construtor
	/////////////////
	
	/**
	 * Create a 1-player control.
	 */
	public OnePlayerControl (GuiCoordinator guiCoordinator) {
		super(guiCoordinator);
		
		XMLElement general = guiCoordinator.getWorld().getGeneralElement();
		if (general != null) {
			// find start text
			XMLElement startTextElement = general.getChildElement("startText");
			if (startTextElement != null) {
				// The localized "<language>:text" attribute is preferred, with plain "text" as the
				// fallback. If neither exists, startText stays null and nothing is printed.
				startText = startTextElement.getAttribute(TransBundle.getLanguage() + ":text");
				if (startText == null) startText = startTextElement.getAttribute("text");
			}
			
			// find max # of moves
			String max = general.getAttributeByPath("conditions@maxMoves");
			try {
				// A missing or non-numeric maxMoves leaves 0. Since currentMoves is counted up
				// when a simulation starts, it is never 0 at a simulation end, so 0 means no
				// limit.
				maxMoves = Integer.parseInt(max);
			} catch (Exception ex) {
				// nothing
			}
		}
	}
	
	
	///////////
	//  state
	///////////
	
	/**
	 * Return if the local player is allowed to move a specific marble.
	 * In positioning mode every marble may be moved.
	 */
	public boolean mayMove(Ball ball) {
		// Positioning mode bypasses both the ownership check and the dead check.
		if (positioningMode) return true;
		
		return super.mayMove(ball);
	}
	
	/**
	 * Return the winners of the game. This should be called only when
	 * the game had ended.
	 */
	public ArrayList<PlayerList.Player> getWinners() {
		ArrayList<PlayerList.Player> list = new ArrayList<PlayerList.Player>();
		if (won)
			list.add(guiCoordinator.getPlayerList().getPlayers()[0]);
		else {
			// The computer is a fresh placeholder player with no score and no icon.
			list.add(new PlayerList.Player("computer", 0, 0, false, null));
		}
		return list;
	}

	
	////////////////////////
	//  simulation events
	////////////////////////
	
	/**
	 * Called when the game has started.
	 */
	public void eventGameStarted() {
		super.eventGameStarted();
		won = false;
		// currentMoves is reset per game only. eventNewRound leaves it unchanged.
		currentMoves = 0;
		
		// inform user about the rules
		printMessage(startText);
	}
	
	/**
	 * Called when a new round has started.
	 */
	public void eventNewRound() {
		super.eventNewRound();
		won = false;
	}
	
	/**
	 * Called when a simulation is started.
	 */
	public void eventSimulationStarted() {
		super.eventSimulationStarted();
		currentMoves++;
	}
	
	
	///////////////////////
	//  convenient methods
	///////////////////////
	
	/**
	 * Claim that the round is over and send the game end message to the server.
	 * In case of positioning mode, play again.
	 */
	protected void claimRoundOver() {
		// if in positioning mode, don't really do it
		if (!positioningMode) {
			// This flag blocks further round handling until the next round. In positioning mode it
			// is cleared instead, so play simply continues.
			waitForNewRound = true;
			// Spectators never send a game end message.
			if (guiCoordinator.getPlayerNr() >= 0)  // if a player instead of spectator
				sendGameEndMessage(won);
		} else waitForNewRound = false;
	}
	
	/**
	 * Let the player score 1 point and show it in the player list.
	 */
	protected void playerScores() {
		PlayerList pl = guiCoordinator.getPlayerList();
		// The point always goes to player slot 0, the same slot getWinners reports when won is
		// true.
		pl.setScore(0, pl.getScore(0) + 1);
		// States are reset first so that only the scorer shows the win color.
		pl.resetStates();
		pl.setState(0, PlayerList.Player.STATE_WIN);
	}
	
	/**
	 * Called when a simulation is finished.
	 */
	public void eventSimulationFinished() {
		super.eventSimulationFinished();
		
		if (waitForNewRound) return;
		
		// The check is for equality. With maxMoves 3, the round ends as a loss when the third
		// simulation finishes, unless it was decided earlier.
		if (currentMoves == maxMoves) {
			// maximum number of moves reached
			won = false;
			claimRoundOver();
		}
	}
	
	/**
	 * Toggle the positioning mode.
	 */
	public void togglePositioningMode() {
		positioningMode = !positioningMode;
	}
	
	/**
	 * Return if the positioning mode is turned on.
	 */
	public boolean isPositioningMode() {
		return positioningMode;
	}

}
