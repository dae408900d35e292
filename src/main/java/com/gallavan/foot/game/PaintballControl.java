package com.gallavan.foot.game;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.CollisionInfo;
import com.gallavan.foot.physics.World;

/**
 * A control for paintball.
 */
public class PaintballControl extends TwoPlayerControl {

	/////////////////
	//  variables
	/////////////////
	
	/**
	 * Player ball Type (other than bullets).
	 */
	protected static final int TYPE_PLAYER = -1;
	
	/**
	 * Bullet ball Type.
	 */
	protected static final int TYPE_BULLET = 1;
	

	/////////////////
	//  construtor
	/////////////////
	
	/**
	 * Create a paintball control.
	 */
	public PaintballControl (GuiCoordinator guiCoordinator) {
		super(guiCoordinator);
	}
	
	/**
	 * This must be called when a new round starts
	 */
	public void eventNewRound() {
		super.eventNewRound();
	}
	
	
	//////////
	//  rule
	//////////
	
	/**
	 * Only player balls (no bullets) may be moved.
	 */
	public boolean mayMove(Ball ball) {
		// Bullets can never be moved, not even by their owner.
		return super.mayMove(ball) && ball.getType() == TYPE_PLAYER;
	}
	
	
	////////////////////////
	//  simulation events
	////////////////////////
	
	/**
	 * Called when a simulation finished.
	 */
	public void eventSimulationFinished() {
		World world = guiCoordinator.getWorld();
		// first ends as the player of the last living non-bullet ball seen. When only one player
		// is alive, that player is the winner.
		int first = -1;
		int playersAlive = 0;  // number of players with balls left
		// Living non-bullet balls are expected to belong to a player from 0 to n-1, since their
		// number indexes this array.
		int[] playerCount = new int[world.getNumberOfPlayers()];
		for (Ball ball : world.getBalls()) {
			int player = ball.getPlayer();
			int type = ball.getType();
			if (!ball.isDead() && type!=TYPE_BULLET) {
				if (playerCount[player] == 0) playersAlive++;
				playerCount[player]++;
				first = player;
			}
		}
		// If no player is alive, nobody scores and the local player is disabled.
		if (playersAlive == 1) {
			playerScores(first);
		} else {
			if (guiCoordinator.getPlayerNr()>=0 && playerCount[guiCoordinator.getPlayerNr()] == 0) {
				// the local player is disabled if he has no player balls left
				playerDisabled = true;
			} else playerDisabled = false;
		}
	}
	
	public void eventCollision (Ball a, Ball b, CollisionInfo col) {
		Ball bullet = null,
			 target = null;
		// If both balls are bullets, target stays null. If neither is, bullet stays null. In both
		// cases nothing changes.
		if (a.getType() == TYPE_BULLET)  // is ball a a bullet?
			bullet = a;
		else target = a;
		if (b.getType() == TYPE_BULLET)  // is ball b a bullet?
			bullet = b;
		else target = b;
		if (bullet != null && target != null) {  // ball collision, one of them a bullet? 
			if (bullet.getPlayer() != target.getPlayer()) {
				// let the target turn into the color of the bullet
				target.setPlayer(bullet.getPlayer());
				target.setImage(bullet.getImage());
			}
		}
	}

}
