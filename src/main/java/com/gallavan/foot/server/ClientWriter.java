/*
 * Owns one client socket's streams and sends queued GameMessages on its own thread, so callers of
 * sendMessage only append to a list and do not wait on the network. sendMessage and run share
 * outMessages under this object's monitor; notifyAll wakes the waiting loop, which takes messages
 * first in, first out and writes them outside the lock. getIn and getOut also expose the streams
 * for direct use.
 */
package com.gallavan.foot.server;

import com.gallavan.foot.messages.GameMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

/**
 * ClientWriter handles the output to one client the way that the GameServer
 * don't get blocked due to connection problems.
 */
public class ClientWriter extends Thread {

    private Socket socket;
    private DataOutputStream out;
    private DataInputStream in;
    private ArrayList<GameMessage> outMessages;

    public ClientWriter(Socket s) {
        outMessages = new ArrayList<GameMessage>();
        // init client
        socket = s;
        try {
            in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
        } catch (IOException ioe) {}
    }

    public DataInputStream getIn() {
        return in;
    }

    public DataOutputStream getOut() {
        return out;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Queues a message for sending to the client.
     */
    public synchronized void sendMessage(GameMessage msg) throws InterruptedException {
        // Refuses new messages once the thread is interrupted, so callers learn the writer has
        // stopped.
        if (isInterrupted())
            throw new InterruptedException("send thread has been interrupted.");
        outMessages.add(msg);
        notifyAll();
    }

    /**
     * Sends queued messages until interrupted or the connection fails.
     */
    public void run() {
        boolean running = true;
        GameMessage message = null;
        while (running && !isInterrupted()) {
            // wait(2000) bounds each sleep so the loop rechecks the interrupt flag at least every
            // two seconds; an interrupt during the wait leaves the loop.
            synchronized (this) {
                try {
                    if (outMessages.size() == 0)
                        wait(2000);
                } catch (InterruptedException ie) {
                    break;
                }
                if (outMessages.size() == 0)
                    continue;
                message = outMessages.remove(0);
            }
            try {
                // Done outside the lock so a slow socket does not hold up sendMessage; a failed
                // write interrupts the thread and ends the loop.
                message.writeTo(out);
                out.flush();
            } catch (IOException ioe) {
                interrupt();
                running = false;
            }
        }
        // close Socket
        try {
            socket.close();
        } catch (IOException ioe) {}
    }
}
