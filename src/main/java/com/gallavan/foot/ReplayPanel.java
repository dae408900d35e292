/*
 * Plays back a recorded game in two phases. The static create methods skip stream messages until a
 * CreateGame message and build a GuiCoordinator fed by a ReplayCommunication over the rest of the
 * stream. While the inner Simulator is in pre-calculation mode, it stores a copy of the world and
 * game control at every simulation start. When the game ends, the panel is reattached, playback
 * jumps to the first snapshot and the buttons are enabled. Navigation and the go button then
 * restore copies of stored snapshots and simulate forward from them.
 */
package com.gallavan.foot;

import com.gallavan.foot.game.GameControl;
import com.gallavan.foot.game.ReplayCommunication;
import com.gallavan.foot.gui.GamePanel;
import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.physics.World;
import com.gallavan.utils.Pair;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Timer;

public class ReplayPanel extends JPanel implements ActionListener
{
	protected GuiCoordinator guiCoordinator;
	protected GamePanel gamePanel;
	/**
	 * Snapshots from pre-simulation: the outer list grows by one per new-round event and the inner
	 * list by one per simulation start, so a state is found as worlds.get(pointNr).get(roundNr).
	 */
	protected ArrayList<ArrayList<Pair<World, GameControl>>> worlds = new ArrayList<ArrayList<Pair<World, GameControl>>>();
	protected int pointNr = 0;
	protected int roundNr = 0;

	JPanel controlPanel;
	protected JButton buttonGo           = new JButton("go");
	protected JButton buttonPreviousPoint= new JButton("<<");
	protected JButton buttonNextPoint    = new JButton(">>");
	protected JButton buttonPreviousRound= new JButton("<");
	protected JButton buttonNextRound    = new JButton(">");

	protected boolean playing = true;

	public ReplayPanel(GuiCoordinator aGuiCoordinator)
	{
		this.guiCoordinator = aGuiCoordinator;
		// The panel reference is kept here because the coordinator's own reference is cleared
		// next.
		gamePanel = guiCoordinator.getGamePanel();
		// The panel is detached while the stream is pre-simulated and reattached by
		// finishedPreSimulation.
		guiCoordinator.setGamePanel(null);
		// Registered before start() is called, so the Simulator is listening when the stream's
		// events begin.
		aGuiCoordinator.addGuiCoordinatorListener(new Simulator());
		aGuiCoordinator.getServerCommunication().start();

		buttonGo           .addActionListener(this);
		buttonPreviousPoint.addActionListener(this);
		buttonNextPoint    .addActionListener(this);
		buttonPreviousRound.addActionListener(this);
		buttonNextRound    .addActionListener(this);

		this.setLayout(new BorderLayout());
		add(gamePanel, BorderLayout.CENTER);
		
		controlPanel = new JPanel();
		controlPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
		controlPanel.add(buttonPreviousPoint);
		controlPanel.add(buttonPreviousRound);
		controlPanel.add(buttonGo);
		controlPanel.add(buttonNextRound);
		controlPanel.add(buttonNextPoint);
		add(controlPanel,  BorderLayout.SOUTH);
		
		// Buttons stay disabled until Simulator.eventGameEnded has finished collecting snapshots,
		// since jump would index into incomplete lists.
		for (Component cp : controlPanel.getComponents())
			cp.setEnabled(false);
	}

	public static ReplayPanel create(InputStream aInputStream) throws IOException
	{
		return create(new DataInputStream(aInputStream));
	}

	/**
	 * Every message before the first CreateGame is read and thrown away. The coordinator gets that
	 * message's field and description, player number -1 and the name "replay".
	 */
	public static ReplayPanel create(DataInputStream aInputStream) throws IOException
	{
		GameMessage.CreateGame createGame = null;
		GameMessage ignoredMessage;
		do
		{
			ignoredMessage = GameMessage.parse(aInputStream);
		}
		while (!(ignoredMessage instanceof GameMessage.CreateGame));
		createGame = (GameMessage.CreateGame)ignoredMessage;

		ReplayCommunication communication = new ReplayCommunication(aInputStream);

		GuiCoordinator guiCoordinator = new GuiCoordinator(createGame.getField(), createGame.getDescription(), -1, "replay", communication);

		guiCoordinator.getGamePanel().getGameUI().setEnabled(false);
		return new ReplayPanel(guiCoordinator);
	}

	public void dispose()
	{
		guiCoordinator.dispose();
	}

	private void finishedPreSimulation()
	{
		guiCoordinator.setGamePanel(gamePanel);
	}

