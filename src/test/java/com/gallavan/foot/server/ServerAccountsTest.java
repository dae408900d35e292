/*
 * Checks accounts, the lobby, high scores and client error reports against one server without
 * activation, shared by all tests of the class. Each test registers its own names, so their order
 * does not matter. Some results are checked through requests and some directly on the server's
 * UserManager. Persistence is checked by reading the users file again.
 */
package com.gallavan.foot.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavan.foot.FootConfig;
import com.gallavan.foot.MainPanel;
import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.messages.GameMessage.*;
import com.gallavan.utils.StringUtils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** The account and lobby jobs against a real server without activation. */
public class ServerAccountsTest {
	private static ServerFixture fixture;

	@BeforeClass
	public static void startServer() throws Exception {
		fixture = new ServerFixture(false);
	}

	private static String md5(String password) {
		return StringUtils.getMD5(password);
	}

	/**
	 * True when the name and MD5 password match an account, as isExists on GetUserResponse
	 * reports.
	 */
	private static boolean login(String name, String password) throws Exception {
		return ((GetUserResponse) fixture.request(new GetUser(name, md5(password)))).isExists();
	}

	/**
	 * Registers with an empty e-mail and fails the test if the server refuses.
	 */
	private static void register(String name, String password) throws Exception {
		assertTrue(((AddUserResponse) fixture.request(new AddUser(name, md5(password), ""))).isSuccessful());
	}

	@Test
	public void serverInfoSaysNoActivation() throws Exception {
		assertFalse(((GetServerInfoResponse) fixture.request(new GetServerInfo())).isActivationRequired());
	}

	@Test
	public void registerThenLoginAndTheAccountSurvivesARestart() throws Exception {
		register("Alice", "secret");
		// Names that differ only in case count as the same account: a second registration in lower
		// case is refused, and login in upper case succeeds.
		assertFalse(((AddUserResponse) fixture.request(new AddUser("alice", md5("other"), ""))).isSuccessful());
		GetUserResponse user = (GetUserResponse) fixture.request(new GetUser("ALICE", md5("secret")));
		assertTrue(user.isExists());
		// Without activation a new account is activated at once.
		assertTrue(user.isActivated());
		assertFalse(login("Alice", "wrong"));
		assertFalse(login("nobody", "secret"));

		// A new UserManagerFile reads the users file from disk, so a successful login proves the
		// account was saved, as after a restart.
		UserManagerFile reread = new UserManagerFile(false);
		assertTrue(reread.checkLogin("alice", md5("secret")));
	}

	@Test
	public void guestLoginNeedsNoAccount() throws Exception {
		// guest_42 logs in with any password and no account and is served as a User.Guest, while
		// guess_42 is refused.
		assertTrue(fixture.server.getUserManager().checkLogin("guest_42", "anything"));
		assertFalse(fixture.server.getUserManager().checkLogin("guess_42", "anything"));
		assertTrue(fixture.server.getUserManager().getUser("guest_42") instanceof User.Guest);
	}

	@Test
	public void passwordForgottenSetsANewPassword() throws Exception {
		register("Bob", "first");
		assertTrue(((SendPasswordCodeResponse) fixture.request(new SendPasswordCode("Bob"))).isSuccessful());
		assertFalse(((SendPasswordCodeResponse) fixture.request(new SendPasswordCode("nobody"))).isSuccessful());
		// Without activation no mail is sent, so the code is taken from the server's user object;
		// a wrong code, 1, is refused first.
		String code = fixture.server.getUserManager().getUser("Bob").getPasswordCode() + "";
		assertFalse(((ChangePasswordResponse) fixture.request(new ChangePassword("Bob", "1", md5("second")))).isSuccessful());
		assertTrue(((ChangePasswordResponse) fixture.request(new ChangePassword("Bob", code, md5("second")))).isSuccessful());
		assertTrue(login("Bob", "second"));
		assertFalse(login("Bob", "first"));
	}

	@Test
	public void accountChangesEmail() throws Exception {
		register("Carol", "pw1");
		ChangeEmailResponse r = (ChangeEmailResponse) fixture.authenticated("Carol", md5("pw1"), new ChangeEmail("carol@example.org"));
		assertTrue(r.isSuccessful());
		assertEquals("carol@example.org", ((GetUserResponse) fixture.request(new GetUser("Carol", md5("pw1")))).getEmail());
	}

