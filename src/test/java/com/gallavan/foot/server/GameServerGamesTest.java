/*
 * Plays games between two registered users on one shared server and checks how the server
 * sequences rounds, moves, draws, seats and endings. The class setup registers both users once.
 * Before each test, createGame has the first user create a game in seat 0 and the second join it
 * in seat 1, so every test starts from a fresh game with both players seated. Tests then send
 * messages on the two connections and await the expected replies; await skips any other messages
 * in between.
 */
package com.gallavan.foot.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavan.foot.FootConfig;
import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.messages.GameMessage.*;
import com.gallavan.utils.StringUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server's game rules (GameInfo) with two registered players on a real server. */
public class GameServerGamesTest {
	private static final String FIELD = "com/gallavan/foot/fields/Football.foot";
	private static ServerFixture fixture;
	private ServerFixture.Connection one, two;
	private int gameID;

	@BeforeClass
	public static void startServer() throws Exception {
		fixture = new ServerFixture(false);
		fixture.request(new AddUser("alice", StringUtils.getMD5("a"), ""));
		fixture.request(new AddUser("bob", StringUtils.getMD5("b"), ""));
	}

	/**
	 * Connects and sends login, version and the request in that order, as a client does, and
	 * leaves the connection open for later messages.
	 */
	private static ServerFixture.Connection enter(String user, String password, GameMessage request) throws Exception {
		return fixture.connect(new AuthenticationMessage(user, StringUtils.getMD5(password)), new VersionMessage("1.0.5.160"), request);
	}

	/** alice creates a game with a hint, bob joins it. */
	@Before
	public void createGame() throws Exception {
		one = enter("alice", "a", new CreateGame(FIELD, "Football", "a hint"));
		CreateGameResponse created = one.await(CreateGameResponse.class);
		assertTrue(created.isSuccessful());
		assertEquals(0, created.getPlayerNr());
		gameID = created.getGameID();
		two = enter("bob", "b", new JoinGame(gameID));
		assertEquals(1, two.await(JoinGameResponse.class).getPlayerNr());
	}

	/** Both are ready: the game starts with its first round. */
	private void start() throws Exception {
		// Both seats must be ready before the game starts; awaiting NewRound on both connections
		// makes sure each side is in the round before moves are sent.
		one.send(new Ready(0, true));
		two.send(new Ready(1, true));
		one.await(GameStart.class);
		one.await(NewRound.class);
		two.await(NewRound.class);
	}

	private void bothMove() throws Exception {
		// Sends an empty motion list with 0 as the last argument, which the tests treat as a move
		// for each seat.
		one.send(new Move(0, new ArrayList<MessageMotionInfo>(), 0));
		two.send(new Move(1, new ArrayList<MessageMotionInfo>(), 0));
	}

	@Test
	public void movesAreHeldUntilAllMovedThenGo() throws Exception {
		start();
		bothMove();
		// each client gets both moves, then Go
		int moved = one.await(Move.class).getPlayerNr() + one.await(Move.class).getPlayerNr();
		assertEquals(0 + 1, moved);
		one.await(Go.class);
		two.await(Go.class);
	}

	@Test
	public void roundAndGameWinAreScoredAndLogged() throws Exception {
		start();
		// Matching win and loss claims finish the round and start the next one.
		one.send(new ClaimRoundWin());
		two.send(new ClaimRoundLoss());
		one.await(NewRound.class);
		// both lose a round: a drawn round, the next one starts
		one.send(new ClaimRoundLoss());
		two.send(new ClaimRoundLoss());
		one.await(NewRound.class);
		// The winner claims 3 rounds won and the loser 1; the statistics log later shows roundswon
		// 3 for the winner.
		one.send(new ClaimGameWin(3));
		two.send(new ClaimGameLoss(1));
		one.await(GameOver.class);
		two.await(GameOver.class);

		UserManager users = fixture.server.getUserManager();
		assertTrue(users.getUser("alice").getScore() > User.startScore);
		assertTrue(users.getUser("bob").getScore() < User.startScore);
		String statistics = new String(Files.readAllBytes(new File(FootConfig.LOG_DIRECTORY_SERVER, FootConfig.STATISTICS_FILE).toPath()));
		assertTrue(statistics.contains("<player name=\"alice\" roundswon=\"3\""));
		// Ending with the closing tag shows the statistics file is left as complete XML after the
		// game is logged.
		assertTrue(statistics.trim().endsWith("</games>"));
		assertTrue(new File(FootConfig.LOG_DIRECTORY_SERVER, "games").list().length > 0);
	}

