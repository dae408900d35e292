package com.gallavan.foot.game;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.Icon;

/**
 * This class holds information about the player list.
 */
public class PlayerList {
	
	/////////////////
	//  variables
	/////////////////
	
	/** The list of all players (free slots hold empty players). */
	private Player[] players;
	
	/** The list of all spectators. */
	private ArrayList<Player> spectators;
	
	/**
	 * Swing list models for the player and the spectator table.
	 */
	private DefaultListModel playersListModel, spectatorsListModel;
	
	
	////////////////
	//  constructor
	////////////////
	
	/**
	 * Create a player list for the given number of max players.
	 */
	public PlayerList (int maxPlayers) {
		spectators = new ArrayList<Player>();
		playersListModel = new DefaultListModel();
		spectatorsListModel = new DefaultListModel();
		
		players = new Player[maxPlayers];
		// The model is sized up front so that set(nr, ...) always has a row to replace.
		playersListModel.setSize(maxPlayers);
		
		// After this call every slot holds a NoPlayer, so players has no null entries.
		reset();
	}
	
	
	////////////
	//  methods
	////////////
	
	/**
	 * Reset all players and spectators.
	 */
	public void reset() {
		// One NoPlayer instance is shared by all empty slots.
		Player noPlayer = new NoPlayer();
		for (int i=0; i<players.length; i++) setPlayer(i, noPlayer);
		spectators.clear();
		spectatorsListModel.clear();
		// A single blank row is shown while there are no spectators. It is removed when the first
		// spectator arrives and added back when the last one leaves.
		spectatorsListModel.addElement(" ");
	}
	
	/**
	 * Add a player.
	 */
	public void setPlayer (int nr, Player player) {
		// A negative number adds a spectator. There is no duplicate check, so the same name can be
		// added twice.
		if (nr >= 0) {  // player
			players[nr] = player;
			playersListModel.set(nr, player);
		} else {  // spectator
			if (spectators.size() == 0) spectatorsListModel.remove(0);
			spectators.add(player);
			spectatorsListModel.addElement(player);
		}
	}
	
	/**
	 * Remove a player or spectator with the given name and number.
	 */
	public void removePlayer (int playerNr, String playerName, boolean disconnectedPlayer) {
		if (playerNr < 0) {  // spectator
			for (int i=0; i<spectators.size(); i++) {
				// Only the first spectator with a matching name is removed. List and model indexes
				// match because the blank row exists only while the list is empty.
				if (spectators.get(i).getName().equals(playerName)) {
					spectators.remove(i);
					spectatorsListModel.remove(i);
					if (spectators.size() == 0)
						spectatorsListModel.addElement(" ");
					break;
				}
			}
		} else {  // player
			if (disconnectedPlayer) {  // only disconnect
				// A disconnected player keeps the seat and score and is shown as "empty <-- ..."
				// by toString. A removed player is replaced by a NoPlayer.
				players[playerNr].disconnect();
			} else {  // really remove from table
				Player np = new NoPlayer();
				players[playerNr] = np;
			}
			// Setting the row again makes DefaultListModel fire a change event, so the displayed
			// text is refreshed.
			playersListModel.set(playerNr, players[playerNr]);
		}
	}
	
	/**
	 * Return the number of active players.
	 */
	public int getPlayingPlayerCount() {
		int playingPlayers = 0;
		for (int i=0; i<players.length; i++)
			if (players[i].isConnected())
				playingPlayers++;
		return playingPlayers;
	}
	
	/**
	 * Return the score of the given player.
	 */
	public int getScore (int playerNr) {
		Player player = players[playerNr];
		// Unlike the setters, this has no range check, so a negative or too-large number throws
		// ArrayIndexOutOfBoundsException.
		if (player == null) return 0;
		return player.getScore();
	}
	
	/**
	 * Set the score of the given player.
	 */
	public void setScore (int playerNr, int score) {
		// Numbers out of range are ignored without notice.
		if (playerNr < 0 || playerNr >= players.length) return;
		
		Player player = players[playerNr];
		if (player == null) return;
		player.setScore(score);
		// The same object is set again so the model fires a change event and the row repaints.
		playersListModel.set(playerNr, player);
	}
	
	/**
	 * Set the state of the given player.
	 */
	public void setState (int playerNr, Color state) {
		if (playerNr < 0 || playerNr >= players.length) return;
		
		Player player = players[playerNr];
		if (player == null) return;
		player.setState(state);
		playersListModel.set(playerNr, player);
	}
	
	/**
	 * Set the default state of the given player.
	 */
	public void setDefaultState (int playerNr, Color state) {
		if (playerNr < 0 || playerNr >= players.length) return;
		
		Player player = players[playerNr];
		if (player == null) return;
		player.setDefaultState(state);
		// The current state follows the new default at once.
		player.setState(state);
		playersListModel.set(playerNr, player);
	}
	
	/**
	 * Reset the state of the given player to be the default state.
	 */
	public void resetState (int playerNr) {
		if (playerNr < 0 || playerNr >= players.length) return;
		
		Player player = players[playerNr];
		if (player == null) return;
		player.resetState();
		playersListModel.set(playerNr, player);
	}
	
