/*
 * Keeps every sumo rule of SumoPaintballControl but overrides eventCollision with an empty body,
 * so ball collisions have no effect on play.
 */
package com.gallavan.foot.game;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.CollisionInfo;

/**
 * Like SumoPaintballControl, but collisions have no effect.
 *
 */
public class SumoNormalControl extends SumoPaintballControl {
  public SumoNormalControl(GuiCoordinator guiCoordinator) {
    super(guiCoordinator);
  }

  public SumoNormalControl(GuiCoordinator guiCoordinator, int number) {
    super(guiCoordinator);
  }

  public void eventCollision(Ball ballA, Ball ballB, CollisionInfo info) {
    //do nothing
  }
}
