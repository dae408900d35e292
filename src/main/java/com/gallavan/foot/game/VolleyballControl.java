/*
 * Scores a volleyball-like round: zones with a nonnegative type mark each player's side, and
 * eventSimulationFinished checks which side zone holds the ball after each simulation. If the ball
 * stays on the same side for two simulations in a row, the other player scores.
 */
package com.gallavan.foot.game;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.World;
import com.gallavan.foot.physics.Zone;

import java.util.Iterator;

public class VolleyballControl extends TwoPlayerControl {
  /**
   * Side-zone type holding the ball after the previous simulation, or -1 when it lay in none;
   * reset each round.
   */
  private int ballZoneNr = -1;
  private Ball ball;
  
  public VolleyballControl(GuiCoordinator guiCoordinator) {
    super(guiCoordinator);
  }

  public void eventNewRound() {
    super.eventNewRound();

    for (Iterator<Ball> iter = guiCoordinator.getWorld().getBalls().iterator(); iter.hasNext();) {
      Ball ball = iter.next();
      // The ball owned by no player is the game ball; if there are several, the last one found is
      // used.
      if (ball.getPlayer() == -1) {
        this.ball = ball;
      }
    }
    ballZoneNr = -1;
  }
  
  public void eventSimulationFinished()
  {
    World world = guiCoordinator.getWorld();
    int curBallZoneNr = -1;
    for (Iterator<Zone> zoneIter = world.getZones().iterator(); zoneIter.hasNext(); )
    {
      Zone zone = zoneIter.next();
      // Side zones have type 0 or 1 here, matching the player who owns that side; negative types
      // are ignored.
      if (zone.getType() >= 0)
      {
        if (zone.contains(ball.getPosition())) curBallZoneNr = zone.getType();
      }
    }
    
    //if the ball stayed in the same side zone since the last simulation, the other player scores.
    int lastBallZoneNr = -1;
    if (curBallZoneNr >= 0) {
      if (curBallZoneNr == ballZoneNr) {
        lastBallZoneNr = curBallZoneNr;
      }
    }
    ballZoneNr = curBallZoneNr;
    
    if (lastBallZoneNr != -1) {
      // Example: the ball lies in a type-0 zone after two simulations in a row, so player 1 - 0 =
      // 1 scores.
      playerScores(1 - lastBallZoneNr);
    }
  }
}
