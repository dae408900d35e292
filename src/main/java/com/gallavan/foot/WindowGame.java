/*
 * Main player window: the game panel, a progress bar, scores, spectators and chat, plus a menu
 * bar. A one-second timer fills the progress bar after each simulation and makes the move once it
 * is full. The go button either moves during a game or toggles readiness before one. Simulation
 * events stop and restart the timer, and the end of a game shows a draw or winner dialog before
 * resetting readiness. Keys R, Enter and A give the same actions from the game panel.
 */
package com.gallavan.foot;

import com.gallavan.foot.game.PlayerList;
import com.gallavan.foot.gui.ChatPanel;
import com.gallavan.foot.gui.GamePanel;
import com.gallavan.foot.gui.GameUIListener;
import com.gallavan.foot.gui.ProgressPanel;
import com.gallavan.foot.gui.ScorePanel;
import com.gallavan.foot.gui.SpectatorPanel;
import com.gallavan.foot.gui.Tray;
import com.gallavan.foot.gui.WindowGameMenuBar;
import com.gallavan.foot.physics.World;
import com.gallavan.foot.translation.TransBundle;
import com.gallavan.utils.BrowserLaunch;

import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Player window for the user and the bots.
 */
public class WindowGame extends WindowAdapter implements GameUIListener, ActionListener, KeyListener
{
	/**
	 * Redeclared with the more specific type; the base field points to the same coordinator.
	 */
	protected GuiCoordinatorGame guiCoordinator;
	protected Timer timer;
	/**
	 * Starts at -1; startTimer adds one per finished simulation while a game runs, and
	 * eventNewRound resets it to 1.
	 */
	protected int rounds = -1;

	protected ProgressPanel progressPanel;
	protected ScorePanel scorePanel;

	protected SpectatorPanel spectatorPanel;
	protected JCheckBox joinSoundCheckBox;
	protected ChatPanel chatPanel;
	protected JButton challengeButton;

	protected WindowGameMenuBar menuBar;

	protected AudioClip joinSound;

