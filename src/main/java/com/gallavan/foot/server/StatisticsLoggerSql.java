package com.gallavan.foot.server;

import com.gallavan.foot.FootConfig;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/** Save finished games and their players to an SQL database.
 */
public class StatisticsLoggerSql extends StatisticsLogger 
{

	/** how often the code will try to do an sql operation before giving up */
	public static int TRIALS = 3;

	/**
	 * Stays closed if the constructor failed to connect; the first logGame attempt then
	 * reconnects.
	 */
	Connection dbConnection = null;
	PreparedStatement getLastGameId;
	PreparedStatement insertGame;
	PreparedStatement insertGamePlayer;

	public StatisticsLoggerSql()
	{
		try
		{
			connectToDB();
		} catch (Exception e)
		{
			ServerLogger.error(e);
			// A failed initial connection is not fatal: it is logged and the connection released.
			closeAllConnections();
		}
	}

	/** connect to SQL database as described in {@link FootConfig}. Initialize PreparedStatements */
	public void connectToDB() throws SQLException, IOException
	{
		dbConnection = DriverManager.getConnection(FootConfig.SQL_URL, FootConfig.SQL_USER, FootConfig.SQL_PWD);
		if (dbConnection.isClosed()) throw new IOException("Error: couldn't connect to SQL databele.");
		// set auto commit to false, each game is committed as one transaction
		dbConnection.setAutoCommit(false);
		// prevent stuff like dirty reads and non-repeatable reads
		dbConnection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		// initialize prepared statements for the game log operations
		getLastGameId = dbConnection.prepareStatement("SELECT `id` FROM `game` ORDER BY `id` DESC LIMIT 1");
		insertGame = dbConnection.prepareStatement("INSERT INTO `game` (`id` ,`date` ,`type` ,`players` ,`guests`) VALUES ((?), (?), (?), (?), (?))");
		insertGamePlayer = dbConnection.prepareStatement("INSERT INTO `game_player` (`gameId` ,`pos` ,`name` ,`roundsWon` ,`scoreAfterGame` ,`won`) VALUES ((?), (?), (?), (?), (?), (?))");
	}
	
	/**
	 * Reconnect to SQL database if it's closed or if this is not the first trial.
	 */
	public void connectToDBIfClosed(int tryNumber)
	{
		// if this was not the first trial or the db connection is closed, try to reconnect
		try
		{
			// Reconnects when the connection is missing or closed, and on every retry even if it
			// looks open.
			if (tryNumber >= 1 || dbConnection == null || dbConnection.isClosed())
			{
				try
				{
					// If dbConnection is null this throws, which the catch swallows, so it still
					// reaches connectToDB.
					if (!dbConnection.isClosed()) dbConnection.close();
				} catch (Exception e)
				{
					// if we couldn't even close the connection just quickly reconnect...
				}
				// A failed reconnect is logged, not thrown, so logGame still makes its attempt and
				// counts it as a trial.
				connectToDB();
			}
		} catch (Exception e)
		{
			ServerLogger.error(e);
			ServerLogger.error("Reconnect to SQL database failed!");
		}		
	}

	/**
	 * Log the game and each of its players, retrying up to {@link #TRIALS} times.
	 */
	public void logGame(String gameType, ArrayList<PlayerInfo> playerInfos)
	{
	    SQLException lastException = null;
    	int trials = 0;
    	// Only SQLException is retried. Other exceptions propagate to the caller.
    	while (trials<TRIALS)
        {
            // test if we need to reconnect to the SQL database
            connectToDBIfClosed(trials);
            // try to log the game
        	try
        	{
                logGameSQL(gameType, playerInfos);
                // everything is ok
                return;
            }
        	catch (SQLException e) {
            	lastException = e;
            	trials++;
            	// the rows of the failed try must not be committed with the next game
            	try { dbConnection.rollback(); } catch (Exception re) {}
            }
        }
    	// trials failed
        ServerLogger.error(lastException);
        // After TRIALS failures, the game is written to the error log as XML so its data is still
        // recorded.
        ServerLogger.error("sql: failed to log game:\n"+createGameXml(gameType, playerInfos).toString());
	}
	
	private void logGameSQL(String gameType, ArrayList<PlayerInfo> playerInfos) throws SQLException
	{
		// New ID is the highest existing ID plus one, e.g. 41 gives 42. An empty table starts at
		// 1.
		ResultSet rs = getLastGameId.executeQuery();
		int gameId;
		if (rs.next())
		{
			gameId = rs.getInt(1) + 1;
		} else // first game
		{
			gameId = 1;
		}
		Timestamp gameDate = new Timestamp(GregorianCalendar.getInstance().getTimeInMillis());
		boolean guests = false;
		for (PlayerInfo playerInfo: playerInfos)
		{
			User user = playerInfo.getUser();
			if (user.isGuest())
			{
				guests = true;
				break;
			}
		}
		insertGame.setInt(1, gameId);
		insertGame.setTimestamp(2, gameDate);
		insertGame.setString(3, gameType);
		insertGame.setInt(4, playerInfos.size());
		insertGame.setString(5, guests ? "yes" : "no");
		insertGame.executeUpdate();

		// 0-based position of the player in the list order.
		short pos = 0;
		for (PlayerInfo playerInfo : playerInfos)
		{
			User user = playerInfo.getUser();
			String won = playerInfo.hasWon() ? "yes" : "no";
			insertGamePlayer.setInt(1, gameId);
			insertGamePlayer.setShort(2, pos);
			insertGamePlayer.setString(3, user.getName());
			insertGamePlayer.setInt(4, playerInfo.getRoundsWon());
			insertGamePlayer.setInt(5, user.getScore());
			insertGamePlayer.setString(6, won);
			// Player rows are batched and sent in one executeBatch.
			insertGamePlayer.addBatch();
			pos++;
		}
		insertGamePlayer.executeBatch();
		// Auto-commit is off, so the game row and its player rows become visible together only at
		// this commit.
		dbConnection.commit();
	}

	public void closeAllConnections()
	{
		try {
			if (dbConnection != null) dbConnection.close();
		} catch (SQLException e) {
		}
	}
}
