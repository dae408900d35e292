package com.gallavan.foot.server;

import com.gallavan.foot.FootConfig;
import com.gallavan.foot.messages.GameMessage;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * This class contains all the information regarding a game, including
 * - the ID
 * - the connected players
 * - the spectators
 * - the field type
 * - the game description
 */
public class GameInfo
{
    /** Counter, that increases every time a new ID is asked. */
    private static int nextID = 0;

    /** No action yet. */
    public static final int ACTION_NONE = 0;
    /** The player has moved. */
    public static final int ACTION_MOVE = 1;
    /** The player has won the round. */
    public static final int ACTION_ROUND_WIN = 2;
    /** The player has lost the round. */
    public static final int ACTION_ROUND_LOSS = 3;
    /** The round has been drawn. */
    public static final int ACTION_ROUND_DRAW = 4;
    /** The player has won the game. */
    public static final int ACTION_GAME_WIN = 5;
    /** The player has lost the game. */
    public static final int ACTION_GAME_LOSS = 6;
    /** The game has been drawn. */
    public static final int ACTION_GAME_DRAW = 7;

    /** The clients' actions were inconsistent. */
    public static final int INCONSISTENT = -1;

    // Variables to identify the game
    private int gameID;
    private GameServer gameServer;
    private String field;
    private String description;            // description (of field and fieldsize)
    private String info;                   // info, e.g. for comments

    // Connected players and spectators
    // Wether the game is running: from 'GameStart' message until 'GameOver' message
    private boolean gameRunning = false;
    private ClientInfo[] players;          // players joined this game
    private ArrayList<ClientInfo> spectators = new ArrayList<>(); // spectators watching this game

    // Messages of the game
    // Index of the first message that should be send to a rejoined player
    private int messagesGameStart = -1;
    // List of all messages in the game
    private ArrayList<GameMessage> messages = new ArrayList<>();
    // List of waiting (not yet published) moves
    private ArrayList<GameMessage.Move> moveMessages = new ArrayList<>();

    // Logging to file
    private String logFileName;            // Filename to log to
    private DataOutputStream logFile;      // Byte-stream to log to

    // Format vor logfilenames
    public static final SimpleDateFormat DATEFORMAT_LOGNAME = new SimpleDateFormat("yyMMdd_HHmm");

    /**
     * Returns a new ID.
     */
    private static synchronized int getNextID()
    {
        return nextID++;
    }

    /**
     * Create a new game info with the specified players.
     *
     * @param field                 The field used for this game.
     * @param description           The description of the used field.
     */
    public GameInfo(GameServer gameServer, String field, int maxNrOfPlayers, String description, String info)
    {
        // Give the new game an ID
        this.gameID = getNextID();

        this.gameServer = gameServer;

        this.field = field;
        this.description = description;
        this.info = info;

        // Create an empty player array in the right size
        this.players = new ClientInfo[maxNrOfPlayers];

        // Log games
        logFileName = DATEFORMAT_LOGNAME.format(Calendar.getInstance().getTime()) + "_" + gameID +
            ".log";
        try
        {
            logFile = new DataOutputStream(new FileOutputStream(
                FootConfig.LOG_DIRECTORY_SERVER + "games/" + logFileName));
        }
        catch(FileNotFoundException e)
        {
            // On failure logFile stays null and logMessage skips logging for this game.
            ServerLogger.error(e.getMessage());
        }
    }

    /**
     * Closes all connections (to players and spectators).
     *
     * @return nr of closed connections.
     */
    public int close()
    {
        gameRunning = false;
        int i = 0;
        // Empty slots and failed writes throw and are skipped. Only connections that were actually
        // closed are counted.
        for (ClientInfo player : players)
        {
            try
            {
                new GameMessage.CloseConnection()
                    .writeTo(player.getWriter().getOut());
                player.getWriter().getSocket().close();
                i++;
            }
            catch(Exception e)
            {}
        }
        for (ClientInfo spectator : spectators)
        {
            try
            {
                new GameMessage.CloseConnection()
                    .writeTo(spectator.getWriter().getOut());
                spectator.getWriter().getSocket().close();
                i++;
            }
            catch(Exception e)
            {}
        }
        // The game's log ends with its connections.
        try
        {
            if (logFile != null)
            {
                logFile.close();
            }
        }
        catch(IOException e)
        {}
        return i;
    }

