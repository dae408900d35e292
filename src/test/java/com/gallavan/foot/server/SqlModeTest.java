/*
 * Runs the server in SQL mode and checks that users, scores, games and codes land in the database
 * tables and that fresh UserManagerSql instances read them back. The class setup puts the SQL
 * settings into FootConfig, recreates the tables from the schema file and only then starts the
 * fixture, so the server uses the database from the start. query reads results back as text over
 * its own connection, apart from the server's.
 */
package com.gallavan.foot.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeNoException;

import com.gallavan.foot.FootConfig;
import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.messages.GameMessage.*;
import com.gallavan.utils.StringUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SQL mode against the local MariaDB that .ci/run starts: database cookie_craft_test, user
 * cookie, password cookie, tables from server/cookie_craft.sql.
 */
public class SqlModeTest {
	private static ServerFixture fixture;

	@BeforeClass
	public static void createTablesAndStartServer() throws Exception {
		// These static settings must be set before the fixture creates the server and before any
		// UserManagerSql or StatisticsLoggerSql is made.
		FootConfig.SQL = true;
		FootConfig.SQL_URL = "jdbc:mysql://localhost/cookie_craft_test?useLocalSessionState=true";
		FootConfig.SQL_USER = "cookie";
		FootConfig.SQL_PWD = "cookie";
		try (Connection c = DriverManager.getConnection(FootConfig.SQL_URL, FootConfig.SQL_USER, FootConfig.SQL_PWD);
				Statement s = c.createStatement()) {
			// Dropping the three tables first gives each run empty tables. The schema is split on
			// semicolons, and only the pieces containing CREATE are run, so other statements in
			// the file are not executed.
			s.execute("DROP TABLE IF EXISTS `user`, `game`, `game_player`");
			for (String table : new String(Files.readAllBytes(Paths.get("server/cookie_craft.sql"))).split(";")) {
				if (table.contains("CREATE"))
					s.execute(table);
			}
		} catch (java.sql.SQLException e) {
			// Without a reachable database the assumption fails, and JUnit skips the class instead
			// of failing it.
			assumeNoException("no MariaDB here", e);
		}
		fixture = new ServerFixture(false);
	}

