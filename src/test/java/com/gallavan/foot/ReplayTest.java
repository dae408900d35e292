/*
 * Plays a two-seat Football game through a server fixture and then replays the log the server
 * wrote. The game runs from creation and join through Ready, one move and matching win/loss claims
 * to GameOver. The log is then loaded into a replay window, and the test waits up to ten seconds
 * for Go to be enabled. It checks the recorded move, presses Go and waits for ball 0 to leave its
 * starting x of 150.
 */
package com.gallavan.foot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallavan.foot.messages.GameMessage.*;
import com.gallavan.foot.physics.World;
import com.gallavan.foot.server.ServerFixture;
import com.gallavan.utils.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.junit.Test;

/** A game recorded by the server is played back by the replay panel. */
public class ReplayTest {
	private static final String FIELD = "com/gallavan/foot/fields/Football.foot";

	@Test
	public void recordedGameIsSimulatedAndSteppedThrough() throws Exception {
		ServerFixture fixture = new ServerFixture(false);
		ServerFixture.Connection one = fixture.connect(new AuthenticationMessage("guest_1", ""), new VersionMessage("1.0.5.160"), new CreateGame(FIELD, "Football", ""));
		int gameID = one.await(CreateGameResponse.class).getGameID();
		ServerFixture.Connection two = fixture.connect(new AuthenticationMessage("guest_2", ""), new VersionMessage("1.0.5.160"), new JoinGame(gameID));
		two.await(JoinGameResponse.class);
		one.send(new Ready(0, true));
		two.send(new Ready(1, true));
		one.await(NewRound.class);
		// Both moves carry the checksum of the same field file the game was created with.
		double checkSum = World.loadWorld(FIELD, false).calculateCheckSum();
		ArrayList<MessageMotionInfo> motions = new ArrayList<MessageMotionInfo>();
		// Ball 0 gets motion (5, 0), and player two sends an empty list. The replay's first round
		// should therefore hold one world whose first ball has x motion 5.
		motions.add(new MessageMotionInfo(0, new Point2D.Float(5, 0)));
		one.send(new Move(0, motions, checkSum));
		two.send(new Move(1, new ArrayList<MessageMotionInfo>(), checkSum));
		one.await(Go.class);
		one.send(new ClaimGameWin(1));
		two.send(new ClaimGameLoss(0));
		one.await(GameOver.class);

		File log = null;
		// Picks the file whose name ends in "_<gameID>.log", since the games folder may also hold
		// logs of other games.
		for (File f : new File(FootConfig.LOG_DIRECTORY_SERVER, "games").listFiles()) {
			if (f.getName().endsWith("_" + gameID + ".log"))
				log = f;
		}
		// as the client's replay=FILE opens it
		WindowReplay window = new WindowReplay(new FileInputStream(log));
		ReplayPanel replay = (ReplayPanel) window.getContentPane().getComponent(0);
		// Polls in 100 ms steps, at most 100 times, until the replay panel enables Go.
		for (int i = 0; i < 100 && !replay.buttonGo.isEnabled(); i++) {
			Thread.sleep(100);
		}
		assertTrue(replay.buttonGo.isEnabled());
		assertEquals(1, replay.worlds.size());
		assertEquals(1, replay.worlds.get(0).size());
		assertEquals(5, replay.worlds.get(0).get(0).first.getBalls().get(0).getMotion().x, 0.001);

		replay.actionPerformed(new ActionEvent(replay.buttonGo, 0, "go"));
		for (int i = 0; i < 100 && replay.guiCoordinator.getWorld().getBalls().get(0).getPosition().x == 150; i++) {
			Thread.sleep(100);
		}
		assertTrue(replay.guiCoordinator.getWorld().getBalls().get(0).getPosition().x > 150);
		window.dispose();
	}
}