    /**
     * Returns the gameID.
     */
    public int getGameID()
    {
        return gameID;
    }

    /**
     * Returns the field used.
     */
    public String getField()
    {
        return field;
    }

    /**
     * Returns the description of the field used.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Returns the info about the game.
     */
    public String getInfo()
    {
        return info;
    }
    
    /**
     * Returns wether the game is running: from 'GameStart' message until 'GameOver' message.
     *
     * @return true if the game is running.
     */
    public boolean isGameRunning()
    {
        return gameRunning;
    }

    /**
     * Returns the players.
     */
    public synchronized ClientInfo[] getPlayers()
    {
        // Returns a copy of the slot array, with null for empty slots. Changes to it do not affect
        // the game.
        ClientInfo[] arr = new ClientInfo[players.length];
        System.arraycopy(players, 0, arr, 0, players.length);
        return arr;
    }

    /**
     * Returns the number of players connected.
     */
    public synchronized int getPlayersCount()
    {
        int nr = 0;
        for (ClientInfo player : players)
        {
            // Slots kept for disconnected players are not counted.
            if (player != null && player.isConnected())
            {
                nr++;
            }
        }
        return nr;
    }

    /**
     * Add a new client to the game.
     *
     * @return position of the player, or -1 if the client is added as a spectator.
     */
    public synchronized int addClient(ClientInfo client)
    {
        // While a game runs, every new client becomes a spectator. When not running, it also
        // becomes a spectator if all slots are taken.
        if (!gameRunning)
        {
            // Add new player to first empty spot
            for (int i = 0; i < players.length; i++)
            {
                if (players[i] == null)
                {
                    players[i] = client;
                    ServerLogger.println("addClient: " + gameID + ", user: "
                        + client.getUser().getName() + " as player, IP: " + client.getIP());
                    
                    return i;
                }
            }
        }

        
        // Add new spectator
        spectators.add(client);
        ServerLogger.println("addClient: " + gameID + ", user: "
            + client.getUser().getName() + " as spectator, IP: " + client.getIP());

        return -1;
    }

    /**
     * Remove a client from the game.
     */
    public synchronized void removeClient(ClientInfo client)
    {
        // Remove both spectators and players
        for (int i = 0; i < players.length; i++)
        {
            // Matches by identity, not equality.
            if (players[i] == client)
            {
                // During a game the slot is kept, so getAction counts the player as disconnected
                // and no one else can take the slot.
                if (gameRunning)
                {
                    // If the game is running, keep the slot but mark
                    //  the client as disconnected
                    players[i].loseConnection();
                    players[i].setReady(false);  // Remove ready flag
                }
                else
                {
                    // Not playing, so delete the client
                    players[i] = null;
                }
            }
        }
        spectators.remove(client);
    }
    
    /**
     * Change the playernr of client.
     * Client must not be in spectators.
     *
     * @return new nr.
     */
    public synchronized int changePlayerNr(ClientInfo client, int oldNr, int newNr)
    {
        // Moving is only allowed between games. A negative newNr means becoming a spectator.
        if (gameRunning || oldNr == newNr)
        {
            return oldNr;
        }
        if (newNr >= players.length)
        {
            // No such playerpost
            return oldNr;
        }
        // A taken slot rejects the change. Negative numbers skip this check and lead to the
        // spectator list.
        if (newNr >= 0 && players[newNr] != null)
        {
            // Playerpost is taken
            return oldNr;
        }
        User user = client.getUser();
        // The client leaves its old slot or the spectator list before it is placed again, so it is
        // never listed twice.
        removeClient(client);
        if (newNr >= 0)
        {
            players[newNr] = client;
        }
        else
        {
            spectators.add(client);
        }
        publishMessage(new GameMessage.EventLeave(oldNr, user.getName()));
        // Rank is sent one higher than User.getRank(), as in reSendMessages.
        publishMessage(new GameMessage.EventJoin(newNr, user.getName(), user.getScore(),
            user.getRank() + 1));
        // Readiness and pending action do not carry over to the new slot.
        client.setReady(false);
        client.setAction(ACTION_NONE);
        try
        {
            client.getWriter().sendMessage(
                new GameMessage.ChangePlayerNr(newNr));
        }
        catch(InterruptedException e)
        {
            ServerLogger.error("Error during sending ChangePlayerNr message");
            ServerLogger.error(e);
        }
        return newNr;
    }