	/**
	 * Returns each row as its columns joined by commas and ended by a newline. A SQL NULL comes
	 * out as the text null, because StringBuilder appends a null String that way; the activation
	 * test relies on this.
	 */
	private static String query(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(FootConfig.SQL_URL, FootConfig.SQL_USER, FootConfig.SQL_PWD);
				Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql)) {
			StringBuilder rows = new StringBuilder();
			while (r.next()) {
				for (int i = 1; i <= r.getMetaData().getColumnCount(); i++)
					rows.append(r.getString(i)).append(i == r.getMetaData().getColumnCount() ? "\n" : ",");
			}
			return rows.toString();
		}
	}

	/**
	 * Every user in this class has the password pw.
	 */
	private static ServerFixture.Connection enter(String user, GameMessage request) throws Exception {
		return fixture.connect(new AuthenticationMessage(user, StringUtils.getMD5("pw")), new VersionMessage("1.0.5.160"), request);
	}

	@Test
	public void registeredUsersAreReadBackAfterARestart() throws Exception {
		assertTrue(((AddUserResponse) fixture.request(new AddUser("Erin", StringUtils.getMD5("pw"), ""))).isSuccessful());
		// The row keeps the name as registered and has active stored as false.
		assertEquals("Erin,false\n", query("SELECT name, active FROM user WHERE name = 'Erin'"));
		// A fresh UserManagerSql, made after the insert, checks the login by the lower-case name,
		// which shows the row is read back.
		assertTrue(new UserManagerSql(false).checkLogin("erin", StringUtils.getMD5("pw")));
	}

	@Test
	public void aWholeGameUpdatesTheScoresAndIsLogged() throws Exception {
		fixture.request(new AddUser("frank", StringUtils.getMD5("pw"), ""));
		fixture.request(new AddUser("grace", StringUtils.getMD5("pw"), ""));
		ServerFixture.Connection one = enter("frank", new CreateGame("com/gallavan/foot/fields/Volleyball.foot", "Volleyball", ""));
		ServerFixture.Connection two = enter("grace", new JoinGame(one.await(CreateGameResponse.class).getGameID()));
		two.await(JoinGameResponse.class);
		one.send(new Ready(0, true));
		two.send(new Ready(1, true));
		one.await(NewRound.class);
		one.send(new ClaimGameWin(3));
		two.send(new ClaimGameLoss(0));
		one.await(GameOver.class);

		// The winner's and loser's rows show 1508 and 1492, and the game row records two players
		// and no guests.
		assertEquals("frank,1508,true\ngrace,1492,true\n", query("SELECT name, score, active FROM user WHERE name IN ('frank', 'grace') ORDER BY name"));
		assertEquals("Volleyball,2,no\n", query("SELECT type, players, guests FROM game WHERE type = 'Volleyball'"));
		// game_player rows are ordered by seat and hold the rounds won as claimed (3 and 0) and
		// the score after the game.
		assertEquals("0,frank,3,1508,yes\n1,grace,0,1492,no\n", query("SELECT pos, name, roundsWon, scoreAfterGame, won FROM game_player WHERE name IN ('frank', 'grace') ORDER BY pos"));
		// A new manager reads the updated score and ranks the winner first in getHighscore(0, 1).
		UserManagerSql reread = new UserManagerSql(false);
		assertEquals(1508, reread.getUser("frank").getScore());
		assertEquals("frank", reread.getHighscore(0, 1)[0][1]);
	}

	@Test
	public void activationEmailAndPasswordAreStored() throws Exception {
		// true makes the manager require activation, so addUser stores an activation code.
		UserManagerSql users = new UserManagerSql(true);
		users.addUser("heidi", StringUtils.getMD5("pw"), "heidi@example.org");
		User heidi = users.getUser("heidi");
		assertEquals(heidi.getActivationCode() + "\n", query("SELECT activationCode FROM user WHERE name = 'heidi'"));
		assertTrue(users.activateUser("heidi", heidi.getActivationCode()));
		// Activation clears the stored code to NULL.
		assertEquals("null\n", query("SELECT activationCode FROM user WHERE name = 'heidi'"));

		users.changeUserEmail(heidi, "heidi@example.com");
		assertEquals("heidi@example.com\n", query("SELECT email FROM user WHERE name = 'heidi'"));
		users.sendPasswordCode("heidi");
		assertTrue(users.changeUserPassword("heidi", heidi.getPasswordCode() + "", StringUtils.getMD5("new")));
		assertTrue(new UserManagerSql(true).checkLogin("heidi", StringUtils.getMD5("new")));
	}

	@Test
	public void aClosedConnectionIsOpenedAgain() throws Exception {
		UserManagerSql users = new UserManagerSql(false);
		users.addUser("ivan", StringUtils.getMD5("pw"), "");
		// Closing the manager's connection directly makes the next calls start on a closed
		// connection. The password change and its stored MD5 show that the manager connected
		// again.
		users.dbConnection.close();
		users.sendPasswordCode("ivan");
		assertTrue(users.changeUserPassword("ivan", users.getUser("ivan").getPasswordCode() + "", StringUtils.getMD5("new")));
		assertEquals(StringUtils.getMD5("new") + "\n", query("SELECT password FROM user WHERE name = 'ivan'"));

		StatisticsLoggerSql statistics = new StatisticsLoggerSql();
		statistics.dbConnection.close();
		ArrayList<StatisticsLogger.PlayerInfo> players = new ArrayList<StatisticsLogger.PlayerInfo>();
		// A game whose only player is a guest is logged with guests set to yes.
		players.add(new StatisticsLogger.PlayerInfo(new User.Guest("guest_9"), 1, true));
		statistics.logGame("Rumble", players);
		assertEquals("Rumble,yes\n", query("SELECT type, guests FROM game WHERE type = 'Rumble'"));
	}
}
