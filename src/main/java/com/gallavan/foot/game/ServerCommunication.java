/*
 * Keeps the client's connection to the game server: a thread that reads messages in a loop and
 * dispatches each one to the registered listeners, plus a synchronized send method. A Swing timer
 * fires every 60 seconds to check liveness using lifeSignal, the time of the last received
 * message: after 300 seconds of silence it sends a Ping, and after 600 seconds it closes the
 * socket and interrupts the thread. waitForEndResend is set after a GameOver and cleared by
 * EndResend. ReplayCommunication reuses the dispatch with a null socket.
 */
package com.gallavan.foot.game;

import com.gallavan.foot.MainPanel;
import com.gallavan.foot.messages.ConnectionClosedException;
import com.gallavan.foot.messages.Debug;
import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.messages.GameMessage.ChangePlayerNr;
import com.gallavan.foot.messages.GameMessage.ChatMessage;
import com.gallavan.foot.messages.GameMessage.EndResend;
import com.gallavan.foot.messages.GameMessage.EventJoin;
import com.gallavan.foot.messages.GameMessage.EventLeave;
import com.gallavan.foot.messages.GameMessage.GameOver;
import com.gallavan.foot.messages.GameMessage.GameStart;
import com.gallavan.foot.messages.GameMessage.Go;
import com.gallavan.foot.messages.GameMessage.Move;
import com.gallavan.foot.messages.GameMessage.NewRound;
import com.gallavan.foot.messages.GameMessage.OfferDraw;
import com.gallavan.foot.messages.GameMessage.Ping;
import com.gallavan.foot.messages.GameMessage.Ready;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Timer;

/**
 * Represents a connection between session and server.
 */
public class ServerCommunication extends Thread implements ActionListener {
  
  protected Socket socket;
  protected DataInputStream in;
  protected DataOutputStream out;
  /**
   * True while an EndResend from the server is still expected; set after each GameOver is
   * dispatched and cleared when EndResend arrives.
   */
  protected boolean waitForEndResend;
  /**
   * Marks a deliberate close, so the read failure that follows is not logged as a lost connection.
   */
  protected boolean bShuttingDown = false;
  /**
   * Time in milliseconds of the last received message, starting at construction; the ping timer
   * compares against it.
   */
  protected long lifeSignal = System.currentTimeMillis();
  protected Timer pingTimer = null;

  protected ArrayList<ServerCommunicationListener> serverCommunicationListeners = new ArrayList<ServerCommunicationListener>();

  public void addServerCommunicationListener(ServerCommunicationListener serverCommunicationListener) {
    //avoid duplicate entries
    if (serverCommunicationListeners.contains(serverCommunicationListener)) return;
    serverCommunicationListeners.add(serverCommunicationListener);
  }
  
  public void removeServerCommunicationListener(ServerCommunicationListener serverCommunicationListener) {
    this.serverCommunicationListeners.remove(serverCommunicationListener);
  }
  
  /**
   * @param socket may be null - then this class will operate in a replay mode, without network connections
   */
  public ServerCommunication(Socket socket, DataInputStream in, DataOutputStream out,
      boolean waitForEndResend) {
    this.socket = socket;
    this.in = in;
  	this.out = out;
    this.waitForEndResend = waitForEndResend;

    // Liveness check every 60 seconds on the Swing timer thread, handled by actionPerformed.
    pingTimer = new Timer(60000, this);
    pingTimer.start();
    // The reader thread gets top priority so incoming messages are handled promptly; the thread
    // itself is started by the caller.
    setPriority(Thread.MAX_PRIORITY);
  }

  /**
   * Only sets the flag and closes the socket; the blocked read then fails and the run loop ends.
   */
  public void close() {
    bShuttingDown = true;
    try {
      socket.close();
    } catch (IOException e1) {
      //ignore
    }
  }

  public boolean checkServerAlive() {
    // Alive if a message arrived within the last 600 seconds, e.g. last message 400 s ago gives
    // true.
    if (System.currentTimeMillis() - lifeSignal < 600 * 1000) {
      return true;
    }
    try {
      // Closing the socket makes the blocked parse in readMessages throw, which ends the reader
      // thread.
      socket.close();
      interrupt();
    } catch (IOException e) {
      //ignore
    }
    return false;
  }