    /**
     * Return the spectators.
     */
    public synchronized ArrayList<ClientInfo> getSpectators()
    {
        return new ArrayList<ClientInfo>(spectators);
    }

    /**
     * Publish a message to all players and spectators.
     *
     * @param message                       The message to publish.
     */
    public synchronized void publishMessage(GameMessage message)
    {
        publishMessage(message, null);
    }

    /**
     * Publish a message to all players and spectators, except the one specified.
     *
     * @param message                       The message to publish.
     * @param exclude                       Do not publish the message to this client.
     */
    public synchronized void publishMessage(GameMessage message, ClientInfo exclude)
    {
        logMessage(message);

        // If this is a 'Go' message,
        if (message instanceof GameMessage.Go)
        {
            // Store and send saved moves first
            for (int i = 0; i < moveMessages.size(); i++)
            {
                // Save
                messages.add(moveMessages.get(i));
                // Send to players
                for (ClientInfo player : players)
                {
                    try
                    {
                        player.getWriter().sendMessage(moveMessages.get(i));
                    }
                    catch(InterruptedException e)
                    {}
                }
                // And to spectators
                for (ClientInfo spectator : spectators)
                {
                    try
                    {
                        spectator.getWriter().sendMessage(moveMessages.get(i));
                    }
                    catch(InterruptedException e)
                    {}
                }
            }
            // Empty cache.
            moveMessages.clear();
        }

        // If this message is a 'Move' message, save it
        if (message instanceof GameMessage.Move)
        {
            // Moves are held back and not sent, so no client sees another player's move early.
            // They are stored and sent in order when the next Go message is published, and the
            // sender also receives its own move then.
            moveMessages.add((GameMessage.Move)message);
        }
        else
        {
            // Save message
            messages.add(message);
            // If gameStart message was send,
            if (message instanceof GameMessage.GameStart)
            {
                // Remember this position for rejoined players
                messagesGameStart = messages.size() - 1;
            }
            // Send message to all players
            for (ClientInfo player : players)
            {
                if (player != null && player != exclude)
                {
                    try
                    {
                        player.getWriter().sendMessage(message);
                    }
                    catch(InterruptedException e)
                    {}
                }
            }
            // And to all spectators
            for (ClientInfo spectator : spectators)
            {
                if (spectator != exclude)
                {
                    try
                    {
                        spectator.getWriter().sendMessage(message);
                    }
                    catch(InterruptedException e)
                    {}
                }
            }
        }

        // Set 'Move' flag
        if (message instanceof GameMessage.Move)
        {
            GameMessage.Move move = (GameMessage.Move)message;
            // A number outside the slots or for an empty slot sets no flag.
            if (isPlayerNr(move.getPlayerNr()))
            {
                players[move.getPlayerNr()].setAction(ACTION_MOVE);
            }
        }

        // Set ready state
        if (message instanceof GameMessage.Ready)
        {
            GameMessage.Ready ready = (GameMessage.Ready)message;
            setReady(ready.getPlayerNr(), ready.isReady());
        }

        // Set draw state
        if (message instanceof GameMessage.OfferDraw)
        {
            GameMessage.OfferDraw offerDraw = (GameMessage.OfferDraw)message;
            setDraw(offerDraw.getPlayerNr(), offerDraw.isDraw());
        }

        if (message instanceof GameMessage.OutOfSync)
        {
            // The OutOfSync message has already been sent to everyone, then all connections are
            // closed. The return keeps doAction from running on a closed game.
            close();
            return;
        }

        // Decide how to continue, but only when game is running
        if (gameRunning)
        {
            doAction();
        }
    }
    
    /**
     * Logs message.
     */
    public synchronized void logMessage(GameMessage message)
    {
        try
        {
            // Messages are logged when published, so a held Move is logged on arrival, not when it
            // is sent after Go.
            if (logFile != null)
            {
                message.writeTo(logFile);
            }
        }
        catch(IOException e)
        {}
    }

