/*
 * Persists users in two XML files: one holds the highscore list in rank order and the other holds
 * users who have not yet played a rated game. Both are loaded in the constructor and rewritten
 * whole after changes reported through the hooks. Each hook rewrites the file that holds the
 * affected user. Score changes rewrite the highscore file, and also the inactive file when a user
 * moved out of the inactive list.
 */
package com.gallavan.foot.server;

import com.gallavan.foot.FootConfig;
import com.gallavan.utils.StreamUtils;
import com.gallavan.xml.XMLDocument;
import com.gallavan.xml.XMLElement;
import com.gallavan.xml.XMLException;
import com.gallavan.xml.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class UserManagerFile extends UserManager {

	public UserManagerFile(boolean requireActivation) throws IOException, XMLException {
		super(requireActivation);

		XMLParser parser = new XMLParser();
		// The active file is required, so a missing file makes the constructor throw; ranks come
		// from file position, so the file must be in descending score order, as saveActiveUsers
		// writes it.
		readActiveUsersFromXML(parser.parse(StreamUtils.readXmlStream(new FileInputStream(FootConfig.USER_FILE))).getRootElement());
		try {
			// Only a missing inactive file is tolerated; parse errors still propagate.
			readInactiveUsersFromXML(parser.parse(StreamUtils.readXmlStream(new FileInputStream(FootConfig.USER_INACTIVE_FILE))).getRootElement());
		} catch (FileNotFoundException e) {
			// the inactive user file is optional
		}
	}
	
	private synchronized void saveActiveUsers() {
		try {
			XMLDocument xmldoc = new XMLDocument();
			xmldoc.setRootElement(writeUsersToXML(highscore));
			// FileWriter replaces the whole file with the serialised list.
			FileWriter fw = new FileWriter(new File(FootConfig.USER_FILE));
			fw.write(xmldoc.toString());
			fw.close();
		} catch (IOException e) {
			ServerLogger.error(e);
		}
	}

	private synchronized void saveInactiveUsers() {
		try {
			XMLDocument xmldoc = new XMLDocument();
			xmldoc.setRootElement(writeUsersToXML(inactiveUsers));
			FileWriter fw = new FileWriter(new File(FootConfig.USER_INACTIVE_FILE));
			fw.write(xmldoc.toString());
			fw.close();
		} catch (IOException e) {
			ServerLogger.error(e);
		}
	}

	private void saveActiveOrInactiveUsers(User user) {
		if (user.isActive()) {
			saveActiveUsers();
		} else {
			saveInactiveUsers();
		}
	}

	protected void userAdded(User newUser) {
		// Newly added users are always in inactiveUsers.
		saveInactiveUsers();
	}

	protected void userActivated(User activatedUser) {
		saveActiveOrInactiveUsers(activatedUser);
	}

	protected void userEmailChanged(User changedUser) {
		saveActiveOrInactiveUsers(changedUser);
	}

	protected void userPasswordChanged(User changedUser) {
		saveActiveOrInactiveUsers(changedUser);
	}

	protected void userScoreChanged(User user1, User user2, int[][] movedRanks, boolean hasInactiveUsers) {
		// A user who moved from inactiveUsers into highscore must also be removed from the
		// inactive file.
		if (hasInactiveUsers) saveInactiveUsers();
		saveActiveUsers();
	}

	private synchronized XMLElement writeUsersToXML(ArrayList<User> uList) {
		XMLElement rootElement = new XMLElement("users");
		Iterator<User> iter = uList.iterator();
		while (iter.hasNext()) {
			User user = iter.next();
			rootElement.addChildElement(user.toXML());
		}
		return rootElement;
	}

	private synchronized void readActiveUsersFromXML(XMLElement rootElement) {
		XMLElement[] userElements = rootElement.getChildElements();
		for (int i = 0; i < userElements.length; i++) {
			User user = new User(userElements[i]);
			user.setActive(true);
			users.put(user.getName().toLowerCase(), user);
			// A user without an email adds null to the set.
			emails.add(user.getEmail() == null ? null : user.getEmail().toLowerCase());
			// The rank is set before add, so it equals the index the user gets.
			user.setRank(highscore.size());
			highscore.add(user);
		}
	}

	private synchronized void readInactiveUsersFromXML(XMLElement rootElement) {
		XMLElement[] userElements = rootElement.getChildElements();
		for (int i = 0; i < userElements.length; i++) {
			User user = new User(userElements[i]);
			// Inactive users keep rank -1 until gameOverDuel moves them into highscore.
			user.setActive(false);
			users.put(user.getName().toLowerCase(), user);
			emails.add(user.getEmail() == null ? null : user.getEmail().toLowerCase());
			inactiveUsers.add(user);
		}
	}
	
}
