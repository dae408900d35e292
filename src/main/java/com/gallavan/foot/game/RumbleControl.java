package com.gallavan.foot.game;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.game.PlayerList.Player;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.Zone;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Rumble: a player's ball inside a goal zone scores for that ball's owner.
 */
public class RumbleControl extends TwoPlayerControl {
  public RumbleControl(GuiCoordinator guiCoordinator) {
    super(guiCoordinator);
  }

  /**
   * Runs every frame: a ball that stays in a goal calls playerScores again on each later frame,
   * until the game is decided.
   */
  public void eventFrameEnded() {
    if (waitForNewRound) return;
    for (Iterator<Zone> zi = guiCoordinator.getWorld().getZones().iterator(); zi.hasNext();) {
      Zone zone = zi.next();
      //goal zones
      if (zone.getType() == 1) {
        for (Iterator<Ball> bi = guiCoordinator.getWorld().getBalls().iterator(); bi.hasNext();) {
          Ball ball = bi.next();
          // Balls with a negative player number belong to no one and never score.
          if (ball.getPlayer() >= 0) {
            if (zone.contains(ball.getPosition())) {
              playerScores(ball.getPlayer());
            }
          }
        }
      }
    }
  }

  /**
   * Called when a player scores
   * @param player the player whose ball went into the goal
   */
  protected void playerScores(int player) {
    PlayerList playerList = guiCoordinator.getPlayerList();
    //update score
    if (playerList.getPlayers()[player].isConnected()) {
      playerList.setScore(player, playerList.getScore(player) + 1);
    }

    if (guiCoordinator.getPlayerNr() >= 0) {
      int result = player == guiCoordinator.getPlayerNr() ? WIN : LOSS;
      //send message: i have done a winning game or so
      if (result == WIN && playerList.getScore(player) >= maxScore) {
        sendGameEndMessage(true);
      }
      if (result == LOSS && playerList.getScore(player) >= maxScore) {
        sendGameEndMessage(false);
      }
    }
    // a decided game stops counting, in a replay too, where nothing is sent
    if (playerList.getScore(player) >= maxScore) waitForNewRound = true;
  }

  /**
   * Returns every player with the highest score, for example scores {3, 5, 5} give the two players
   * with 5. The maximum starts at 0, so the fallback to connected players applies only when every
   * score is below 0.
   */
  public ArrayList<Player> getWinners() {
    ArrayList<Player> playersWithMaxScore = new ArrayList<Player>();
    Player[] players = guiCoordinator.getPlayerList().getPlayers();
    int maxScore = 0;
    for (int i = 0; i < players.length; i++) {
      if (players[i].getScore() > maxScore) {
        maxScore = players[i].getScore();
      }
    }
    
    for (int i=0;i<players.length;i++) {
    	if (players[i].getScore() == maxScore) {
    		playersWithMaxScore.add(players[i]);
    	}
    }
    if (playersWithMaxScore.size() == 0) {
      for (int i = 0; i < players.length; i++) {
        if (players[i].isConnected()) {
          playersWithMaxScore.add(players[i]);
        }
      }
    }
    return playersWithMaxScore;
  }
}