	public WindowGame(GuiCoordinatorGame coordinator)
	{
		super(coordinator);
		guiCoordinator = coordinator;

		coordinator.getGamePanel().addKeyListener(this);

		progressPanel = new ProgressPanel();
		progressPanel.getGoButton().addActionListener(this);
		progressPanel.getOfferDrawButton().addActionListener(this);
		// Key presses on the go button also reach the game UI, so moves can still be entered while
		// the button has focus.
		progressPanel.getGoButton().addKeyListener(coordinator.getGamePanel().getGameUI());

		scorePanel = new ScorePanel(coordinator);

		spectatorPanel = new SpectatorPanel(coordinator);
		joinSoundCheckBox = new JCheckBox(TransBundle.getString("client.check.playsound"), true);

		chatPanel = new ChatPanel(coordinator);
		coordinator.getPlayerList().getSpectatorsListModel().addListDataListener(chatPanel);
		challengeButton = new JButton(TransBundle.getString("client.button.challenge"));
		challengeButton.addActionListener(this);

		// game panel and progress panel
		JPanel jpn_westLeft = new JPanel();
		jpn_westLeft.setLayout(new BorderLayout());
		jpn_westLeft.add(progressPanel, BorderLayout.NORTH);
		jpn_westLeft.add(coordinator.getGamePanel(), BorderLayout.CENTER);

		// set up layout
		Container jpn_main = getContentPane();
		GridBagLayout grid = new GridBagLayout();
		GridBagConstraints gConst = new GridBagConstraints();
		jpn_main.setLayout(grid);
		gConst.insets = new Insets(3, 3, 3, 3);

		// game area
		gConst.fill = GridBagConstraints.BOTH;
		gConst.gridx = 0;
		gConst.gridy = 0;
		// The game area spans all four rows and has weightx 0, so extra width goes to the right
		// column.
		gConst.gridheight = 4;
		jpn_main.add(jpn_westLeft, gConst);

		// right side
		gConst.weightx = 1;
		gConst.gridheight = 1;
		gConst.gridx = 1;
		gConst.gridy = 0;
		jpn_main.add(scorePanel, gConst);
		gConst.gridx = 1;
		gConst.gridy = 1;
		jpn_main.add(spectatorPanel, gConst);
		gConst.gridx = 1;
		gConst.gridy = 2;
		jpn_main.add(joinSoundCheckBox, gConst);
		// Only the chat panel gets vertical weight, so it takes the spare height on the right.
		gConst.weighty = 1;
		gConst.gridx = 1;
		gConst.gridy = 3;
		jpn_main.add(chatPanel, gConst);

		jpn_main.getLayout().layoutContainer(jpn_main);

		// menu bar
		menuBar = createMenuBar(coordinator.getWorld());

		setJMenuBar(menuBar);
		pack();
		setVisible(true);

		// Created stopped; startTimer starts it, and each tick arrives in actionPerformed, which
		// tells it apart from the buttons by source.
		timer = new Timer(1000, this);

		try
		{
			joinSound = FootConfig.getAudioClip("com/gallavan/foot/sound/scientific1.wav");
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		chatPanel.setPlayerColors(coordinator.getWorld());
		chatPanel.requestFocus();
	}

	/**
	 * Creates the menu bar.
	 *
	 * @param  aWorld  world with a list of registered themes
	 *
	 * @return  new WindowGameMenuBar
	 */
	private WindowGameMenuBar createMenuBar(World aWorld)
	{
		return new WindowGameMenuBar(this, aWorld.getThemes());
	}

	public void dispose()
	{
		super.dispose();

		guiCoordinator.dispose();
	}

	/**
	 * The disabled go button marks a move already sent, so this guard stops a second move from the
	 * timer, button or keys.
	 */
	public void move()
	{
		if (!progressPanel.getGoButton().isEnabled())
			return;

		boolean lockGoButton = guiCoordinator.move();

		if (lockGoButton)
		{
			progressPanel.getGoButton().setEnabled(false);
		}
	}

	public void toggleReady()
	{
		setReady(!guiCoordinator.isReady());
	}

	/**
	 * Text and enabled state change only when the coordinator accepts the new state; a ready
	 * player sees the waiting label.
	 */
	public void setReady(boolean aReady)
	{
		if (guiCoordinator.setReady(aReady))
		{
			if (guiCoordinator.isReady())
				progressPanel.getGoButton().setText(TransBundle.getString("client.status.waiting"));
			else
				progressPanel.getGoButton().setText(TransBundle.getString("client.button.start"));

			progressPanel.getGoButton().setEnabled(true);
		}
	}

	public void toggleOfferDraw()
	{
		setOfferDraw(!guiCoordinator.isOfferDraw());
	}

	public void setOfferDraw(boolean aOfferDraw)
	{
		if (guiCoordinator.setOfferDraw(aOfferDraw))
		{
			if (guiCoordinator.isOfferDraw())
				progressPanel.getOfferDrawButton().setText(TransBundle.getString("client.button.draw.cancel"));
			else
				progressPanel.getOfferDrawButton().setText(TransBundle.getString("client.button.draw.offer"));
		}
	}

	/**
	 * Runs after each finished simulation; the timer runs only while the game is running, and a
	 * disabled player moves at once without waiting.
	 */
	public void startTimer()
	{
		progressPanel.getGoButton().setEnabled(true);
		if (guiCoordinator.getGameControl().isGameRunning())
		{
			timer.start();
			rounds++;
			progressPanel.setRound(rounds);
		}
		// move automatically while the player is disabled
		if (guiCoordinator.getGameControl().isPlayerDisabled())
			move();
	}

	public GamePanel getGamePanel()
	{
		return guiCoordinator.getGamePanel();
	}

	public ChatPanel getChatPanel()
	{
		return chatPanel;
	}

	public boolean isFocusable()
	{
		return true;
	}

	public void windowClosing(WindowEvent e)
	{
		// A confirmation is asked only of an actual player (number 0 or above) during a running
		// game; answering No keeps the window open.
		if ((guiCoordinator.getPlayerNr() >= 0)
			&& (guiCoordinator.getGameControl().isGameRunning())
			&& (JOptionPane.showConfirmDialog(
					WindowGame.this,
					TransBundle.getString("client.closing.really"),
					TransBundle.getString("client.title"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE
				) == JOptionPane.NO_OPTION))
			return;

		WindowGame.this.dispose();
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == timer)
		{
			// incProgress returning true means the bar is full, so time is up and the move is made
			// automatically.
			if (progressPanel.incProgress())
			{
				timer.stop();
				move();
			}
		}
		else if (e.getSource() == challengeButton)
		{
		}
		else if (e.getSource() == progressPanel.getGoButton())
		{
			if (guiCoordinator.getGameControl().isGameRunning())
				move();
			else
				toggleReady();
		}
		else if (e.getSource() == progressPanel.getOfferDrawButton())
		{
			toggleOfferDraw();
		}
		else if (e.getSource() == menuBar.gameInfo_openInBrowser)
		{
			// Spaces in the game description become underscores before being appended to the wiki
			// URL.
			BrowserLaunch.openURL(TransBundle.getString("client.url.wiki") + guiCoordinator.getDescription().replaceAll(" ", "_"));
		}
		else if (e.getSource() == menuBar.quality_low)
		{
			// The three menu entries set quality levels 0, 1 and 2.
			FootConfig.setRenderingQuality(0);
		}
		else if (e.getSource() == menuBar.quality_normal)
		{
			FootConfig.setRenderingQuality(1);
		}
		else if (e.getSource() == menuBar.quality_high)
		{
			FootConfig.setRenderingQuality(2);
		}
		else if (e.getSource() == menuBar.help_documentation)
		{
			BrowserLaunch.openURL(TransBundle.getString("client.url.manual"));
		}
		else if (e.getSource() == menuBar.help_about)
		{
			// HTML lets the dialog label show centered, multi-line text.
			String msg = "<html><body><center><p>"
				+ "Cookie Craft " + Security.VERSION + "<br>"
				+ "<br>"
				+ "by<br>"
				+ "<br>"
				+ "Alex Sample<br>"
				+ "Robin Sample<br>"
				+ "Casey Placeholder"
				+ "</center></body></html>";

			JOptionPane.showMessageDialog(this,
				msg,
				TransBundle.getString("menu.help.about"),
				JOptionPane.PLAIN_MESSAGE,
				null);
		}
		else if (e.getActionCommand().equals("set theme"))
		{
			guiCoordinator.setThemeNr(menuBar.getSelectedThemeNr());
			guiCoordinator.getGamePanel().repaint();
			chatPanel.setPlayerColors(guiCoordinator.getWorld());
		}
	}

	public void eventPlayerJoined(String aNick)
	{
		if (!guiCoordinator.getUsername().equals(aNick) && !guiCoordinator.getServerCommunication().isWaitForEndResend())
		{
			Tray.joinMessage(aNick);

			if (joinSoundCheckBox.isSelected() && (joinSound != null))
				joinSound.play();
		}
	}

	public void eventGameStarted()
	{
		progressPanel.getGoButton().setText(TransBundle.getString("client.button.go"));
	}

	public void eventGameEnded()
	{
		if (timer != null)
			timer.stop();

		PlayerList.Player[] players = guiCoordinator.getPlayerList().getPlayers();
		ArrayList<PlayerList.Player> winners = guiCoordinator.getGameControl().getWinners();

		// It is a draw when every player won and there is more than one player; for example, 2
		// winners out of 2 players. A lone player who wins gets the win message.
		if ((winners.size() == players.length) && (players.length != 1))
		{
			JOptionPane.showMessageDialog(WindowGame.this,
				TransBundle.getString("client.msg.draw"),
				TransBundle.getString("client.msg.draw.title"),
				JOptionPane.INFORMATION_MESSAGE);
		}
		else
		{
			String names;
			// Winner names are joined with ", ", for example "A, B".
			names = winners.get(0).getName();
			for (int i = 1; i < winners.size(); i++)
				names += ", " + winners.get(i).getName();

			String message;
			// The singular or plural text is chosen by winner count, and {0} is replaced by the
			// names.
			if (winners.size() == 1)
				message = TransBundle.getString("client.msg.haswon").replace("{0}", names);
			else
				message = TransBundle.getString("client.msg.havewon").replace("{0}", names);

			JOptionPane.showMessageDialog(WindowGame.this,
				message,
				TransBundle.getString("client.msg.won.title"),
				JOptionPane.INFORMATION_MESSAGE);
		}

		progressPanel.setProgress(0);

		// Resetting readiness turns the go button back to its start label for the next game.
		setReady(false);
	}

	public void eventNewRound()
	{
		rounds = 1;
		progressPanel.setRound(rounds);
	}

	public void eventSimulationStarted()
	{
		// The countdown pauses while a simulation runs and restarts from 0 afterwards.
		timer.stop();
		progressPanel.setProgress(0);
	}

	public void eventSimulationFinished()
	{
		startTimer();
	}

	public void eventChatMessageReceived(int aPlayerNr, String aNick, String aMessage)
	{
		chatPanel.receiveMessage(aPlayerNr, aNick, aMessage);
	}

    public void keyTyped(KeyEvent e)
	{
	}

	public void keyPressed(KeyEvent e)
	{
		int keyCode = e.getKeyCode();

		// R toggles readiness at any time, but Enter and A move only while the game UI is enabled;
		// the panel is repainted after every key.
		if (keyCode == KeyEvent.VK_R)
			toggleReady();
		else if (guiCoordinator.getGamePanel().getGameUI().isEnabled())
		{
			if ((keyCode == KeyEvent.VK_ENTER) || (keyCode == KeyEvent.VK_A))
				move();
		}
		
		guiCoordinator.getGamePanel().repaint();
	}

	public void keyReleased(KeyEvent e)
	{
	}
}
