/*
 * Gives an empty body to every GuiCoordinatorListener event, so a subclass can override only the
 * events it needs to handle.
 */
package com.gallavan.foot;

public class GuiCoordinatorAdapter implements GuiCoordinatorListener {

	public void eventDispose() {}

	public void eventPlayerJoined(String nick) {}

	public void eventGameStarted() {}

	public void eventGameEnded() {}

	public void eventNewRound() {}

	public void eventSimulationStarted() {}

	public void eventSimulationFinished() {}

	public void eventChatMessageReceived(int position, String nick,
			String message) {}

	public void eventConnectionProblem() {}
}
