/*
 * Loads each shipped field into a GuiCoordinator whose ServerCommunication writes into a byte
 * buffer instead of a socket. Each test feeds it join, game-start and new-round events, sets a
 * ball's motion and runs WorldDynamics on this thread with the field's game control. Results are
 * read from ball owners, death flags and scores, and from the messages the control wrote, which
 * are decoded back with GameMessage.parse. The buffer belongs to the test instance, so claims
 * accumulate across shots until it is reset.
 */
package com.gallavan.foot.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.Circle;
import com.gallavan.foot.physics.World;
import com.gallavan.foot.physics.WorldDynamics;
import com.gallavan.foot.physics.Zone;

import java.awt.geom.Point2D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Plays each shipped field through its control, as a client does: the control that GuiCoordinator
 * loads, the simulation of WorldDynamics, and the claims the control sends to the server.
 */
public class GameModesTest {
	/**
	 * Receives every message the coordinator sends. claims() decodes it from the start each time,
	 * so assertions list all claims sent so far, in order.
	 */
	private ByteArrayOutputStream sent = new ByteArrayOutputStream();
	private GuiCoordinator game;

	/** Joins both seats, starts the game and the first round, as the server's messages do. */
	private void start(String field, int playerNr) {
		World world = World.loadWorld("com/gallavan/foot/fields/" + field + ".foot", false);
		ServerCommunication server = new ServerCommunication(null, null, new DataOutputStream(sent), false);
		game = new GuiCoordinator(world, field, field, playerNr, "p" + playerNr, server);
		// Math.max(1, …) sends at least one join even for a field that reports zero players. Seat
		// p gets name "p"+p and the value p+1.
		for (int p = 0; p < Math.max(1, world.getNumberOfPlayers()); p++) {
			game.eventJoin(new GameMessage.EventJoin(p, "p" + p, 1500, p + 1));
		}
		game.eventGameStart(new GameMessage.GameStart());
		game.eventNewRound(new GameMessage.NewRound());
	}

	private Ball ball(int index) {
		return game.getWorld().getBalls().get(index);
	}

	/** Gives a ball its motion and runs the simulation to its end. */
	private void shoot(int index, double mx, double my) {
		ball(index).setMotion(mx, my);
		// run is called directly, so the shot and the control's reaction have finished when shoot
		// returns.
		new WorldDynamics(game.getWorld(), game.getGameControl(), false, null, null).run();
	}

	/** The claims the control sent so far, by class name. */
	private List<String> claims() throws Exception {
		List<String> names = new ArrayList<String>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
		// available() on a ByteArrayInputStream is the exact unread count, so the loop stops after
		// the last written message.
		while (in.available() > 0) {
			names.add(GameMessage.parse(in).getClass().getSimpleName());
		}
		return names;
	}

	private void assertClaims(String... expected) throws Exception {
		assertEquals(java.util.Arrays.asList(expected), claims());
	}

	@Test
	public void footballGoalWinsTheRoundAndTheLastGoalTheGame() throws Exception {
		start("Football", 0);
		assertTrue(game.getGameControl() instanceof FootballControl);
		shoot(4, 10, 0);
		assertClaims("ClaimRoundWin");
		assertEquals(1, game.getPlayerList().getScore(0));

		game.eventNewRound(new GameMessage.NewRound());
		// The first goal left the score at 1 and sent only ClaimRoundWin. With the score set to 2,
		// the next goal must also send ClaimGameWin.
		game.getPlayerList().setScore(0, 2);
		shoot(4, 10, 0);
		assertClaims("ClaimRoundWin", "ClaimGameWin");
	}

	@Test
	public void footballGoalIsALossForTheOtherSide() throws Exception {
		start("Football", 1);
		shoot(4, 10, 0);
		assertClaims("ClaimRoundLoss");
	}

	@Test
	public void iceHockeyScoresWhenThePuckStaysInAGoal() throws Exception {
		start("IceHockey", 0);
		Ball puck = ball(4);
		// A shot with motion 4 sends no claim and leaves the puck unmovable. A zero shot then runs
		// the simulation again with the puck where it stopped, which brings the round win.
		shoot(4, 4, 0);
		assertClaims();
		assertFalse(game.getGameControl().mayMove(puck));
		shoot(4, 0, 0);
		assertClaims("ClaimRoundWin");
	}

	@Test
	public void volleyballPointWhenTheBallStaysOnOneSide() throws Exception {
		start("Volleyball", 0);
		shoot(4, 0, 0);
		assertClaims();
		shoot(4, 0, 0);
		assertClaims("ClaimRoundLoss");
	}

