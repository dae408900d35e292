package com.gallavan.foot.game;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.game.PlayerList.Player;

import java.util.ArrayList;

/**
 * Base class for games where exactly two players play.
 * This class is basically abstract, but contains generic functions for scoring that can be re-used.
 */
public class TwoPlayerControl extends GameControl {
	/**
	 * Local outcome codes used by playerScores.
	 */
	protected static final int WIN = 1;
  protected static final int LOSS = 2;

  public TwoPlayerControl(GuiCoordinator guiCoordinator) {
    super(guiCoordinator);
  }

  /**
   * Scores must equal maxScore exactly. A score pushed past it would not be counted as a win.
   */
  public ArrayList<Player> getWinners() {
    //the players that reached maxScore, otherwise all connected players.
    ArrayList<Player> winners = new ArrayList<Player>();
    Player[] players = guiCoordinator.getPlayerList().getPlayers();
    for (int i = 0; i < players.length; i++) {
      if (players[i].getScore() == maxScore) {
        winners.add(players[i]);
      }
    }
    //unentschieden
    if (winners.size() == 0) {
      for (int i = 0; i < players.length; i++) {
        if (players[i].isConnected()) {
          winners.add(players[i]);
        }
      }
    }
    return winners;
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
    playerList.resetStates();
    playerList.setState(player, Player.STATE_WIN);

    // Each client reports only its own outcome: the scorer's client sends true and the others send
    // false. When replaying, the player number is negative and nothing is sent, but the round is
    // decided all the same.
    waitForNewRound = true;
    if (guiCoordinator.getPlayerNr() >= 0) { //so we not do this when replaying
      int result = player == guiCoordinator.getPlayerNr() ? WIN : LOSS;
      if (result == WIN) {
        if (playerList.getScore(player) >= maxScore) {
          sendGameEndMessage(true);
        } else {
          sendRoundEndMessage(true);
        }
      }
      if (result == LOSS) {
        if (playerList.getScore(player) >= maxScore) {
          sendGameEndMessage(false);
        } else {
          sendRoundEndMessage(false);
        }
      }
    }
  }

  /**
   * Ends the round with nobody marked as winner, and the local client reports it as not won.
   */
  protected void noPlayerScores() {
    PlayerList playerList = guiCoordinator.getPlayerList();
    playerList.resetStates();
    
    if (guiCoordinator.getPlayerNr() >= 0) {
      sendRoundEndMessage(false);
      waitForNewRound = true;
    }
  }
}
