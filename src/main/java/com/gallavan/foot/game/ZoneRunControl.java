package com.gallavan.foot.game;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.World;
import com.gallavan.foot.physics.Zone;

/**
 * Single-player mode where the ball of player 0 must pass through zones in type order (0, 1, 2,
 * ...), reaching each within the "moves" limit of that zone.
 */
public class ZoneRunControl extends OnePlayerControl {

	public ZoneRunControl(GuiCoordinator coordinator) {
		super(coordinator);

		World world = coordinator.getWorld();

		// find the highest zone type in the level range
		int numZones = 0;
		// Only zone types 0..1000 count as level zones. With zones of types 0, 1 and 2, numZones
		// ends at 2 and zoneMoves gets 3 slots.
		for (Zone zone: world.getZones()) {
			if (zone.getType() < 0 || zone.getType() > 1000)
				continue;
			if (zone.getType() > numZones)
				numZones = zone.getType();
		}

		// make an array of the maximum moves the player needs
		// for each zone, maximum moves is obtained from the "moves" value of the zone
		zoneMoves = new int[numZones+1];

		for (Zone zone: world.getZones()) {
			if (zone.getType() < 0 || zone.getType() > 1000)
				continue;
			zoneMoves[zone.getType()] = zone.getAttributeInteger("moves");
		}
	}

	public void eventGameStarted() {
		super.eventGameStarted();
		// -1 makes the first zone to reach type 0.
		currentZone = -1;
		currentZoneMoves = 0;
	}


	//
	// ball events
	//

	public void eventZoneEntered(Ball ball, Zone zone) {
		super.eventZoneEntered(ball, zone);
		if (waitForNewRound)
			return;

		if (ball.getPlayer() == 0) {

			// Only the next zone in order counts. Zones entered out of order are ignored.
			if (zone.getType() == (currentZone+1)) {

				// might need to halt in this zone
				if (zone.getAttributeInteger("musthalt") != 1)
					playerScoresAtZone(zone);

			}

		}
	}


	//
	// zones
	//

	private int[] zoneMoves;
	private int currentZone;
	private int currentZoneMoves;

	private boolean isPlayerInNextZone() {

		if (waitForNewRound)
			return false;

		for (Ball ball: guiCoordinator.getWorld().getBalls()) {
			if (ball.getPlayer() != 0)
				continue;
			for (Zone zone : guiCoordinator.getWorld().getZones()) {
				if (zone.getType() != currentZone+1)
					continue;
				if (!zone.isBallInside(ball))
					continue;
				playerScoresAtZone(zone);
				return true;
			}
		}

		return false;
	}

	protected void playerScoresAtZone(Zone zone) {
		currentZoneMoves = 0;
		currentZone++;

		printZoneText(zone);

		checkWin();
		playerScores();
	}

	public void eventSimulationStarted() {
		super.eventSimulationStarted();
		// Each simulation run is one move. The count resets whenever a zone is scored.
		currentZoneMoves++;
	}

	public void eventSimulationFinished() {
		super.eventSimulationFinished();
		if (waitForNewRound)
			return;

		// advance through every following zone the player's ball is already in

		while (isPlayerInNextZone()) {}

		checkLoss();
	}


	//
	// win condition
	//

	protected void checkWin() {
		if (waitForNewRound)
			return;

		// The player wins on reaching the highest zone type. With 3 slots, that is zone 2.
		if (currentZone == zoneMoves.length-1) {
			won = true;
			claimRoundOver();
		}
	}

	public void checkLoss() {
		if (waitForNewRound)
			return;

		// The moves are checked against the limit of the zone still to be reached.
		if (currentZoneMoves == zoneMoves[currentZone+1]) {
			won = false;
			claimRoundOver();
		}
	}


	//
	// zone text
	//

	protected void printZoneText(Zone zone) {
		String text = getGameObjectText(zone, "text");
		printMessage(text);
	}
}