    /**
     * Re-send game control messages to a client for (re-)initialisation.
     *
     * @param client
     */
    public synchronized void reSendMessages(ClientInfo client)
    {
        try
        {
            ClientWriter writer = client.getWriter();

            // First send eventjoin for all clients
            for (int i = 0; i < players.length; i++)
            {
                // Disconnected slots kept during a game are not announced.
                if (players[i] != null && players[i].isConnected())
                {
                    // Get user
                    User user = players[i].getUser();
                    // Send eventjoin for this user
                    writer.sendMessage(new GameMessage.EventJoin(i,
                        user.getName(), user.getScore(), user.getRank() + 1));
                    // Send ready status
                    writer.sendMessage(new GameMessage.Ready(i, players[i]
                        .isReady()));
                }
            }
            // And for all spectators
            for (ClientInfo spectator : spectators)
            {
                // Get user and add as spectator
                User user = spectator.getUser();
                // Send eventjoin for this user
                writer.sendMessage(new GameMessage.EventJoin(-1, user
                    .getName(), user.getScore(), user.getRank() + 1));

            }

            // Send game control messages
            if (messagesGameStart != -1)
            {
                // Send game control messages
                for (int i = messagesGameStart; i < messages.size(); i++)
                {
                    GameMessage message = messages.get(i);
                    if (message.isGameControl())
                    {
                        writer.sendMessage(message);
                    }
                }
            }

            // Send EndResend message
            writer.sendMessage(new GameMessage.EndResend());
        }
        catch(InterruptedException e)
        {}
    }

    /**
     * Set the 'ready' state for specified player.
     *
     * @param playerNr
     * @param ready
     */
    public synchronized void setReady(int playerNr, boolean ready)
    {
        if (!isPlayerNr(playerNr))
        {
            return;
        }
        // Set 'ready' state
        players[playerNr].setReady(ready);

        // Check if all players are ready
        boolean readyToStart = true;
        for (int i = 0; i < players.length; i++)
        {
            // The game starts only when every slot is filled and ready. An empty slot blocks the
            // start.
            if (players[i] == null || !players[i].isReady())
            {
                readyToStart = false;
            }
        }

        // If all players were ready, start the game
        if (readyToStart)
        {
            // This is set before publishing, so GameStart is recorded in messagesGameStart while
            // the game counts as running.
            gameRunning = true;
            // The timestamp is only written to the log, never sent to clients.
            logMessage(new GameMessage.TimeStamp());
            publishMessage(new GameMessage.GameStart());
            publishMessage(new GameMessage.NewRound());
        }

    }

    /**
     * Set the draw across the game state for specified player.
     *
     * @param playerNr
     * @param draw
     */
    public synchronized void setDraw(int playerNr, boolean draw)
    {
        if (!isPlayerNr(playerNr))
        {
            return;
        }
        players[playerNr].setDraw(draw);
    }

    /**
     * Returns whether playerNr denotes an occupied player slot.
     */
    private boolean isPlayerNr(int playerNr)
    {
        // Guards every client-supplied player number against out-of-range values and empty slots.
        return playerNr >= 0 && playerNr < players.length && players[playerNr] != null;
    }

    /**
     * Claim the round win.
     *
     * @param playerNr
     */
    public synchronized void claimRoundWin(int playerNr)
    {
        if (!isPlayerNr(playerNr))
        {
            return;
        }
        players[playerNr].setAction(ACTION_ROUND_WIN);
        doAction();
    }

    /**
     * Claim the round loss.
     *
     * @param playerNr
     */
    public synchronized void claimRoundLoss(int playerNr)
    {
        if (!isPlayerNr(playerNr))
        {
            return;
        }
        players[playerNr].setAction(ACTION_ROUND_LOSS);
        doAction();
    }

    /**
     * Claim the game win.
     *
     * @param playerNr
     * @param roundsWon
     */
    public synchronized void claimGameWin(int playerNr, int roundsWon)
    {
        if (!isPlayerNr(playerNr))
        {
            return;
        }
        players[playerNr].setAction(ACTION_GAME_WIN);
        players[playerNr].setRoundsWon(roundsWon);
        doAction();
    }