	@Test
	public void fieldsAndGamesListTheLobby() throws Exception {
		boolean lobby = false;
		// The lobby field must be listed with a maximum of 0 players.
		for (MessageFieldInfo f : ((ListFieldsResponse) fixture.request(new ListFields())).getFields()) {
			if (f.getField().equals("com/gallavan/foot/chat/Lobby.foot"))
				lobby = f.getPlayersMax() == 0;
		}
		assertTrue(lobby);
		// The first listed game must be the main lobby.
		MessageGameInfo game = ((ListGamesResponse) fixture.request(new ListGames())).getGames().get(0);
		assertEquals(fixture.server.getMainLobby().getGameID(), game.getGameID());
	}

	@Test
	public void lobbyChatReachesEveryone() throws Exception {
		int lobby = fixture.server.getMainLobby().getGameID();
		// Guests authenticate with an empty password; both connections close at the end of the try
		// block.
		try (ServerFixture.Connection one = fixture.connect(new AuthenticationMessage("guest_1", ""), new VersionMessage("1.0.5.160"), new JoinGame(lobby));
				ServerFixture.Connection two = fixture.connect(new AuthenticationMessage("guest_2", ""), new VersionMessage("1.0.5.160"), new JoinGame(lobby))) {
			assertTrue(one.await(JoinGameResponse.class).isSuccessful());
			assertTrue(two.await(JoinGameResponse.class).isSuccessful());
			// Skips join events until the one naming the second guest arrives.
			while (!one.await(EventJoin.class).getUsername().equals("guest_2")) {
				// the first client sees the second one join
			}
			// Chat sent with -1 as the player number reaches the sender as well as the other
			// client.
			one.send(new ChatMessage(-1, "guest_1", "hello"));
			assertEquals("hello", one.await(ChatMessage.class).getText());
			assertEquals("hello", two.await(ChatMessage.class).getText());
		}
	}

	@Test
	public void highScoresPageAndSearch() throws Exception {
		UserManager users = fixture.server.getUserManager();
		// Builds twelve users where each of player0 to player10 beats the next one in a duel.
		// player0 wins once and never loses, so it heads the list at 1508.
		for (int i = 0; i < 12; i++) {
			users.addUser("player" + i, md5("x"), "");
		}
		for (int i = 0; i < 11; i++) {
			users.gameOverDuel(users.getUser("player" + i), users.getUser("player" + (i + 1)));
		}
		String[][] top = ((ListScoresResponse) fixture.request(new ListScores(0, 5))).getScores();
		assertEquals(5, top.length);
		assertArrayEquals(new String[] { "1", "player0", "1508" }, top[0]);
		// a page past the end is moved back so that it is full
		String[][] last = ((ListScoresResponse) fixture.request(new ListScores(10, 5))).getScores();
		assertEquals("8", last[0][0]);
		assertEquals("12", last[4][0]);
		// a search starts five ranks above the user
		String[][] found = ((ListScoresResponse) fixture.request(new ListScores("PLAYER9", 3))).getScores();
		assertEquals(users.getUser("player9").getRank() - 4 + "", found[0][0]);
		// the scores are saved
		assertTrue(new String(Files.readAllBytes(Paths.get(FootConfig.USER_FILE))).contains("player0"));
	}

	@Test
	public void clientExceptionIsLogged() throws Exception {
		// Sends the exception through the client's own reporting call. The loop then polls the
		// server's client exception log up to 50 times, 100 ms apart, because the report is not
		// written at once.
		MainPanel.sendClientException(new IllegalStateException("broken on the client"));
		String log = FootConfig.LOG_DIRECTORY_SERVER + "/" + FootConfig.SERVER_CLIENT_EXCEPTION_LOG_FILE;
		for (int i = 0; i < 50 && !new String(Files.readAllBytes(Paths.get(log))).contains("broken on the client"); i++) {
			Thread.sleep(100);
		}
		assertTrue(new String(Files.readAllBytes(Paths.get(log))).contains("broken on the client"));
	}
}
