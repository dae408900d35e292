/*
 * Chat window for spectators. The chat panel fills the left side, and a narrow right column holds
 * the spectator list, the join-sound check box and a filler panel. Joins by other users show a
 * tray message and, if the box is ticked and the sound loaded, play a sound. Incoming chat
 * messages go straight to the chat panel.
 */
package com.gallavan.foot;

import com.gallavan.foot.gui.ChatPanel;
import com.gallavan.foot.gui.SpectatorPanel;
import com.gallavan.foot.gui.Tray;
import com.gallavan.foot.translation.TransBundle;

import java.applet.AudioClip;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;

import javax.swing.JButton;
import javax.swing.JCheckBox;

/**
 * Chat window for spectators/challengers.
 */
public class WindowChat extends WindowAdapter implements ActionListener
{
	protected SpectatorPanel spectatorPanel;
	protected JCheckBox joinSoundCheckBox;
	protected ChatPanel chatPanel;
	protected JButton challengeButton;

	protected String description;
	protected AudioClip joinSound;

	public WindowChat(GuiCoordinator coordinator)
	{
		super(coordinator);

		spectatorPanel = new SpectatorPanel(coordinator);
		joinSoundCheckBox = new JCheckBox(TransBundle.getString("client.check.playsound"), true);

		chatPanel = new ChatPanel(coordinator);
		// The chat panel follows changes to the spectator list through its list model.
		coordinator.getPlayerList().getSpectatorsListModel().addListDataListener(chatPanel);
		challengeButton = new JButton(TransBundle.getString("client.button.challenge"));
		challengeButton.addActionListener(this);

		// set up layout
		Container jpn_main = getContentPane();
		GridBagLayout grid = new GridBagLayout();
		GridBagConstraints gConst = new GridBagConstraints();
		jpn_main.setLayout(grid);
		gConst.insets = new Insets(3, 3, 3, 3);

		// chat window
		gConst.fill = GridBagConstraints.BOTH;
		gConst.weightx = 1;
		gConst.weighty = 1;
		// Spanning four rows with both weights at 1 gives the chat all extra space.
		gConst.gridheight = 4;
		gConst.gridx = 0;
		gConst.gridy = 0;
		jpn_main.add(chatPanel, gConst);

		// right side
		gConst.weighty = 0;
		gConst.weightx = 0;
		gConst.gridheight = 1;
		gConst.gridx = 1;
		gConst.gridy = 0;
		jpn_main.add(spectatorPanel, gConst);
		gConst.weighty = 0;
		gConst.gridx = 1;
		gConst.gridy = 1;
		jpn_main.add(joinSoundCheckBox, gConst);
		gConst.weighty = 1;
		gConst.insets = new Insets(0, 0, 0, 0);
		gConst.gridx = 1;
		gConst.gridy = 2;
		// The empty panel, with weighty 1, takes the right column's spare height and pushes the
		// controls to the top.
		jpn_main.add(new Panel(), gConst);

		gConst.insets = new Insets(3, 6, 6, 6);
		gConst.weighty = 0;

		// Lays out the content pane at once, before sizing and showing.
		jpn_main.getLayout().layoutContainer(jpn_main);

		setSize(1600, 1200);
		setExtendedState(Frame.MAXIMIZED_BOTH);
		setVisible(true);

		try
		{
			// If the URL is malformed, joinSound stays null, which eventPlayerJoined checks before
			// playing.
			joinSound = FootConfig.getAudioClip("com/gallavan/foot/sound/scientific1.wav");
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		chatPanel.setPlayerColors(coordinator.getWorld());
		chatPanel.requestFocus();
	}

	public void dispose()
	{
		super.dispose();

		guiCoordinator.dispose();
	}

	public ChatPanel getChatPanel()
	{
		return chatPanel;
	}

	public boolean isFocusable()
	{
		return true;
	}

	public void actionPerformed(ActionEvent e)
	{
	}

	public void eventPlayerJoined(String aNick)
	{
		// The user's own join is ignored, as is any join received while the communication reports
		// waiting for the end of a resend.
		if (!guiCoordinator.getUsername().equals(aNick) && !guiCoordinator.getServerCommunication().isWaitForEndResend())
		{
			Tray.joinMessage(aNick);

			if (joinSoundCheckBox.isSelected() && (joinSound != null))
				joinSound.play();
		}
	}

	public void eventChatMessageReceived(int aPlayerNr, String aNick, String aMessage)
	{
		chatPanel.receiveMessage(aPlayerNr, aNick, aMessage);
	}
}