    /**
     * Claim the game loss.
     *
     * @param playerNr
     * @param roundsWon
     */
    public synchronized void claimGameLoss(int playerNr, int roundsWon)
    {
        if (!isPlayerNr(playerNr))
        {
            return;
        }
        players[playerNr].setAction(ACTION_GAME_LOSS);
        players[playerNr].setRoundsWon(roundsWon);
        doAction();
    }

    /**
     * Do the action all clients have decided to do.
     */
    private void doAction()
    {
        int action = getAction();

        if (action == ACTION_NONE)
        {
            // Nothing to do...
            return;
        }

        if (action == INCONSISTENT)
        {
            // Publishing OutOfSync closes every connection (see publishMessage).
            publishMessage(new GameMessage.OutOfSync(0.0));
            return;
        }

        // Log the players that have won/lost for statistics
        if(action == ACTION_GAME_WIN)
        {
            ArrayList<User> users = new ArrayList<>();
            ArrayList<User> opponents = new ArrayList<>();
            
            ArrayList<StatisticsLogger.PlayerInfo> playerInfos = new ArrayList<>();
            
            String winners = null, losers = null;
            // Every slot whose action is not a game win, including disconnected ones, counts as a
            // loser, except the single player, whose game loss getAction turned into a win.
            for(ClientInfo ci : players)
            {
                boolean winner;
                if(ci.getAction() == ACTION_GAME_WIN || players.length == 1)
                {
                    users.add(ci.getUser());
                    winner = true;
                    if(winners == null)
                    {
                        winners = ci.getUser().getName();
                    }
                    else
                    {
                        winners = winners + ", " + ci.getUser().getName();
                    }
                }
                else
                {
                    opponents.add(ci.getUser());
                    winner = false;
                    if(losers == null)
                    {
                        losers = ci.getUser().getName();
                    }
                    else
                    {
                        losers = losers + ", " + ci.getUser().getName();
                    }
                }
                playerInfos.add(new StatisticsLogger.PlayerInfo(ci.getUser(), ci.getRoundsWon(),
                    winner));
                // Clearing ready means a new game needs every player to send Ready again, and a
                // draw offered in this game does not carry over to the next one.
                ci.setReady(false);
                ci.setDraw(false);
            }
            
            // With no winners or no losers, the log shows empty parentheses.
            if(winners == null)
            {
                winners = "";
            }
            if(losers == null)
            {
                losers = "";
            }
            
            gameServer.getUserManager().gameOverGroups(users, opponents);
            ServerLogger.println("gameOver: " + gameID + ", winners(" + winners +
                "), losers(" + losers + ")");
            gameServer.getStatisticsLogger().logGame(getDescription(), playerInfos);
        }
        
        if(action == ACTION_GAME_DRAW)
        {
            // Reset the draw and ready state of each player
            for(int i = 0; i < players.length; i++)
            {
                players[i].setDraw(false);
                players[i].setReady(false);
            }
            ServerLogger.println("gameOver: " + gameID + ", draw");
        }

        // Set all actions to 'No action'
        for (int i = 0; i < players.length; i++)
        {
            // Actions are cleared before the results below are published. The nested
            // publishMessage calls run doAction again, which must then see ACTION_NONE and not
            // repeat this decision.
            players[i].setAction(ACTION_NONE);
        }

        // Send result of action to client
        if (action == ACTION_MOVE)
        {
            publishMessage(new GameMessage.Go());
        }
        // Both a round win and a round draw start the next round. Round losses are never returned
        // as a combined action.
        if (action == ACTION_ROUND_WIN || action == ACTION_ROUND_DRAW)
        {
            // Start a new round if a round is over
            publishMessage(new GameMessage.NewRound());
        }
        if (action == ACTION_GAME_WIN || action == ACTION_GAME_DRAW)
        {
            // End game
            gameRunning = false;
            publishMessage(new GameMessage.GameOver());

            // Remove disconnected players from the slots
            for (int i = 0; i < players.length; i++)
            {
                // Slots kept for disconnected players are freed only now that the game is over.
                if (!players[i].isConnected())
                {
                    players[i] = null;
                }
            }

            // Send new player list and game control messages
            // to rejoined players and spectators
            messagesGameStart = -1;
            for (ClientInfo player : players)
            {
                if (player != null)
                {
                    reSendMessages(player);
                }
            }
            for (ClientInfo spectator : spectators)
            {
                reSendMessages(spectator);
            }
        }
    }

