package com.gallavan.foot.messages;

import com.gallavan.foot.translation.TransBundle;

import java.io.IOException;

/**
 * The other player sent a message which is not compatible with the game
 * state.
 */
public class UnexpectedMessageException extends IOException {

    private GameMessage gameMessage;
    
    public UnexpectedMessageException(GameMessage gameMessage) {
        // The message text is looked up in the translation bundle by key.
        super(TransBundle.getString("pnl.msg.unexpectedresponse"));
        // Kept so the caller can see which message did not fit the game state.
        this.gameMessage = gameMessage;
    }
    
    public GameMessage getGameMessage() {
        return gameMessage;
    }
}
