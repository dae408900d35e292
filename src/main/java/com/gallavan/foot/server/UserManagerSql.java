/*
 * Saves user-account changes to an SQL `user` table and loads every account from it when built.
 * The constructor opens a connection, prepares one statement per kind of change, then fills the
 * inherited users, emails, highscore and inactiveUsers collections from the table. Each protected
 * hook runs its SQL helper up to TRIALS times. From the second attempt on, connectToDBIfClosed
 * rebuilds the connection and statements first. Only when every attempt fails is the last
 * SQLException logged. All prepared statements hang on the one shared connection, so a reconnect
 * replaces them together.
 */
package com.gallavan.foot.server;

import com.gallavan.foot.FootConfig;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class UserManagerSql extends UserManager {

	public UserManagerSql(boolean requireActivation) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		super(requireActivation);
		// A connect failure is logged and the connection closed rather than thrown, so the manager
		// is still built. readUsersFromSql catches its own errors and keeps the rows read up to
		// that point.
		try {
			connectToDB();
			readUsersFromSql();
		} catch (Exception e) {
			ServerLogger.error(e);
			closeAllConnections();
		}
	}

	/**
	 * Shared by all prepared statements below; it is replaced each time connectToDB runs.
	 */
	Connection dbConnection = null;

	PreparedStatement updatePassword;

	PreparedStatement updateEmail;

	PreparedStatement updateActivationCode;

	PreparedStatement updateScore;

	PreparedStatement updateActive;

	PreparedStatement insertUser;
	
	/**
	 * The connection settings come from FootConfig. Each statement is prepared on the new
	 * connection, so calling this method also rebuilds all statements after a reconnect.
	 */
	private void connectToDB() throws SQLException, IOException {
		dbConnection = DriverManager.getConnection(FootConfig.SQL_URL,
				FootConfig.SQL_USER, FootConfig.SQL_PWD);
		if (dbConnection.isClosed())
			throw new IOException("Error: couldn't connect to SQL databele.");
		updatePassword = dbConnection
				.prepareStatement("UPDATE `user` SET `password` = (?) WHERE `name` = (?) LIMIT 1");
		updateEmail = dbConnection
				.prepareStatement("UPDATE `user` SET `email` = (?), `activationCode` = (?) WHERE `name` = (?) LIMIT 1");
		updateActivationCode = dbConnection
				.prepareStatement("UPDATE `user` SET `activationCode` = (?) WHERE `name` = (?) LIMIT 1");
		// Writing a score also marks the user active, stored as the text 'true', the same form
		// readUsersFromSql compares against.
		updateScore = dbConnection
				.prepareStatement("UPDATE `user` SET `score` = (?), `active` = 'true' WHERE `name` = (?) LIMIT 1");
		updateActive = dbConnection
				.prepareStatement("UPDATE `user` SET `active` = (?) WHERE `name` = (?) LIMIT 1");
		// The values are positional with no column list, in the order name, password, email,
		// activationCode, score, active, as bound in userAddedSQL.
		insertUser = dbConnection
				.prepareStatement("INSERT INTO `user` VALUES ((?), (?), (?), (?), (?), (?))");
	}

	/**
	 * Attempts per hook. With 3, the first try reuses the current connection and the second and
	 * third reconnect before running.
	 */
	public static int TRIALS = 3;

	/**
	 * On trial 0 it reconnects only if the connection reports closed. On any later trial it closes
	 * and replaces an open connection too, so a connection that failed a statement is swapped even
	 * if isClosed says false. Reconnect errors are logged, not thrown, so the caller's next
	 * statement fails and uses up that attempt.
	 */
	public void connectToDBIfClosed(int trial) {
		try {
			if (trial >= 1 || dbConnection.isClosed()) {
				try {
					// Close errors are ignored because the connection is replaced right after.
					if (!dbConnection.isClosed())
						dbConnection.close();
				} catch (Exception e) {
				}
				connectToDB();
			}
		} catch (Exception e) {
			ServerLogger.error(e);
			ServerLogger.error("Reconnect to SQL database failed!");
		}
	}

	/**
	 * Retry pattern shared by every hook: return on the first success, keep the latest
	 * SQLException, and log it with the user only after all TRIALS attempts fail.
	 */
	protected void userAdded(User user) {
		SQLException e = null;
		for (int i = 0; i < TRIALS; i++) {
			connectToDBIfClosed(i);
			try {
				userAddedSQL(user);
				return;
			} catch (SQLException e2) {
				e = e2;
			}
		}
		ServerLogger.error(e);
		ServerLogger.error("sql: failed to log userAdded: " + user);
	}

	private void userAddedSQL(User user) throws SQLException {
		insertUser.clearParameters();
		insertUser.setString(1, user.getName());
		insertUser.setString(2, user.getPassword());
		insertUser.setString(3, user.getEmail());
		// An activated user is stored with a NULL activation code; readUsersFromSql relies on that
		// NULL to restore isActivated.
		if (user.isActivated())
			insertUser.setNull(4, Types.INTEGER);
		else
			insertUser.setInt(4, user.getActivationCode());
		insertUser.setInt(5, user.getScore());
		// Concatenation stores the flag as the text "true" or "false".
		insertUser.setString(6, "" + user.isActive());
		insertUser.executeUpdate();
	}

	protected void userActivated(User user) {
		SQLException e = null;
		for (int i = 0; i < TRIALS; i++) {
			connectToDBIfClosed(i);
			try {
				userActivatedSQL(user);
				return;
			} catch (SQLException e2) {
				e = e2;
			}
		}
		ServerLogger.error(e);
		ServerLogger.error("sql: failed to log userActivated: " + user);
	}

	private void userActivatedSQL(User user) throws SQLException {
		updateActivationCode.clearParameters();
		// Setting the code to NULL is what marks the user as activated in the table.
		updateActivationCode.setNull(1, Types.INTEGER);
		updateActivationCode.setString(2, user.getName());
		updateActivationCode.executeUpdate();
	}

	protected void userEmailChanged(User user) {
		SQLException e = null;
		for (int i = 0; i < TRIALS; i++) {
			connectToDBIfClosed(i);
			try {
				userEmailChangedSQL(user);
				return;
			} catch (SQLException e2) {
				e = e2;
			}
		}
		ServerLogger.error(e);
		ServerLogger.error("sql: failed to log userEmailChanged: " + user);
	}

	private void userEmailChangedSQL(User user) throws SQLException {
		updateEmail.clearParameters();
		updateEmail.setString(1, user.getEmail());
		// The activation state is written along with the email, using the same NULL rule as
		// userAddedSQL.
		if (user.isActivated())
			updateEmail.setNull(2, Types.INTEGER);
		else
			updateEmail.setInt(2, user.getActivationCode());
		updateEmail.setString(3, user.getName());
		updateEmail.executeUpdate();
	}

	protected void userPasswordChanged(User user) {
		SQLException e = null;
		for (int i = 0; i < TRIALS; i++) {
			connectToDBIfClosed(i);
			try {
				userPasswordChangedSQL(user);
				return;
			} catch (SQLException e2) {
				e = e2;
			}
		}
		ServerLogger.error(e);
		ServerLogger.error("sql: failed to log userPasswordChanged: " + user);
	}

	private void userPasswordChangedSQL(User user) throws SQLException {
		updatePassword.clearParameters();
		updatePassword.setString(1, user.getPassword());
		updatePassword.setString(2, user.getName());
		updatePassword.executeUpdate();
	}

	protected void userScoreChanged(User winner, User loser, int[][] movedRanks,
			boolean hasInactiveUsers) {
		SQLException e = null;
		for (int i = 0; i < TRIALS; i++) {
			connectToDBIfClosed(i);
			try {
				userScoreChangedSQL(winner, loser);
				return;
			} catch (SQLException e2) {
				e = e2;
			}
		}
		ServerLogger.error(e);
		ServerLogger.error("sql: failed to log userScoreChanged:\n" + "winner: "
				+ winner + "\n" + "loser: " + loser);
	}

	private void userScoreChangedSQL(User winner, User loser)
			throws SQLException {
		// Winner and loser are written as two updates on one reused statement. If the loser's
		// update fails, the retry rewrites the winner's same score as well.
		updateScore.clearParameters();
		updateScore.setInt(1, winner.getScore());
		updateScore.setString(2, winner.getName());
		updateScore.executeUpdate();
		updateScore.clearParameters();
		updateScore.setInt(1, loser.getScore());
		updateScore.setString(2, loser.getName());
		updateScore.executeUpdate();
	}

	/**
	 * Rows come highest score first, and users are keyed by their lower-cased name.
	 */
	private synchronized void readUsersFromSql() {
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = dbConnection.createStatement();
			rs = stmt
					.executeQuery("select name, password, email, activationCode, score, active from user order by score desc");
			while (rs.next()) {
				String name = rs.getString(1);
				String password = rs.getString(2);
				String email = rs.getString(3);
				// A NULL code means activated. getInt is read only otherwise, since it would turn
				// NULL into 0.
				boolean isActivated = rs.getString(4) == null;
				int activationCode = 0;
				if (!isActivated)
					activationCode = rs.getInt(4);
				int score = rs.getInt(5);
				boolean active = rs.getString(6).equals("true");
				User user = new User(name, password, email, isActivated,
						activationCode, score, active);
				users.put(user.getName().toLowerCase(), user);
				emails.add(user.getEmail());
				if (active) {
					// Rank is the index at insertion. With active scores 90, 70, 50 in that order,
					// they get ranks 0, 1, 2; inactive users get no rank.
					user.setRank(highscore.size());
					highscore.add(user);
				} else
					inactiveUsers.add(user);
			}
		} catch (Exception e) {
			ServerLogger.error(e);

		} finally {
			// The result set and statement are closed in separate try blocks, so a failure closing
			// one still lets the other close.
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException sqlEx) {
			} // ignore

			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException sqlEx) {
			} // ignore
		}
	}

	public void closeAllConnections() {
		try {
			if (dbConnection != null)
				dbConnection.close();
		} catch (SQLException e) {
		}
	}
}