    /**
     * Returns the action all clients have decided to do,
     * ACTION_NONE when not all clients have decided yet, or
     * INCONSISTENT when the decided actions don't match.
     */
    private int getAction()
    {
        // Set all counters to zero
        int moves = 0, roundWins = 0, roundLosses = 0, gameWins = 0, gameLosses = 0, draws = 0;
        int disconnected = 0;

        // Count all actions
        for (int i = 0; i < players.length; i++)
        {
            // Every slot is dereferenced, so this assumes all slots are filled. That holds during
            // a game: it only starts when every slot is filled and ready, and removeClient keeps
            // the slot of a player who leaves mid-game.
            if (!players[i].isConnected())
            {
                // Player has disconnected
                disconnected++;
            }
            else
            {
                // Get action from player
                int action = players[i].getAction();

                // If any client hasn't decided yet what to do, return 'No action'
                if (action == ACTION_NONE)
                {
                    return ACTION_NONE;
                }

                // Increase the counter for the decided action
                if (action == ACTION_MOVE)
                {
                    moves++;
                }
                if (action == ACTION_ROUND_WIN)
                {
                    roundWins++;
                }
                if (action == ACTION_ROUND_LOSS)
                {
                    roundLosses++;
                }
                if (action == ACTION_GAME_WIN)
                {
                    gameWins++;
                }
                if (action == ACTION_GAME_LOSS)
                {
                    gameLosses++;
                }
                if (players[i].isDraw())
                {
                    draws++;
                }
            }
        }

        // This must come before the draw check. With every slot disconnected no action is counted,
        // so draws == 0 == players.length - disconnected and a game draw would be reported.
        if (disconnected == players.length)
        {
            // All players are disconnected ->
            //  close all connections and return no action
            close();
            return ACTION_NONE;
        }

        // Only reached when every connected player has an action other than ACTION_NONE. Draw
        // flags count only for connected players; for example, 4 slots with 1 disconnected need 3
        // draw flags.
        if (draws == players.length - disconnected)
        {
            // Everyone has pressed on the 'Draw across the game' button
            return ACTION_GAME_DRAW;
        }

        if (moves == (players.length - disconnected))
        {
            // Every connected player has moved, others have disconnected
            return ACTION_MOVE;
        }

        // Must stay before the round-draw check. With one slot, roundLosses == 1 would also match
        // that check and turn the loss into a draw.
        if (players.length == 1 && roundLosses == 1)
        {
            // Single player always wins
            return ACTION_ROUND_WIN;
        }

        if (players.length == 1 && gameLosses == 1)
        {
            // Single player always wins
            return ACTION_GAME_WIN;
        }

        if (roundLosses == (players.length - disconnected))
        {
            // Every connected player has lost the round, others have disconnected
            return ACTION_ROUND_DRAW;
        }

        // Example: 3 slots with 1 disconnected need one round win and one round loss. With 2 slots
        // and 1 disconnected, a single win and no losses is enough.
        if (roundWins == 1 && roundLosses == (players.length - disconnected - 1))
        {
            // One of the connected players has won the round, other players have lost
            return ACTION_ROUND_WIN;
        }

        if (gameWins == 1 && gameLosses == (players.length - disconnected -1))
        {
            // One of the connected players has won the game, others have lost
            return ACTION_GAME_WIN;
        }

        // Actions are inconsistent, so 'close' game
        return INCONSISTENT;
    }
    
    /**
     * Returns wether this game has players or spectators.
     *
     * @return true if there is 1 player or more or one spectator or more joined this game.
     */
    public synchronized boolean hasPlayers()
    {
        // A game whose slots hold only disconnected players and which has no spectators reports
        // false.
        return (getPlayersCount() != 0 || spectators.size() != 0);
    }

    /**
     * Return a readable representation of this gameinfo.
     */
    @Override
    public String toString()
    {
        return field + " (" + getPlayersCount() + "/" + players.length + " players)";
    }
}