	@Test
	public void paintballWinsWhenAllOtherBallsAreTurned() throws Exception {
		start("Paintball", 0);
		assertFalse(game.getGameControl().mayMove(ball(2)));
		shoot(2, 330 / 33.4, -50 / 33.4);
		assertEquals(0, ball(4).getPlayer());
		assertClaims();
		shoot(3, 330 / 35.5, 130 / 35.5);
		assertEquals(0, ball(5).getPlayer());
		assertClaims("ClaimRoundWin");
	}

	@Test
	public void paintballFastTurnsTheNearestBulletToo() throws Exception {
		start("PaintballFast", 0);
		shoot(2, 330 / 33.4, -50 / 33.4);
		assertEquals(0, ball(4).getPlayer());
		assertEquals(0, ball(6).getPlayer());
		assertEquals(1, ball(7).getPlayer());
	}

	@Test
	public void paintballFastHitOnAPlayerWithoutBullets() throws Exception {
		start("PaintballFast", 0);
		ball(6).setPlayer(0);
		ball(7).setPlayer(0);
		shoot(2, 330 / 33.4, -50 / 33.4);
		assertEquals(0, ball(4).getPlayer());
	}

	@Test
	public void protectTheVipWinsWhenTheOtherVipIsKilled() throws Exception {
		start("ProtectTheVIP", 0);
		assertFalse(game.getGameControl().mayMove(ball(4)));
		shoot(5, 10, 0);
		assertTrue(ball(5).isDead());
		assertClaims("ClaimRoundWin");
	}

	@Test
	public void rumbleCountsFramesInTheGoal() throws Exception {
		start("Rumble", 0);
		shoot(0, 150 / 63.7, 70 / 63.7);
		// the count stops when the game is decided, and the claim is sent once
		assertEquals(30, game.getPlayerList().getScore(0));
		assertClaims("ClaimGameWin");
	}

	@Test
	public void sumoPaintballLastSumoInTheRingWinsAndHitsTurnBalls() throws Exception {
		start("SumoPaintball", 0);
		shoot(0, 170 / 18.8, -80 / 18.8);
		assertEquals(0, ball(4).getPlayer());
		game.eventNewRound(new GameMessage.NewRound());
		shoot(1, 10, 0);
		assertClaims("ClaimRoundWin");
	}

	@Test
	public void sumoPaintballReplayScoresTheLastSumoOnce() throws Exception {
		// Seat -1, as in a replay. The score of seat 0 must still rise exactly once, to 1.
		start("SumoPaintball", -1);
		shoot(1, 10, 0);
		assertEquals(1, game.getPlayerList().getScore(0));
	}

	@Test
	public void sumoNormalHitsTurnNothing() throws Exception {
		start("SumoNormal", 0);
		shoot(0, 170 / 18.8, -80 / 18.8);
		assertEquals(1, ball(4).getPlayer());
	}

	@Test
	public void footballAgainstTheComputerWinsOnAGoalAndLosesAfterTheLastMove() throws Exception {
		start("Football1Player", 0);
		shoot(4, 10, 0);
		assertClaims("ClaimGameWin");

		// Clears the first game's claims before the second start, so only the loss claim is
		// checked.
		sent.reset();
		start("Football1Player", 0);
		// Five zero shots move nothing; the claims must then show one game loss and no win.
		for (int i = 0; i < 5; i++) {
			shoot(0, 0, 0);
		}
		assertClaims("ClaimGameLoss");
	}

	@Test
	public void footballAgainstTheComputerIgnoresZonesOfTypeMinusOne() throws Exception {
		start("Football1Player", 0);
		// A zone built from a circle alone, which by the test's name has type -1. Ball 0 rolling
		// through it must stay alive.
		game.getWorld().addZone(new Zone(new Circle(new Point2D.Double(150, 130), 30)));
		shoot(0, 1, 0);
		assertFalse(ball(0).isDead());
	}

	@Test
	public void zoneRunReachesTheZonesInOrder() throws Exception {
		start("ZoneRun", 0);
		shoot(0, 2.5, 0);
		assertEquals(1, game.getPlayerList().getScore(0));
		shoot(0, 3.73, -1.63);
		assertEquals(2, game.getPlayerList().getScore(0));
		shoot(0, 0, 3.26);
		assertClaims("ClaimGameWin");
	}

	@Test
	public void zoneRunIsLostWhenAZoneTakesTooManyMoves() throws Exception {
		start("ZoneRun", 0);
		// Three zero shots reach no zone and must end in ClaimGameLoss.
		for (int i = 0; i < 3; i++) {
			shoot(0, 0, 0);
		}
		assertClaims("ClaimGameLoss");
	}
}
