package com.gallavan.foot;

import com.gallavan.foot.game.GameControl;
import com.gallavan.foot.game.PlayerList;
import com.gallavan.foot.game.ServerCommunication;
import com.gallavan.foot.game.ServerCommunicationListener;
import com.gallavan.foot.gui.GamePanel;
import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.physics.Ball;
import com.gallavan.foot.physics.World;
import com.gallavan.foot.physics.WorldDynamics;
import com.gallavan.foot.translation.TransBundle;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Holds a list of players, control of game and gamePanel.
 */
public class GuiCoordinator implements ServerCommunicationListener {


    // Current and initial world
    protected World world;
    /**
     * Private copy of the starting state. Each new round starts from a fresh copy of it, so it is
     * never simulated directly.
     */
    protected World worldInitial;


    // GamePanel
    protected GamePanel gamePanel;


    // Controls the game (moving...)
    protected GameControl gameControl;


    // Name of soccer field
    protected String field;


    // Description of the field
    protected String description;


    // Holds the number of the player. -1: spectator
    protected int playerNr;


    protected String username;


    protected ServerCommunication serverCommunication;


    protected PlayerList playerList;


    // Registered listeners
    private ArrayList<GuiCoordinatorListener> listeners =
        new ArrayList<GuiCoordinatorListener>();


    public GuiCoordinator(
            String field, String description, int playerNr, String username,
            ServerCommunication serverCommunication) {

        // The world is loaded from the field name before the main constructor runs.
        this(World.loadWorld(field, true), field, description,
            playerNr, username, serverCommunication);
    }


    public GuiCoordinator(
            World world, String field, String description, int playerNr,
            String username, ServerCommunication serverCommunication) {

        this.field = field;
        this.description = description;
        this.playerNr = playerNr;
        this.username = username;

        this.world = world;
        // The copy is taken before anything can change the world.
        this.worldInitial = world.copy();

        // The panel receives this coordinator while gameControl is still null.
        this.gamePanel = new GamePanel(this);

        // Load game control
        try {

            ClassLoader classLoader = getClass().getClassLoader();
            // getGameControl must give a simple class name from the com.gallavan.foot.game package.
            Class gameControlClass = classLoader.loadClass("com.gallavan.foot.game." + world.getGameControl());

            Constructor[] constructors = gameControlClass.getConstructors();

            // The first public constructor with exactly one parameter is used. If there is none,
            // gameControl stays null and no error is raised.
            for (int i = 0; i < constructors.length; i++) {

                if (constructors[i].getParameterTypes().length != 1) {
                    continue;
                }

                gameControl = (GameControl) constructors[i].newInstance(new Object[]{this});
                break;
            }

        } catch (Exception e) {

            // Any failure, whether the class is missing, the constructor is wrong or the cast
            // fails, shows a dialog and then aborts construction.
            JOptionPane.showMessageDialog(null,
                TransBundle.getString("client.error.loadclass"),
                TransBundle.getString("client.error.loadclass.title"),
                JOptionPane.ERROR_MESSAGE);
            throw new RuntimeException("Error: game class could not be loaded (" +
                world.getGameControl() + ").");
        }

        // One slot per player in the world. Slot numbers from server messages index this list.
        this.playerList = new PlayerList(world.getNumberOfPlayers());

        // Connect
        this.serverCommunication = serverCommunication;
        // serverCommunication may be null here, but dispose, sendMessage, eventLeave and eventMove
        // need it non-null.
        if (serverCommunication != null) {
            serverCommunication.addServerCommunicationListener(this);
        }
    }


    public String getField() {
        return field;
    }


    public String getDescription() {
        return description;
    }


    public World getWorld() {
        return world;
    }


    public void setWorld(World world) {
        this.world = world;
    }


    /**
     * Both worlds are updated so that the next round's copy keeps the theme. Each player's icon is
     * then refreshed for its slot.
     */
    public void setThemeNr(int nr) {

        worldInitial.setThemeNr(nr);
        world.setThemeNr(nr);

        for (int i = 0; i < world.getNumberOfPlayers(); i++) {
            PlayerList.Player p = playerList.getPlayers()[i];
            p.setIcon(world.getPlayerIcon(i));
            playerList.setPlayer(i, p);
        }
    }


    public GamePanel getGamePanel() {
        return gamePanel;
    }


    public void setGamePanel(GamePanel gamePanel) {
        this.gamePanel = gamePanel;
    }


    public GameControl getGameControl() {
        return gameControl;
    }


    public void setGameControl(GameControl gameControl) {
        this.gameControl = gameControl;
    }


    public int getPlayerNr() {
        return playerNr;
    }


    public void setPlayerNr(int playerNr) {
        this.playerNr = playerNr;
    }


