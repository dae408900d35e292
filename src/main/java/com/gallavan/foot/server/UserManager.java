/*
 * Keeps every registered user in memory and runs the account and rating workflows: registration,
 * activation, email and password changes, and score updates after games. Users are indexed by
 * lower-cased name. A user stays in inactiveUsers until their first rated game and then moves to
 * highscore, which is kept sorted by descending score, with each index matching that User's rank.
 * Each successful change ends with one of the abstract hooks so a subclass can persist it, and
 * mails go out on background threads that call configured URLs.
 */
package com.gallavan.foot.server;

import com.gallavan.foot.FootConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public abstract class UserManager {

	/**
	 * Keyed by lower-cased name, so names are matched case-insensitively.
	 */
	protected HashMap<String,User> users = new HashMap<String,User>();
	/**
	 * Lower-cased addresses in use; they are checked for duplicates only when activation is
	 * required.
	 */
	protected HashSet<String> emails = new HashSet<String>();
	/**
	 * Sorted by descending score; the user at position i has rank i, and swapRanks updates both
	 * sides together.
	 */
	protected ArrayList<User> highscore = new ArrayList<User>();
	protected ArrayList<User> inactiveUsers = new ArrayList<User>();
	protected boolean requireActivation = true;

	protected abstract void userAdded(User newUser);

	protected abstract void userActivated(User activatedUser);

	protected abstract void userEmailChanged(User changedUser);

	protected abstract void userPasswordChanged(User changedUser);

	protected abstract void userScoreChanged(User user1, User user2, int[][] movedRanks, boolean hasInactiveUsers);
	
	public UserManager(boolean requireActivation) {
		this.requireActivation = requireActivation;
	}

	public boolean isRequireActivation() {
		return requireActivation;
	}

	public User getUser(String name) {
		// Unknown names get a new Guest on each call; guests are never stored in users.
		User user = users.get(name.toLowerCase());
		if (user == null)
			user = new User.Guest(name);		
		return user;
	}

	public boolean checkLogin(String name, String password) {
		User user = users.get(name.toLowerCase());
		// An unregistered name passes only with the guest_ prefix, whatever password is given.
		if (user == null) return name.startsWith("guest_"); // any guest login is allowed
		return user.getPassword().equals(password);
	}

	public synchronized boolean addUser(String name, String password, String email) {
		if (users.containsKey(name.toLowerCase()))
			return false;

		if (emails.contains(email.toLowerCase()) && requireActivation)
			return false;

		final User newUser = new User(name, password, email);
		users.put(name.toLowerCase(), newUser);
		emails.add(email.toLowerCase());
		// New users count as inactive until they finish a rated game, whatever their email
		// activation state.
		inactiveUsers.add(newUser);

		if (requireActivation) {
			new SendRegistrationMail(newUser).start();
		} else {
			// Without activation, the account is activated at once with its own code.
			newUser.activate(newUser.getActivationCode());
		}
		userAdded(newUser);

		// A new user has no password code yet, so this suffix is normally empty.
		String passwordCode = "";
		if (newUser.getPasswordCode() != null)
			passwordCode = ", " + newUser.getPasswordCode().intValue();
		ServerLogger.println("addUser: " + newUser.getName() + ", " + newUser.getEmail() + passwordCode);
		return true;
	}

	public boolean activateUser(String name, int activationCode) {
		User user = users.get(name.toLowerCase());
		if (user != null) {
			boolean activated = user.activate(activationCode);
			if (activated) {
				userActivated(user);
				ServerLogger.println("userActivated: " + name);
			}
			return activated;
		}
		return false;
	}

	public synchronized boolean changeUserEmail(User user, String newEmail) {
		String oldEmail = user.getEmail();
		// The own-address exemption compares exactly, so changing only the letter case is rejected
		// when activation is required.
		if (emails.contains(newEmail.toLowerCase()) && requireActivation && !oldEmail.equals(newEmail))
			return false;
		// With activation, this issues a new code and marks the user unactivated until the mailed
		// code comes back.
		user.changeEmail(newEmail, requireActivation);
		if (!newEmail.equals(oldEmail)) {
			emails.remove(oldEmail.toLowerCase());
			emails.add(newEmail.toLowerCase());
		}
		if (requireActivation) {
			ServerLogger
					.println("ChangeEmail: ." + user.getName() + ". ." + user.getEmail() + ". ." + user.getActivationCode() + ". ." + user.isActivated() + ".");
			new SendRegistrationMail(user).start();
		} else {
			// Without activation, the user ends up activated with the current code.
			user.activate(user.getActivationCode());
		}
		userEmailChanged(user);
		ServerLogger.println("userEmailChanged: " + user.getName() + ", " + newEmail);
		return true;
	}

	public boolean sendPasswordCode(String name) {
		User user = users.get(name.toLowerCase());
		if (user != null) {
			// Replaces any earlier pending code.
			user.createPasswordCode();
			if (requireActivation) {
				ServerLogger.println("sendPasswordCode: " + user.getName());
				new SendPasswordCodeMail(user).start();
			} else // no mail is sent: the operator hands the code on
				ServerLogger.println("Password code for user \'" + name + "\' is: "
						+ user.getPasswordCode().intValue());
			return true;
		}
		return false;
	}

	public boolean changeUserPassword(String name, String passwordcode, String password) {
		User user = users.get(name.toLowerCase());
		if (user != null) {
			boolean changed = user.changePassword(passwordcode, password);
			if (changed) { 
				userPasswordChanged(user);
				ServerLogger.println("userPasswordChanged: " + user.getName());
			}
			return changed;
		}
		return false;
	}
	
	private void userGetActive(User user) {
		// The user is appended with rank set to the last index first, because bubbleUp moves the
		// user through swapRanks, which reads and rewrites ranks.
		inactiveUsers.remove(user);
		highscore.add(user);
		user.setRank(highscore.size()-1);
		bubbleUp(highscore.size()-1);
		user.setActive(true);
	}

	public synchronized void gameOverDuel(User user1, User user2) {
		// Guests are unrated, so a duel involving one changes nothing and calls no hook.
		if (user1 instanceof User.Guest || user2 instanceof User.Guest) return;

		boolean hasInactiveUsers = false;
		if (!user1.isActive()) {
			userGetActive(user1);
			hasInactiveUsers = true;
		}
		if (!user2.isActive()) {
			userGetActive(user2);
			hasInactiveUsers = true;
		}

		// user1 is the winner; sign records whether the winner started ahead (1) or behind (-1).
		int scorediff = user1.getScore() - user2.getScore();
		int sign = 1;
		if (scorediff < 0)
			sign = -1;
		scorediff = Math.abs(scorediff);

		int r = 0;
		// r grows by one for each doubling of the gap above 25: a gap of 100 gives 1+log2(4)=3,
		// and the cap of 7 is reached at a gap of 1600.
		if (scorediff >= 25)
			r = 1+(int) (Math.log ( (double)scorediff/25) / Math.log(2));
		if (r > 7)
			r = 7;

		// The winner gains exactly what the loser loses: 8-r when ahead, 8+r when behind, so a gap
		// of 100 gives +5/-5 or +11/-11.
		user1.addToScore(+8 - sign*r);
		user2.addToScore(-8 + sign*r);

		int oldrank1 = user1.getRank();
		int oldrank2 = user2.getRank();
		
		// The winner only gains and the loser only loses, so one direction each is enough; because
		// the comparison uses >=, equal scores do not swap.
		bubbleUp(user1.getRank());
		bubbleDown(user2.getRank());

		int[][] movedRanks;
		// Each pair is a span of highscore positions whose occupants may have changed: one merged
		// span in this case, otherwise the loser's old and new positions and the winner's old and
		// new positions.
		if (oldrank1 <= oldrank2 && user1.getRank() >= user2.getRank()) {
			movedRanks = new int[1][2];
			movedRanks[0][0]=Math.min(user2.getRank(), oldrank1);
			movedRanks[0][1]=Math.max(oldrank2,user1.getRank());
		}
		else {
			movedRanks = new int[2][2];
			movedRanks[0][0]=user2.getRank();
			movedRanks[0][1]=oldrank2;
			movedRanks[1][0]=oldrank1;
			movedRanks[1][1]=user1.getRank();
		}

		userScoreChanged(user1, user2, movedRanks, hasInactiveUsers);
	}

	public synchronized void gameOverGroups(ArrayList<User> group1, ArrayList<User> group2) {
		// Each pairing is rated as its own duel, with group1 members as winners, so the score hook
		// fires once per pair.
		for (User user1 : group1)
			for (User user2 : group2)
				gameOverDuel(user1, user2);
	}

	private synchronized void bubbleUp(int rank) {
		// Stops at the first neighbour with an equal or higher score, since everything above that
		// point is already sorted.
		for (int i=rank-1;i>=0;i--) {
			if (highscore.get(i).getScore() >= highscore.get(i+1).getScore())
				return;
			swapRanks(i, i+1);
		}
	}

	private synchronized void bubbleDown(int rank) {
		// Stops at the first neighbour with an equal or lower score, since everything below that
		// point is already sorted.
		for (int i=rank+1;i<highscore.size();i++) {
			if (highscore.get(i-1).getScore() >= highscore.get(i).getScore())
				return;
			swapRanks(i-1, i);
		}		
	}

	private synchronized void swapRanks(int rank1, int rank2) {
		User user1 = highscore.get(rank1);
		User user2 = highscore.get(rank2);
		highscore.set(rank1, user2);
		user2.setRank(rank1);
		highscore.set(rank2, user1);
		user1.setRank(rank2);
	}

	public String[][] getHighscore(int fromRank, int number) {
		// Shifts the window so it ends at the last entry when possible: with 10 entries, fromRank
		// 8 and number 5 become fromRank 5, giving rows for ranks 6 to 10 as {1-based rank, name,
		// score}.
		if (fromRank > highscore.size() - number)
			fromRank = highscore.size() - number;
		if (fromRank < 0)
			fromRank = 0;
		int realnumber = highscore.size()-fromRank;
		if (realnumber > number) realnumber = number;
		if (realnumber<=0) return new String[0][0];
		String[][] ret = new String[realnumber][];
		for (int i=0;i<ret.length;i++) {
			User user = highscore.get(fromRank + i);
			ret[i] = new String[] { ""+(fromRank+i+1), user.getName(), ""+user.getScore() };
		}
		return ret;
	}

	public String[][] getHighscore(String username, int maxlist) {
		User user = users.get(username.toLowerCase());
		int start = 0;
		// Starts five places above the user; unknown or still inactive users (rank -1) get a
		// negative start, which is clamped to the top.
		if (user != null) start = user.getRank() - 5;
		return getHighscore(start, maxlist);
	}

	public void closeAllConnections() {	
	}

	private class SendRegistrationMail extends Thread {
		private User user;

		public SendRegistrationMail(User user) {
			this.user = user;
		}

		public void run() {
			try {
				// The activation parameter is left empty for a user who is already activated when
				// the thread runs.
				URL url = new URL(FootConfig.REGISTRATION_URL + "to=" + URLEncoder.encode(user.getEmail(), "UTF-8") + "&username="
						+ URLEncoder.encode(user.getName(), "UTF-8") + "&activation="
						+ (user.isActivated() ? "" : user.getActivationCode() + ""));
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
					String result = reader.readLine();
					// Only a first line that is exactly "OK" counts as delivered; failures are
					// only logged, not reported to the caller.
					if (result == null || !result.equals("OK"))
						ServerLogger.error("Error sending mail: " + url.toString());
				}
			} catch (IOException e) {
				ServerLogger.error("Error sending mail: " + e);
			}
		}
	}

	private class SendPasswordCodeMail extends Thread {
		private User user;

		public SendPasswordCodeMail(User user) {
			this.user = user;
		}

		public void run() {
			try {
				// Reads the user's current password code when the thread runs, not when the thread
				// was started.
				URL url = new URL(FootConfig.PASSWORDCODE_URL + "to=" + URLEncoder.encode(user.getEmail(), "UTF-8") + "&username="
						+ URLEncoder.encode(user.getName(), "UTF-8") + "&passwordcode="
						+ user.getPasswordCode().intValue() + "");
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
					String result = reader.readLine();
					if (result == null || !result.equals("OK"))
						ServerLogger.error("Error sending password code mail to user " + user.getName());
				}
			} catch (IOException e) {
				ServerLogger.error("Error sending password code mail to user " + user.getName() + ": " + e.getClass().getName());
			}
		}
	}
}
