/*
 * Replays a recorded game by reading messages from a stream and passing them to the listeners just
 * as a live connection would, without any network. It reuses the listener list and fields of
 * ServerCommunication, but passes no socket or output stream and stops the ping timer at once.
 * Reading goes on until the stream throws an IOException, usually at its end, and every outgoing
 * message is dropped, so listeners can send as usual while replaying.
 */
package com.gallavan.foot.game;

import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.messages.GameMessage.ChangePlayerNr;
import com.gallavan.foot.messages.GameMessage.ChatMessage;
import com.gallavan.foot.messages.GameMessage.EventJoin;
import com.gallavan.foot.messages.GameMessage.EventLeave;
import com.gallavan.foot.messages.GameMessage.GameOver;
import com.gallavan.foot.messages.GameMessage.GameStart;
import com.gallavan.foot.messages.GameMessage.Go;
import com.gallavan.foot.messages.GameMessage.Move;
import com.gallavan.foot.messages.GameMessage.NewRound;
import com.gallavan.foot.messages.GameMessage.OfferDraw;
import com.gallavan.foot.messages.GameMessage.Ready;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Iterator;

public class ReplayCommunication extends ServerCommunication {
  public ReplayCommunication(DataInputStream in) {
    // No socket, no output stream and no wait for EndResend: the base class treats a null socket
    // as replay mode.
    super(null, in, null, false);
    // The ping timer started by the base constructor would check and ping a socket that does not
    // exist, so it is stopped right away.
    pingTimer.stop();
  }
  
  /**
   * Closes the input stream rather than the socket; the failed read ends the run loop.
   */
  public void close() {
    // Set first so the read failure that follows is known to come from a deliberate close.
    bShuttingDown = true;
    try {
      in.close();
    } catch (IOException e2) {
      //ignore
    }
  }

  /**
   * Runs on its own thread: each iteration parses one message and hands it to every registered
   * listener in registration order.
   */
  public void run() {
    while (true) {
      GameMessage message = null;
      try {
        message = GameMessage.parse(in);
      } catch (IOException e) {
        // End of the recording or a closed stream ends the replay thread.
        return;
      }
      // The checks are independent ifs, but a message has a single class, so at most one branch
      // handles it.
      if (message instanceof EventJoin) {
        EventJoin eventJoin = (EventJoin) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners .iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventJoin(eventJoin);
        }
      }
      if (message instanceof EventLeave) {
        EventLeave eventLeave = (EventLeave) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners .iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventLeave(eventLeave);
        }
      }
      if (message instanceof ChangePlayerNr) {
        ChangePlayerNr changePlayerNr = (ChangePlayerNr) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners .iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventChangePlayerNr(changePlayerNr);
        }
      }
      if (message instanceof Ready) {
        Ready ready = (Ready) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners .iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventReady(ready);
        }
      }
      if (message instanceof GameStart) {
        GameStart gameStart = (GameStart) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners .iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventGameStart(gameStart);
        }
      }
      if (message instanceof GameOver) {
        GameOver gameOver = (GameOver) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners .iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventGameOver(gameOver);
        }
      }
      if (message instanceof NewRound) {
        NewRound newRound = (NewRound) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners .iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventNewRound(newRound);
        }
      }
      if (message instanceof OfferDraw) {
        OfferDraw offerDraw = (OfferDraw) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners .iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventOfferDraw(offerDraw);
        }
      }
      if (message instanceof Move) {
        Move move = (Move) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners .iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventMove(move);
        }
      }
      if (message instanceof Go) {
        Go go = (Go) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners .iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventGo(go);
        }
      }
      if (message instanceof com.gallavan.foot.messages.GameMessage.ChatMessage) {
        ChatMessage chatMessage = (ChatMessage) message;
        for (Iterator<ServerCommunicationListener> iter = serverCommunicationListeners .iterator(); iter.hasNext(); ) {
        	ServerCommunicationListener listener = iter.next();
          listener.eventChatMessage(chatMessage);
        }
      }
    }
  }

  /**
   * Replays must not send anything, so messages from listeners or the game are silently discarded.
   */
  public synchronized void sendMessage(GameMessage message) {
    //do nothing
  }
}