	/**
	 * a possible net connection has aborted before the EndResend message could be received.
	 */
	public boolean isWaitForEndResend() {
		return waitForEndResend;
	}

  /**
   * Any unexpected error in reading or in a listener is reported through MainPanel instead of
   * silently killing the thread.
   */
  public void run() {
  	try {
      readMessages();
  	} catch (Throwable e) {
  		MainPanel.sendClientException(e);
  	}
     // Runs after the read loop ends for any reason, so no more pings are sent on a dead
     // connection.
     pingTimer.stop();
  }

  /**
   * Blocks on GameMessage.parse for each message and returns only on an IOException; listeners are
   * called on this reader thread.
   */
  private void readMessages() {
    while (true) {
      GameMessage message = null;
      try {
        message = GameMessage.parse(in);
      } catch (IOException e) {
        // A closed connection during shutdown or a ConnectionClosedException ends the loop
        // quietly; only other IO failures are logged.
        if (!bShuttingDown)
          if (!(e instanceof ConnectionClosedException))
            Debug.debug("IOException (GamePanel): connection to server lost.");
        return;
      }
      //any received message is a life signal. (and if nothing is received in 10 minutes,
      //(two pings that were not replied) we assume connection is lost. this should work even if the other client crashes etc.
      if (message != null) {
        lifeSignal = System.currentTimeMillis();
      }
      // Cleared before the listeners run, so they already see isWaitForEndResend() as false.
      if (message instanceof EndResend) {
        waitForEndResend = false;
        EndResend endResend = (EndResend) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners.iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventEndResend(endResend);
        }
      }
      if (message instanceof EventJoin) {
        EventJoin eventJoin = (EventJoin) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners.iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventJoin(eventJoin);
        }
      }
      if (message instanceof EventLeave) {
        EventLeave eventLeave = (EventLeave) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners.iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventLeave(eventLeave);
        }
      }
      if (message instanceof ChangePlayerNr) {
        ChangePlayerNr changePlayerNr = (ChangePlayerNr) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners.iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventChangePlayerNr(changePlayerNr);
        }
      }
      if (message instanceof Ready) {
        Ready ready = (Ready) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners.iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventReady(ready);
        }
      }
      if (message instanceof GameStart) {
        GameStart gameStart = (GameStart) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners.iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventGameStart(gameStart);
        }
      }
      if (message instanceof GameOver) {
        GameOver gameOver = (GameOver) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners.iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventGameOver(gameOver);
        }
        // Set after the listeners have handled GameOver, marking that the server's resend is now
        // awaited.
        waitForEndResend = true;
      }
      if (message instanceof NewRound) {
        NewRound newRound = (NewRound) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners.iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventNewRound(newRound);
        }
      }
      if (message instanceof OfferDraw) {
        OfferDraw offerDraw = (OfferDraw) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners.iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventOfferDraw(offerDraw);
        }
      }
      if (message instanceof Move) {
        Move move = (Move) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners.iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventMove(move);
        }
      }
      if (message instanceof Go) {
        Go go = (Go) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners.iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventGo(go);
        }
      }
      if (message instanceof ChatMessage) {
        ChatMessage chatMessage = (ChatMessage) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners.iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventChatMessage(chatMessage);
        }
      }
    }
  }

  /**
   * Synchronized so messages sent from different threads, such as the ping timer and the game, are
   * written whole and never interleaved on the output stream.
   */
  public synchronized void sendMessage(GameMessage message) {
    try {
      message.writeTo(out);
    } catch (IOException e) {
      // A failed write is not retried; every listener is told of the connection problem on the
      // sending thread.
      for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners.iterator(); iter.hasNext(); ) {
      	ServerCommunicationListener serverCommunicationListener = iter.next();
        serverCommunicationListener.eventConnectionProblem();
      }
    }
  }

  public void actionPerformed(ActionEvent e) {
    //check connection with server, if there was a problem, the socket is closed
    //and the thread is interrupted.
    checkServerAlive();
    // If the check just closed the socket there is no point sending a ping.
    if (socket.isClosed()) {
      return;
    }
    
    // Pings only after 300 seconds of silence; the reply refreshes lifeSignal, and two unanswered
    // checks reach the 600-second limit.
    if (System.currentTimeMillis() - lifeSignal > 300 * 1000) {
      sendMessage(new Ping());
    }
  }
}