	/**
	 * Reset all players states to be the default state.
	 */
	public void resetStates() {
		for (int i=0; i<players.length; i++) {
			Player player = players[i];
			if (player != null)
				player.resetState();
		}
		playersListModel.set(0, players[0]);
	}
	
	
	////////////////////
	//  info methods
	////////////////////
	
	/**
	 * Return the array of players (free slots hold empty players).
	 */
	public Player[] getPlayers() {
		return players;
	}
	
	/**
	 * Return a list of such players which are currently spectators.
	 */
	public ArrayList<Player> getSpectators() {
		return spectators;
	}
	
	/**
	 * Return the Swing list model of all players (same order as <tt>getPlayers()</tt>).
	 * This can then be used by the GUI to display the player list.
	 */
	public DefaultListModel getPlayersListModel() {
		return playersListModel;
	}
	
	/**
	 * Return the Swing list model of all spectators.
	 * This can then be used by the GUI to display the spectator list.
	 */
	public DefaultListModel getSpectatorsListModel() {
		return spectatorsListModel;
	}
	
	
	////////////////////
	//  inner classes
	////////////////////
	
	/**
	 * Fake player class for free slots.
	 */
	private static class NoPlayer extends Player {
		/**
		 * Free slots show "empty" and never count as playing in getPlayingPlayerCount.
		 */
		public NoPlayer() { super("", 0, 0, false, null); }
		public String toString() { return "empty"; }
		public boolean isConnected() { return false; }
	}
	
	/**
	 * Class for one single player.
	 */
	public static class Player {
		//////////////
		//  variables
		//////////////
		
		public static final Color
			STATE_NONE = Color.WHITE,
			STATE_READY = new Color(192, 255, 192),
			STATE_GO = new Color(192, 255, 192),
			STATE_WIN  = new Color(255, 192, 192),
			STATE_DRAW = new Color(192, 192, 255);
		public static final Color COLOR_ME = new Color(0, 0, 192);
		
		/** The player's name or the guest number. */
		private String name;
		
		/** The player's global score (all games). */
		private int globalScore,
		/** The player's score for the current game. */
					score,
		/** The ranking (starting from 1). */
					rank;
		
		/** A flag if the player is still connected. */
		private boolean connected = true;
		
		/** Flag if this player is a guest. */
		private boolean guest = false;
		
		/** A flag if the player is this program's player. */
		private boolean me;
		
		/** The player's icon. */
		private Icon icon = null;
		
		/** The default state color. */
		private Color defaultState = STATE_NONE;
		/** The current state. */
		private Color state = defaultState;
		
		
		///////////////////////
		//  Construtor/Setter
		///////////////////////
		
		/**
		 * Create a new player object with the given name.
		 */
		public Player (String name, int gScore, int rank, boolean me, Icon icon) {
			this.name = name;
			this.globalScore = gScore;
			this.score = 0;
			this.rank = rank;
			this.me = me;
			this.icon = icon;
			// Names starting with "guest_" mark guests, whose text omits the global score and
			// rank.
			if (name.startsWith("guest_")) guest = true;
		}
		
		/**
		 * Return the player's name.
		 */
		public String getName() {
			return name;
		}
		
		/**
		 * Return the player's global score.
		 */
		public int getGlobalScore() {
			return globalScore;
		}
		
		/**
		 * Return the player's rank. Starting from 1.
		 */
		public int getRank() {
			return rank;
		}
		
		/**
		 * Return the player's current score.
		 */
		public int getScore() {
			return score;
		}
		
		/**
		 * Set the player's current score.
		 */
		public void setScore (int score) {
			this.score = score;
		}
		
		/**
		 * Return if this player is still connected.
		 */
		public boolean isConnected() {
			return connected;
		}
		
		/**
		 * Disconnect this player.
		 */
		public void disconnect() {
			connected = false;
		}
		
		/**
		 * Return if the player is the program's player.
		 */
		public boolean isMe() {
			return me;
		}
		
		public Color getDefaultState() {
			return defaultState;
		}
		
		public void setDefaultState (Color defaultState) {
			this.defaultState = defaultState;
		}
		
		public Color getState() {
			return state;
		}
		
		public void setState (Color state) {
			this.state = state;
		}
		
		public void resetState() {
			this.state = defaultState;
		}
		
		
		///////////////////////
		//  presentation
		///////////////////////
		
		/**
		 * Return a string for a player.
		 */
		public String toString() {
			String res;
			// Example: score 2, name "p1", global score 150 and rank 3 give "2: p1 (150, 3.)".
			// With rank 0 the text is "2: p1 (150)".
			res = score + ": " + name;
			if (!guest) {
				res = res + " (" + globalScore;
				// A rank of 0 or less prints no rank.
				if (rank>0) res = res + ", " + rank + ".)";
				else res = res + ")";
			}
			// A disconnected player keeps the text, prefixed with "empty <-- ".
			return
			  (connected?
			    res :
			    "empty <-- " + res);
		}
		
		public Icon getIcon() {
			return icon;
		}
		
		public void setIcon (Icon icon) {
			this.icon = icon;
		}
	}
	
}