    public String getUsername() {
        return username;
    }


    public PlayerList getPlayerList() {
        return playerList;
    }


    public ServerCommunication getServerCommunication() {
        return serverCommunication;
    }


    /** Waits until simulation is finished. */
    protected synchronized void waitForFinishedSimulation() {
        if (gamePanel != null) {
            gamePanel.waitForFinishedSimulation();
        }
    }


    /** Resets the gui. */
    public synchronized void eventSimulationFinished() {
        // Also called after game start and new round to re-enable input.
        if (gamePanel != null) {
            gamePanel.getFootUI().setEnabled(true);
            gamePanel.repaint();
        }
        informListenersEventSimulationFinished();
    }


    /** Closes game panel and cancels server communication. */
    public void dispose() {

        // The close message must be sent before the connection is closed.
        serverCommunication.sendMessage(new GameMessage.CloseConnection());
        serverCommunication.close();

        world.dispose();
        if (gamePanel != null) {
            gamePanel.dispose();
        }

        // Listeners are told last, after all resources are released.
        informListenersEventDispose();
    }


    /** Sends a message to the server. */
    public void sendMessage(GameMessage m) {
        getServerCommunication().sendMessage(m);
    }


    /**
     * Adds a listener if it is not already registered.
     */
    public void addGuiCoordinatorListener(GuiCoordinatorListener listener) {
        // Duplicates are ignored, so each listener gets each event once. Listeners must not add or
        // remove listeners from inside a callback, because the list is iterated directly.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }


    /**
     * Removes a listener.
     */
    public void removeGuiCoordinatorListener(GuiCoordinatorListener listener) {
        listeners.remove(listener);
    }


    /**
     * Is called when dispose was called.
     */
    public void informListenersEventDispose() {
        for (GuiCoordinatorListener l : listeners) {
            l.eventDispose();
        }
    }


    /**
     * Is called when a game was joined.
     */
    public void informListenersEventGameJoined(String username) {
        for (GuiCoordinatorListener l : listeners) {
            l.eventPlayerJoined(username);
        }
    }


    /**
     * Is called when a game was started.
     */
    public void informListenersEventGameStarted() {
        for (GuiCoordinatorListener l : listeners) {
            l.eventGameStarted();
        }
    }


    /**
     * Is called when a game was won/lost/draw.
     */
    public void informListenersEventGameEnded() {
        for (GuiCoordinatorListener l : listeners) {
            l.eventGameEnded();
        }
    }


    /**
     * Is called when a new round started.
     */
    public void informListenersEventNewRound() {
        for (GuiCoordinatorListener l : listeners) {
            l.eventNewRound();
        }
    }


    /**
     * Is called when simulation started.
     */
    public void informListenersEventSimulationStarted() {
        for (GuiCoordinatorListener l : listeners) {
            l.eventSimulationStarted();
        }
    }


    /**
     * Is called when simulation finished.
     */
    public void informListenersEventSimulationFinished() {
        for (GuiCoordinatorListener l : listeners) {
            l.eventSimulationFinished();
        }
    }


    /**
     * Is called when a chat message arrives.
     */
    public void informListenersEventChatMessageReceived(
            int playerNr, String username, String message) {

        for (GuiCoordinatorListener l : listeners) {
            l.eventChatMessageReceived(playerNr, username, message);
        }
    }


    /**
     * Is called when the connection to the server has a problem.
     */
    public void informListenersEventConnectionProblem() {

        for (GuiCoordinatorListener l : listeners) {
            l.eventConnectionProblem();
        }
    }


    /**
     * Is called when EndResend arrives.
     */
    public void eventEndResend(GameMessage.EndResend m) {
        if (gamePanel != null) {
            gamePanel.repaint();
        }
    }


    /**
     * Is called when Join arrives.
     */
    public void eventJoin(GameMessage.EventJoin m) {

        // username must be non-null. isYou marks the local user's own entry.
        boolean isYou = username.equals(m.getUsername());
        int nr = m.getPlayerNr();

        PlayerList.Player player = new PlayerList.Player(m.getUsername(),
            m.getGlobalScore(), m.getRank(), isYou, world.getPlayerIcon(nr));

        playerList.setPlayer(nr, player);

        // Inform listeners
        informListenersEventGameJoined(m.getUsername());
    }


    /**
     * Is called when Leave arrives.
     */
    public void eventLeave(GameMessage.EventLeave m) {

        // Remove player from player list
        playerList.removePlayer(m.getPlayerNr(), m.getUsername(),
            gameControl.isGameRunning());

        // Claim win if only one player is left
        if (playerNr != -1 && gameControl.isGameRunning() &&
                playerList.getPlayingPlayerCount() == 1) {
            int score = playerList.getScore(playerNr);
            serverCommunication.sendMessage(new GameMessage.ClaimGameWin(score));
        }
    }


    /**
     * Is called when ChangePlayerNr arrives.
     */
    public void eventChangePlayerNr(GameMessage.ChangePlayerNr m) {
        this.playerNr = m.getNewPlayerNr();
    }


    /**
     * Is called when Ready arrives.
     */
    public void eventReady(GameMessage.Ready m) {

        // Mark player as ready
        if (m.isReady()) {
            playerList.setState(m.getPlayerNr(), PlayerList.Player.STATE_READY);
        } else {
            playerList.resetState(m.getPlayerNr());
        }
    }


    /**
     * Is called when GameStart arrives.
     */
    public void eventGameStart(GameMessage.GameStart m) {

        // The control is updated first and input is enabled last, so listeners see the new game
        // state before the UI becomes active.
        gameControl.eventGameStarted();
        informListenersEventGameStarted();
        eventSimulationFinished();
    }


    /**
     * Is called when GameOver arrives.
     */
    public void eventGameOver(GameMessage.GameOver m) {

        // Waits for the last move's animation so the UI is disabled only after it ends.
        waitForFinishedSimulation();

        gameControl.eventGameEnded();

        informListenersEventGameEnded();

        // Cannot be continued when game is over
        if (gamePanel != null) {
            gamePanel.getFootUI().setEnabled(false);
            gamePanel.repaint();
        }

        // Reset player states
        playerList.reset();
    }


    /**
     * Is called when NewRound arrives.
     */
    public void eventNewRound(GameMessage.NewRound m) {

        waitForFinishedSimulation();

        // Anyone still holding the old World from getWorld keeps the previous round's state.
        world = worldInitial.copy();

        gameControl.eventNewRound();
        eventSimulationFinished();

        informListenersEventNewRound();
    }


    /**
     * Is called when OfferDraw arrives.
     */
    public void eventOfferDraw(GameMessage.OfferDraw m) {

        playerList.setDefaultState(m.getPlayerNr(),
            (m.isDraw() ? PlayerList.Player.STATE_DRAW : PlayerList.Player.STATE_NONE));
    }


    /**
     * Is called when Move arrives.
     */
    public void eventMove(GameMessage.Move m) {

        // Check whether we are out of sync
        waitForFinishedSimulation();
        // The checksum is compared only after the local simulation has finished. On a mismatch the
        // local value is reported, the modal dialog blocks this thread, and the server's motions
        // are still applied.
        if (m.getCheckSum() != world.calculateCheckSum()) {

            GameMessage.OutOfSync m2 = new GameMessage.OutOfSync(world.calculateCheckSum());
            serverCommunication.sendMessage(m2);

            JOptionPane.showMessageDialog(gamePanel, "Out of syncronisation!", "Error",
                JOptionPane.ERROR_MESSAGE);

            // Assume server data to be ok
        }

        // Move objects
        GameMessage.MessageMotionInfo[] messageMotionInfos = m.getMotionInfos().toArray(new GameMessage.MessageMotionInfo[0]);
        for (int i = 0; i < messageMotionInfos.length; i++) {

            GameMessage.MessageMotionInfo mmi = messageMotionInfos[i];
            // Ball numbers are indexes into the world's ball list and must exist there.
            Ball ball = world.getBalls().get(mmi.getBallNr());
            ball.setMotion(mmi.getMotion());
        }

        // Show player that he is ready to go
        playerList.setState(m.getPlayerNr(), PlayerList.Player.STATE_READY);
    }


    /**
     * Is called when Go arrives.
     */
    public void eventGo(GameMessage.Go m) {

        waitForFinishedSimulation();

        try {

            // With no panel, the simulation runs to the end on the calling thread.
            if (gamePanel == null) {

                // Start simulation without repainting
                informListenersEventSimulationStarted();
                new WorldDynamics(world, gameControl, false, null, null).run();

            } else if (serverCommunication.isWaitForEndResend()) {

                // Start normal simulation without showing progress
                gamePanel.go(false);

            } else {

                // Start normal simulation
                informListenersEventSimulationStarted();
                gamePanel.go(true);
            }

        } catch (Exception e) {
            // Simulation failures are only printed. The event handler never throws.
            e.printStackTrace();
        }
    }


    /**
     * Is called when ChatMessage arrives.
     */
    public void eventChatMessage(GameMessage.ChatMessage m) {

        informListenersEventChatMessageReceived(
            m.getPlayerNr(), m.getUsername(), m.getText());
    }


    /**
     * Is called when the connection to the server has a problem.
     */
    public void eventConnectionProblem() {
        informListenersEventConnectionProblem();
    }


}
