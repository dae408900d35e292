/*
 * Holds one account: credentials, email, rating score, a random activation code and an optional
 * one-time password-reset code, plus the rank and active flag that the manager keeps in memory.
 * Activation and password reset both work the same way: a random code is issued and later accepted
 * back. The XML form stores an activation code only while the account is unactivated, so an absent
 * code means activated on reload. Guest stands for unregistered names; it always reports itself
 * activated and a zero score.
 */
package com.gallavan.foot.server;

import com.gallavan.xml.XMLElement;

import java.security.SecureRandom;

public class User {

	/**
	 * Initial rating for accounts created without an explicit score.
	 */
	public static final int startScore = 1500;

	private String name;
	private String password;
	private String email;
	private int score = startScore;
	private boolean activated = false;
	/**
	 * Meaningful only while activated is false; it is regenerated each time deactivate runs.
	 */
	private int activationCode;
	/**
	 * Set once the user is in the manager's highscore list, which is separate from activated
	 * (email confirmation).
	 */
	private boolean active = false;
	/**
	 * Null means no reset is pending.
	 */
	private Integer passwordCode = null;
	/**
	 * Stays -1 until the user enters highscore; after that it is the user's zero-based index in
	 * that list, kept in step by the manager.
	 */
	private int rank = -1;
	
	public User(String name, String password, String email, boolean activated, int activationCode, int score, boolean active) {
		this.name = name;
		this.password = password;
		this.email = email;
		this.activated = activated;
		this.activationCode = activationCode;
		this.score = score;
		this.active = active;
	}

	public User(String name, String password, String email) {
		this.name = name;
		this.password = password;
		this.email = email;
		// New accounts start unactivated with a fresh code.
		deactivate();
	}

	private int getRandom5() {
		// Yields a value from 10000 to 109999 inclusive, using a new SecureRandom on each call.
		return new SecureRandom().nextInt(100000) + 10000;
	}

	private void deactivate() {
		activationCode = getRandom5();
		activated = false;
	}

	public User(XMLElement xmlElement) {
		fromXML(xmlElement);
	}

	public String getName() {
		return name;
	}

	public void createPasswordCode() {
		passwordCode = getRandom5();
	}

	public Integer getPasswordCode() {
		return passwordCode;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Compares decimal text, so "12345" matches 12345 but "012345" does not; the given code must
	 * not be null, and success clears the code so it works only once.
	 */
	public boolean changePassword(String passwordCode, String password) {
		if (this.passwordCode == null)
			return false;
		if (passwordCode.equals("" + this.passwordCode.intValue())) {
			this.password = password;
			this.passwordCode = null;
			return true;
		} else
			return false;
	}

	public String getEmail() {
		return email;
	}

	public void changeEmail(String newEmail, boolean doActivation) {
		this.email = newEmail;
		if (doActivation)
			deactivate();
	}

	public int getScore() {
		return score;
	}

	public void addToScore(int score) {
		this.score += score;
	}

	public boolean isActivated() {
		return activated;
	}

	public int getActivationCode() {
		return activationCode;
	}

	/**
	 * Returns the resulting state, so an already activated user gets true even for a wrong code.
	 */
	public boolean activate(int activationCode) {
		if (activationCode == this.activationCode)
			activated = true;
		return activated;
	}
	
	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}

	public XMLElement toXML() {
		XMLElement user = new XMLElement("user");
		user.setAttribute("name", name);
		user.setAttribute("password", password);
		user.setAttribute("email", email);
		user.setAttribute("score", "" + score);
		// Activated users are written without a code, which fromXML reads back as activated.
		if (!activated)
			user.setAttribute("activationCode", ""+activationCode);
		return user;
	}

	public void fromXML(XMLElement user) {
		name = user.getAttribute("name");
		password = user.getAttribute("password");
		email = user.getAttribute("email");
		// Integer.parseInt throws NumberFormatException when score is missing or not numeric.
		score = Integer.parseInt(user.getAttribute("score"));
		String sActivationCode = user.getAttribute("activationCode");
		if (sActivationCode == null)
			activated = true; // no stored activation code means the user is activated
		else {
			activated = false;
			activationCode = Integer.parseInt(sActivationCode);
		}
	}

	public String toString() {
		String activationCodeText = activated ? "null" : "" + activationCode;
		return name + ", " + password + ", " + email + ", " + activationCodeText + ", "+ score + ", " + activated +", " + active;
	}

	public boolean isGuest() {
		return this instanceof Guest;
	}

	public static class Guest extends User {
		public Guest(String name) {
			// Guests have a null password and email; super still runs deactivate, but the
			// isActivated override ignores that.
			super(name, null, null);
		}

		public boolean isActivated() {
			return true;
		}

		public int getScore() {
			return 0;
		}
	}

}
