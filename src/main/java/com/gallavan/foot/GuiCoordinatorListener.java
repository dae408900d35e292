package com.gallavan.foot;

/**
 * Listens to events of GuiCoordinator.
 */
public interface GuiCoordinatorListener {


    /**
     * Is called when GuiCoordinator.dispose() was called.
     */
    public void eventDispose();


    /**
     * Is called when a game was joined.
     */
    public void eventPlayerJoined(String username);


    /**
     * Is called when a game was started.
     */
    public void eventGameStarted();


    /**
     * Is called when a game was won/lost/draw.
     */
    public void eventGameEnded();


    /**
     * Is called when a new round started.
     */
    public void eventNewRound();


    /**
     * Is called when simulation started.
     */
    public void eventSimulationStarted();


    /**
     * Is called when simulation finished.
     */
    public void eventSimulationFinished();


    /**
     * Is called when a chat message arrives.
     */
    public void eventChatMessageReceived(int playerNr, String username, String message);


    /**
     * Is called when the connection to the server has a problem.
     */
    public void eventConnectionProblem();


}
