/*
 * Adds the local player's own actions to GuiCoordinator: toggling ready before a game, offering a
 * draw during one, and sending the motions of movable balls as a Move. Each action is checked
 * against GameControl's running state and the player number, returns false when refused, and
 * otherwise records the flag and sends a message. The overrides for a player-number change and
 * game over then clear these flags.
 */
package com.gallavan.foot;

import com.gallavan.foot.game.ServerCommunication;
import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.physics.Ball;

import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Controls ready and offer draw mechanism
 */
public class GuiCoordinatorGame extends GuiCoordinator {


    // Ready or not
    protected boolean ready = false;


    // Offered draw or not
    protected boolean offerDraw = false;


    public GuiCoordinatorGame(
            String field, String description, int playerNr, String username,
            Socket socket, DataInputStream in, DataOutputStream out) {

        super(field, description, playerNr, username,
            new ServerCommunication(socket, in, out, true));
    }


    /** Sets Ready state. */
    public boolean setReady(boolean ready) {

        // Ready may only change outside a running game and for a seated player; spectators have
        // playerNr -1.
        if (gameControl.isGameRunning() || playerNr < 0) {
            return false;
        }

        this.ready = ready;

        serverCommunication.sendMessage(new GameMessage.Ready(
            playerNr, ready));

        return true;
    }


    public boolean isReady() {
        return ready;
    }


    /** Sets OfferDraw state. */
    public boolean setOfferDraw(boolean offerDraw) {

        // The reverse of setReady: a draw may only be offered while a game is running.
        if (! gameControl.isGameRunning() || playerNr < 0) {
            return false;
        }

        this.offerDraw = offerDraw;

        serverCommunication.sendMessage(new GameMessage.OfferDraw(
            playerNr, offerDraw));

        return true;
    }


    public boolean isOfferDraw() {
        return offerDraw;
    }


    /** Sends move to server */
    public boolean move() {

        // May only move when a game is running and
        // the simulation is finished
        if (! gameControl.isGameRunning() ||
                ! gamePanel.isFinishedSimulation()) {
            // Also refused while the panel is still animating the previous move.
            return false;
        }

        // Input stays disabled until eventSimulationFinished in the parent enables the UI again
        // after the next simulation.
        gamePanel.getFootUI().setEnabled(false);

        ArrayList<GameMessage.MessageMotionInfo> netInfos =
            new ArrayList<GameMessage.MessageMotionInfo>();

        // The list index is the ball number, which eventMove later uses to look each ball up
        // again.
        for (int i = 0; i < world.getBalls().size(); i++) {

            Ball b = world.getBalls().get(i);
            if (gameControl.mayMove(b)) {
                netInfos.add(new GameMessage.MessageMotionInfo(i,
                    new Point2D.Float((float) b.getMotion().x, (float) b.getMotion().y)));
            }
        }

        // The checksum of the world before the move lets each receiver detect desync in eventMove.
        GameMessage.Move gm = new GameMessage.Move(
            playerNr, netInfos, world.calculateCheckSum());
        serverCommunication.sendMessage(gm);

        // Update gui
        gamePanel.repaint();

        return true;
    }


    /**
     * Is called when ChangePlayerNr arrives.
     */
    public void eventChangePlayerNr(GameMessage.ChangePlayerNr m) {

        super.eventChangePlayerNr(m);
        // Sends a not-ready message under the new number, but only if no game is running;
        // otherwise setReady refuses and the ready flag keeps its value.
        setReady(false);
    }


    /**
     * Is called when GameOver arrives.
     */
    public void eventGameOver(GameMessage.GameOver m) {

        super.eventGameOver(m);

        // Both setters check isGameRunning, so after super.eventGameOver only the one its state
        // allows sends a message; the other leaves its flag unchanged.
        setReady(false);
        setOfferDraw(false);
    }


}
