/*
 * A GuiCoordinator built from an already loaded World, which wraps the socket and its streams in a
 * ServerCommunication, passing true as the final flag just as GuiCoordinatorGame does.
 */
package com.gallavan.foot;

import com.gallavan.foot.game.ServerCommunication;
import com.gallavan.foot.physics.World;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Connects players and controls chat tool.
 */
public class GuiCoordinatorChat extends GuiCoordinator {


    public GuiCoordinatorChat(
            World world, String field, String description, int playerNr,
            String username, Socket socket, DataInputStream in, DataOutputStream out) {

        super(world, field, description, playerNr, username,
            new ServerCommunication(socket, in, out, true));
    }


}