	/**
	 * Installs copies rather than the stored objects, so simulating from a snapshot never changes
	 * it and jumping to the same point again starts from the same state.
	 */
	private void jump(int aPoint, int aRound)
	{
		pointNr = aPoint;
		roundNr = aRound;
		guiCoordinator.getGamePanel().stop();
		Pair<World, GameControl> pair = worlds.get(aPoint).get(aRound);
		guiCoordinator.setWorld(pair.first.copy());
		guiCoordinator.setGameControl(pair.second.copy());
		guiCoordinator.getGamePanel().repaint();
	}

	private void go()
	{
		// After playback passes the last snapshot, pointNr equals worlds.size(), so go does
		// nothing and automatic playback stops.
		if (pointNr > worlds.size()-1 || roundNr > worlds.get(pointNr).size()-1) return;

		jump(pointNr, roundNr);
		// The simulation this starts ends in Simulator.eventSimulationFinished, which advances the
		// cursor and schedules the next go, chaining playback step by step.
		guiCoordinator.eventGo(null);
	}

	public void actionPerformed(ActionEvent aActionEvent)
	{
		if (aActionEvent.getSource() == buttonGo)
		{
			go();
		}
		else
		{
			boolean changed = false;
			int p = pointNr;
			int r = roundNr;
			if (aActionEvent.getSource() == buttonPreviousPoint)
			{
				p--;
				r = 0;
				changed = true;
			}
			else if (aActionEvent.getSource() == buttonNextPoint)
			{
				p++;
				r = 0;
				changed = true;
			}
			else if (aActionEvent.getSource() == buttonPreviousRound)
			{
				r--;
				changed = true;
			}
			else if (aActionEvent.getSource() == buttonNextRound)
			{
				r++;
				changed = true;
			}

			// Stepping back from round 0 moves to the last round of the previous point; for
			// example p=2, r=0 with "<" gives p=1, r=size-1 of point 1.
			if (r < 0)
			{
				p--;
				if (p >= 0) r = worlds.get(p).size()-1;
			}
			// Stepping back from the very first snapshot (p=0, r=0) goes to p=-1 and is clamped to
			// 0, 0.
			if (p < 0)
			{
				p = 0;
				r = 0;
			}
			// Stepping past a point's last round moves to round 0 of the next point; for example,
			// with 3 rounds in point 1, r=3 becomes p=2, r=0.
			if (p <= worlds.size()-1 && r > worlds.get(p).size()-1)
			{
				p++;
				r = 0;
			}
			// A target beyond the last point is ignored, leaving the cursor unchanged.
			if (p > worlds.size()-1)
				changed = false;

			if (changed)
				jump(p, r);
		}
	}

	/**
	 * Listener with two modes: it first collects snapshots while the stream is simulated, then
	 * drives step-by-step playback.
	 */
	private class Simulator extends GuiCoordinatorAdapter
	{
		private static final int MODE_PRECALCULATION = 0;
		private static final int MODE_REPLAY = 1;

		private int mode = MODE_PRECALCULATION;

		public void eventGameEnded()
		{
			if (mode == MODE_PRECALCULATION)
			{
				finishedPreSimulation();
				mode = MODE_REPLAY;
				// jump(0, 0) assumes at least one round and one simulation were recorded.
				jump(0, 0);

				for (Component cp : controlPanel.getComponents())
					cp.setEnabled(true);
			}
		}

		public void eventNewRound()
		{
			if (mode == MODE_PRECALCULATION)
				worlds.add(new ArrayList<Pair<World, GameControl>>());
			// During playback a new round moves the cursor to the start of the next point.
			if (mode == MODE_REPLAY)
			{
				pointNr++;
				roundNr = 0;
			}
		}

		public void eventSimulationStarted()
		{
			if (mode == MODE_PRECALCULATION)
			{
				// Copied at simulation start, so each snapshot holds the state before that step's
				// simulation runs.
				World world = guiCoordinator.getWorld().copy();
				GameControl gameControl = guiCoordinator.getGameControl().copy();
				worlds.get(worlds.size()-1).add(new Pair<World, GameControl>(world, gameControl));
			}
		}

		public void eventSimulationFinished()
		{
			if (mode == MODE_REPLAY)
			{
				roundNr++;
				// Wraps to round 0 of the next point once the current point's rounds are used up.
				if (roundNr > worlds.get(pointNr).size()-1)
				{
					pointNr++;
					roundNr = 0;
				}

				// Swing timer: the next step runs on the event thread, as the buttons do, after 500
				// ms and only if the panel has finished simulating.
				Timer timer = new Timer(500, new ActionListener()
					{
						public void actionPerformed(ActionEvent aActionEvent)
						{
							if (guiCoordinator.getGamePanel().isFinishedSimulation())
								go();
						}
					});
				timer.setRepeats(false);
				timer.start();
			}
		}
	}
}
