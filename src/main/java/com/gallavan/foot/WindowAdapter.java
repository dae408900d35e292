/*
 * Base frame for player windows that listens both to coordinator events and to window events, with
 * empty callbacks that subclasses override. Closing the window calls dispose(), and the resulting
 * windowClosed event disposes the coordinator. A connection problem shows an error dialog only
 * while the window is visible.
 */
package com.gallavan.foot;

import com.gallavan.foot.messages.Debug;
import com.gallavan.foot.translation.TransBundle;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * Adapter for a player window (bot or user).
 */
public class WindowAdapter extends JFrame implements GuiCoordinatorListener, WindowListener
{
	protected GuiCoordinator guiCoordinator;

	public WindowAdapter(GuiCoordinator coordinator)
	{
		super(TransBundle.getString("client.title") + " - " + coordinator.getDescription());

		guiCoordinator = coordinator;
		coordinator.addGuiCoordinatorListener(this);
		addWindowListener(this);

		// nothing happens on close, when one needs it
		// it must be dispose()d manually
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	public void windowOpened(WindowEvent e)
	{
	}

	public void windowClosing(WindowEvent e)
	{
		// Disposing fires windowClosed, which releases the coordinator.
		dispose();
	}

	public void windowClosed(WindowEvent e)
	{
		guiCoordinator.dispose();
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	public void eventDispose()
	{
	}

	public void eventPlayerJoined(String aNick)
	{
	}

	public void eventGameStarted()
	{
	}

	public void eventGameEnded()
	{
	}

	public void eventNewRound()
	{
	}

	public void eventSimulationStarted()
	{
	}

	public void eventSimulationFinished()
	{
	}

	public void eventChatMessageReceived(int aPlayerNr, String aNick, String aMessage)
	{
	}

	public void eventConnectionProblem()
	{
		// Invisible windows skip the dialog, so a hidden window never pops up an error.
		if (!isVisible())
			return;

		JOptionPane.showMessageDialog(
			WindowAdapter.this,
			TransBundle.getString("client.error.connectionproblem"),
			TransBundle.getString("client.error.connectionproblem.title"),
			JOptionPane.ERROR_MESSAGE);

		// The debug line is logged only when the dialog was shown.
		Debug.debug("IOException (GamePanel): connection to server lost#2.");
	}
}