	@Test
	public void drawOfferedByBothEndsTheGameAtTheNextMove() throws Exception {
		start();
		one.send(new OfferDraw(0, true));
		two.send(new OfferDraw(1, true));
		int before = fixture.server.getUserManager().getUser("alice").getScore();
		bothMove();
		one.await(GameOver.class);
		// A draw agreed by both players leaves the score unchanged.
		assertEquals(before, fixture.server.getUserManager().getUser("alice").getScore());
	}

	@Test
	public void aDrawOfferEndsWithItsGame() throws Exception {
		start();
		one.send(new OfferDraw(0, true));
		one.send(new ClaimGameWin(1));
		two.send(new ClaimGameLoss(0));
		one.await(GameOver.class);
		// in the next game one offer is not both
		start();
		two.send(new OfferDraw(1, true));
		bothMove();
		one.await(Go.class);
	}

	@Test
	public void theGameLogIsClosedWithTheGame() throws Exception {
		one.close();
		two.close();
		// Waits up to 100 times 50 ms for the server to drop the game after both connections
		// close.
		for (int i = 0; i < 100 && fixture.server.getGame(gameID) != null; i++) {
			Thread.sleep(50);
		}
		// Lists this JVM's open file descriptors through the Linux /proc file system and fails if
		// any still points at a file ending in an underscore, the game ID and .log. A descriptor
		// that closes while it is being read raises NoSuchFileException and is skipped.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				assertFalse(Files.readSymbolicLink(fd.toPath()).toString().endsWith("_" + gameID + ".log"));
			} catch (java.nio.file.NoSuchFileException gone) {
			}
		}
	}

	@Test
	public void aPlayerLeavingLetsTheOtherWin() throws Exception {
		start();
		two.close();
		// Closing the second connection tells the remaining player who left; that player can then
		// claim the win alone.
		assertEquals("bob", one.await(EventLeave.class).getUsername());
		one.send(new ClaimGameWin(0));
		one.await(GameOver.class);
	}

	@Test
	public void inconsistentClaimsAreOutOfSync() throws Exception {
		start();
		// Both players claiming the same round is inconsistent, so the server ends the game
		// instead of starting a round.
		one.send(new ClaimRoundWin());
		two.send(new ClaimRoundWin());
		// the game is closed: both connections end
		assertClosed(one);
		assertClosed(two);
	}

	@Test
	public void seatsChangeBetweenGames() throws Exception {
		// bob leaves his seat for the spectators, then takes it again
		two.send(new ChangePlayerNr(-1));
		assertEquals(-1, two.await(ChangePlayerNr.class).getNewPlayerNr());
		assertEquals(1, fixture.server.getGame(gameID).getSpectators().size());
		// a taken seat is refused: alice stays in seat 0
		two.send(new ChangePlayerNr(0));
		two.send(new ChangePlayerNr(1));
		assertEquals(1, two.await(ChangePlayerNr.class).getNewPlayerNr());
		assertEquals(0, fixture.server.getGame(gameID).getSpectators().size());
	}

	/**
	 * Reads until the server closes the socket. SocketTimeoutException is also an IOException, so
	 * it must be caught first and rethrown: a read that times out after the fixture's 10 s means
	 * the connection stayed open.
	 */
	private static void assertClosed(ServerFixture.Connection c) throws Exception {
		try {
			while (true) {
				c.read();
			}
		} catch (java.net.SocketTimeoutException e) {
			throw e;
		} catch (java.io.IOException e) {
			// closed by the server
		}
	}
}
