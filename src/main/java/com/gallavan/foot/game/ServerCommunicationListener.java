/*
 * Declares one callback for each kind of message the server can send, plus eventConnectionProblem
 * for a failed send. ServerCommunication calls the message callbacks on its reader thread, in
 * registration order, as each message is parsed, and calls eventConnectionProblem on whichever
 * thread tried to send. Implementations must therefore handle calls from outside the Swing thread.
 */
package com.gallavan.foot.game;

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
import com.gallavan.foot.messages.GameMessage.Ready;

/**
 * Represents listener that is called upon inbound communication from server.
 */
public interface ServerCommunicationListener {
  public void eventEndResend(EndResend endResend);

  public void eventJoin(EventJoin eventJoin);

  public void eventLeave(EventLeave eventLeave);

  public void eventChangePlayerNr(ChangePlayerNr changePlayerNr);

  public void eventReady(Ready ready);

  public void eventGameStart(GameStart gameStart);

  public void eventGameOver(GameOver gameOver);

  public void eventNewRound(NewRound newRound);

  public void eventOfferDraw(OfferDraw offerDraw);

  public void eventMove(Move move);

  public void eventGo(Go go);

  public void eventChatMessage(ChatMessage chatMessage);
  
  /**
   * Called when writing an outgoing message fails, not when reading fails.
   */
  public void eventConnectionProblem();
}
