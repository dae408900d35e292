/*
 * Runs a sumo round: each player owns one sumo ball, which dies once it leaves the zone named
 * "mainCircle", and the last sumo alive wins. eventNewRound finds the sumos and the circle,
 * eventFrameEnded kills sumos and decides the round on each frame, and eventSimulationFinished
 * only updates whether the local player may still move.
 */
package com.gallavan.foot.game;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.World;
import com.gallavan.foot.physics.Zone;

import java.util.Iterator;

/**
 * Control for paintball-sumo:
 *
 */
public class SumoPaintballControl extends PaintballControl {
  /**
   * ball type of the sumos.
   */
  public static final int TYPE_SUMO = 1;
  
  protected Ball[] sumos;
  /**
   * circle that all sumos have to be inside to be alive.
   */
  protected Zone mainCircle;


  public SumoPaintballControl(GuiCoordinator guiCoordinator) {
    super(guiCoordinator);
  }

  public void eventNewRound() {
    super.eventNewRound();
    
    World world = guiCoordinator.getWorld();
    sumos = new Ball[world.getNumberOfPlayers()];
    for (Iterator<Ball> iter = world.getBalls().iterator(); iter.hasNext(); ) {
    	Ball ball = iter.next();
      if (ball.getType() == TYPE_SUMO) {
        // Indexed by player number, so each player is expected to own one sumo.
        sumos[ball.getPlayer()] = ball;
      }
    }
    
    for (Iterator<Zone> iter = world.getZones().iterator(); iter.hasNext();) {
      Zone zone = iter.next();
      String name = zone.getAttributeString("name");
      // If several zones carry this name, the last one in the world's zone list is used.
      if (name != null && name.equals("mainCircle")) {
        mainCircle = zone;
      }
    }
  }
  
  public void eventFrameEnded() {
  	
    //sumos that are outside main circle are dead
    for (int i = 0; i < sumos.length; i++) {
      Ball sumo = sumos[i];
      // Done before the waitForNewRound check, so sumos still die after the round is decided.
      if (!sumo.isDead() && !mainCircle.isBallInside(sumo)) {
      	sumo.setDead(true);
      }
    }
    
    if (waitForNewRound) return;
    //if only one sumo survives, this player has won
    int count = 0;
    Ball foundSumo = null;
    for (int i = 0; i < sumos.length; i++) {
      if (!sumos[i].isDead()) {
        foundSumo = sumos[i];
        count++;
      }
    }
    // Example with two players: sumo 0 leaves the circle, count becomes 1, player 1 scores; if
    // both leave in the same frame, no one scores.
    if (count == 1) {
      playerScores(foundSumo.getPlayer());
    } else if (count == 0) {
      noPlayerScores();
    }
  }
  
  public void eventSimulationFinished() {
    World world = guiCoordinator.getWorld();
    int[] counts = new int[world.getNumberOfPlayers()];
    for (Iterator<Ball> iter = world.getBalls().iterator(); iter.hasNext(); ) {
    	Ball ball = iter.next();
      int player = ball.getPlayer();
      int type = ball.getType();
      // Counts live non-sumo balls, which decide only whether the local player is disabled;
      // winning depends on sumos alone.
      if (!ball.isDead() && type != TYPE_SUMO) counts[player]++;
    }
    //e.g. for disable-button when eliminated
    if (guiCoordinator.getPlayerNr() >= 0 && counts[guiCoordinator.getPlayerNr()] == 0) {
      playerDisabled = true;
    } else {
      playerDisabled = false;
    }
  }
}
