/*
 * Runs a "protect the VIP" round on top of the two-player scoring rules: eventNewRound records
 * each player's VIP ball and sorts the zones into killing and anti-killing sets, eventFrameEnded
 * marks balls dead by zone on every frame, and eventSimulationFinished counts surviving player
 * balls and decides the round. The world field is set only in eventNewRound, so eventFrameEnded
 * depends on a round having been started first. VIP survival outranks player-ball survival when
 * checkWin decides the round.
 */
package com.gallavan.foot.game;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.World;
import com.gallavan.foot.physics.Zone;

import java.util.ArrayList;
import java.util.Iterator;

public class ProtectTheVIPControl extends TwoPlayerControl {
  /**
   * Ball type codes compared against Ball.getType(): movable player balls, the VIP each player
   * protects, and stones.
   */
  protected static final int TYPE_PLAYER = -1;
  protected static final int TYPE_VIP = 1;
  protected static final int TYPE_STONE = 2;
  
  /**
   * Indexed by player number, filled in eventNewRound from balls of type TYPE_VIP.
   */
  protected Ball[] vips;
  protected ArrayList<Zone> killingZones = new ArrayList<Zone>();
  protected ArrayList<Zone> antiKillingZones = new ArrayList<Zone>();
  protected World world;
  
  public ProtectTheVIPControl(GuiCoordinator guiCoordinator) {
    super(guiCoordinator);
  }

  /**
   * Restricts the inherited movement rule further, so VIP and stone balls can never be picked up
   * even by their owner.
   */
  public boolean mayMove(Ball ball) {
  	//only player balls may be moved, not VIPs or stones
    return super.mayMove(ball) && ball.getType() == TYPE_PLAYER;
  }
  
  public void eventNewRound() {
  	super.eventNewRound();

    world = guiCoordinator.getWorld();
    // One slot per player; a VIP ball fills the slot of the player it belongs to.
    vips = new Ball[world.getNumberOfPlayers()];
    for (Iterator<Ball> iter = world.getBalls().iterator(); iter.hasNext(); ) {
    	Ball ball = iter.next();
      if (ball.getType() == TYPE_VIP) {
        vips[ball.getPlayer()] = ball;
      }
    }
    killingZones.clear();
    antiKillingZones.clear();
    // A zone counts only when its "effect" attribute is exactly "kill" or "antiKill"; zones
    // without the attribute are ignored.
    for (Iterator<Zone> iter = world.getZones().iterator(); iter.hasNext();) {
      Zone zone = iter.next();
      String effect = zone.getAttributeString("effect");
      if (effect != null) {
        if (effect.equals("kill")) {
          killingZones.add(zone);
        }
        if (effect.equals("antiKill")) {
          antiKillingZones.add(zone);
        }
      }
    }
  }

  public void eventFrameEnded() {
    // Checks every ball, VIPs and stones included: a ball dies when it lies inside any killing
    // zone and inside no anti-killing zone, so anti-killing zones override killing zones where
    // they overlap.
    for (Iterator<Ball> i = world.getBalls().iterator(); i.hasNext(); ) {
      Ball ball = i.next();
      if (!ball.isDead()) {
        boolean bDie = false;
        for (Iterator<Zone> k = killingZones.iterator(); k.hasNext(); ) {
          Zone killingZone = k.next();
          if (killingZone.isBallInside(ball)) {
            bDie = true;
            break;
          }
        }
        if (bDie) {
          for (Iterator<Zone> k = antiKillingZones.iterator(); k.hasNext(); ) {
            Zone antiKillingZone = k.next();
            if (antiKillingZone.isBallInside(ball)) {
              bDie = false;
              break;
            }
          }
          if (bDie) {
            ball.setDead(true);
          }
        }
      }
    }
  }
  
  public void eventSimulationFinished() {
    World world = guiCoordinator.getWorld();
    // Live player-type balls per player; VIPs and stones are not counted.
    int[] counts = new int[world.getNumberOfPlayers()];
    for (Iterator<Ball> iter = world.getBalls().iterator(); iter.hasNext(); ) {
    	Ball ball = iter.next();
      int player = ball.getPlayer();
      int type = ball.getType();
      if (!ball.isDead() && type == TYPE_PLAYER) counts[player]++;
    }
    //z.B. für: disable button when eliminated
    if (guiCoordinator.getPlayerNr() >= 0 && counts[guiCoordinator.getPlayerNr()] == 0) {
      playerDisabled = true;
    } else {
      playerDisabled = false;
    }
    checkWin(counts);
  }
  
  private void checkWin(int[] counts) {
  	// Once a round has been decided, later simulations cannot score it a second time.
  	if (waitForNewRound) return;
  	
    int count = 0;
    Ball foundVip = null;
    for (int i = 0; i < vips.length; i++) {
      if (!vips[i].isDead()) {
        foundVip = vips[i];
        count++;
      }
    }
    // Exactly one living VIP wins for its owner; no living VIP makes the round a draw.
    if (count == 1) {
      playerScores(foundVip.getPlayer());
    } else if (count == 0) {
      noPlayerScores();
    } else {
    	//check the normal game over conditions, too
    	int playersLeft = 0;
    	int winningPlayer = -1;
      // With two or more VIPs alive the game also ends by elimination, e.g. counts {0, 3} leave
      // one player with balls, so player 1 scores.
      for (int player = 0; player < counts.length; player++) {
    		if (counts[player] != 0) { 
    			playersLeft++;
    			winningPlayer = player;
    		}
    	}
      if (playersLeft == 1) {
    		playerScores(winningPlayer);
    	} else if (playersLeft == 0) {
    		noPlayerScores();
    	}
    }
  }
}
