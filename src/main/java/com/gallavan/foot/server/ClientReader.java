/*
 * Serves one client socket on its own low-priority thread. run reads a first message and
 * dispatches on its type: account and listing requests get one response written straight to the
 * socket, which is then closed. An authentication message must be followed by a matching version
 * message and then one change-email, create-game or join-game request. Creating or joining hands
 * control to runGame, which starts the ClientWriter thread and loops over incoming game messages
 * until the connection drops or the thread is interrupted; closeConnection then detaches the
 * client and may remove its game. lifeSignal lets checkClientAlive time out idle clients.
 */
package com.gallavan.foot.server;

import com.gallavan.foot.Security;
import com.gallavan.foot.messages.ConnectionClosedException;
import com.gallavan.foot.messages.Debug;
import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.messages.GameMessage.*;
import com.gallavan.foot.translation.TransBundle;
import com.gallavan.utils.StringUtils;

import java.io.IOException;
import java.net.Socket;

/**
 * ClientReader awaits messages from a specific client and executes actions
 * based on those messages.<br>
 * It uses a ClientWriter to write messages to a specific client.
 */
public class ClientReader extends Thread {

    private GameServer gameServer;
    private ClientWriter clientWriter;
    private ClientInfo clientInfo;
    /**
     * Time in ms of the last sign of life, set at construction and refreshed in runGame for each
     * message that passes validation.
     */
    private long lifeSignal;

    public ClientReader(GameServer gameServer, Socket s) {
        lifeSignal = System.currentTimeMillis();
        this.gameServer = gameServer;
        // init client
        clientWriter = new ClientWriter(s);
        setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Returns true while less than 600000 ms (ten minutes) have passed since lifeSignal. Otherwise
     * it closes the socket, interrupts the writer thread and returns false, also when close
     * throws; the closed socket makes a blocked read in runGame fail, which ends that loop.
     */
    public boolean checkClientAlive() {
        if (System.currentTimeMillis() - lifeSignal < 600000)
            return true;
        else
            try {
                clientWriter.getSocket().close();
                clientWriter.interrupt();
                return false;
            } catch (IOException ioe) {
                return false;
            }
    }

    public void run() {
        try {
            // The first message picks the path; null means an unknown type and is handled like a
            // read error.
            GameMessage msg = GameMessage.parse(clientWriter.getIn());
            if (msg == null)
                throw new IOException("unknown message.");

            // Get server info.
            UserManager uManager = gameServer.getUserManager();
            if (msg instanceof GetServerInfo) {
                GetServerInfoResponse sir = new GetServerInfoResponse(uManager.isRequireActivation());
                sir.writeTo(clientWriter.getOut());
            }
            // Get user info.
            else if (msg instanceof GetUser) {
                GetUser gu = (GetUser) msg;
                // Defaults to a failed response and the name "unknown", so a wrong login still
                // gets a reply and a log line.
                GetUserResponse gur = new GetUserResponse(false, false, 0, "");
                String msgName = "unknown";
                if (uManager.checkLogin(gu.getUsername(), gu.getPassword())) {
                    User u = uManager.getUser(gu.getUsername());
                    gur = new GetUserResponse(true, u.isActivated(), u.getScore(), u.getEmail());
                    msgName = u.getName();
                }
                gur.writeTo(clientWriter.getOut());
                // InetAddress.toString yields "hostname/address", so with an empty host part
                // substring(1) leaves just the address; replaceAll takes a regex, hence the
                // escaped braces, while replace is literal.
                gameServer.displayMessage(TransBundle.getString("server.msg.userloggedin")
                    .replace("{USERNAME}", msgName).replaceAll("\\{IP\\}",
                        clientWriter.getSocket().getInetAddress().toString().substring(1)));
            }
            // Add user.
            else if (msg instanceof AddUser) {
                AddUser au = (AddUser) msg;
                boolean created = uManager.addUser(au.getUsername(), au.getPassword(), au.getEmail());
                AddUserResponse aur = new AddUserResponse(created);
                aur.writeTo(clientWriter.getOut());
            }
            // Activate user.
            else if (msg instanceof ActivateUser) {
                ActivateUser acu = (ActivateUser) msg;
                boolean activated = uManager.activateUser(acu.getUsername(), acu.getActivationCode());
                ActivateUserResponse aur = new ActivateUserResponse(activated);
                aur.writeTo(clientWriter.getOut());
            }
            // Send password code.
            else if (msg instanceof SendPasswordCode) {
                boolean sent = uManager.sendPasswordCode(
                    ((SendPasswordCode) msg).getUsername());
                SendPasswordCodeResponse spcr = new SendPasswordCodeResponse(sent);
                spcr.writeTo(clientWriter.getOut());
            }
            // Change password
            else if (msg instanceof ChangePassword) {
                ChangePassword cp = (ChangePassword) msg;
                boolean changed = uManager.changeUserPassword(
                    cp.getUsername(), cp.getPasswordCode(), cp.getNewPassword());
                ChangePasswordResponse cpr = new ChangePasswordResponse(changed);
                cpr.writeTo(clientWriter.getOut());
            }
            // List all fields.
            else if (msg instanceof ListFields) {
                ListFieldsResponse lfr = new ListFieldsResponse(gameServer.getFields());
                lfr.writeTo(clientWriter.getOut());
            }
            // List all games.
            else if (msg instanceof ListGames) {
                ListGamesResponse lgr = ListGamesResponse.fromGameInfo(gameServer.getGames());
                lgr.writeTo(clientWriter.getOut());
            }
            // List highscores.
            else if (msg instanceof ListScores) {
                ListScores ls = (ListScores) msg;
                String[][] highscore;
                // With an offset the list is fetched by position, otherwise by the named user;
                // getMaxCount is passed either way.
                if (ls.isOffsetGiven())
                    highscore = uManager.getHighscore(ls.getOffset(), ls.getMaxCount());
                else
                    highscore = uManager.getHighscore(ls.getUsername(), ls.getMaxCount());
                ListScoresResponse lsr = new ListScoresResponse(highscore);
                lsr.writeTo(clientWriter.getOut());
            }
            // check for authentication
            else if (msg instanceof AuthenticationMessage) {
                AuthenticationMessage auth = (AuthenticationMessage) msg;
                // A failed login closes the socket and returns without sending any reply.
                if (!uManager.checkLogin(auth.getUsername(), auth.getPassword())) {
                    // authentication failed
                    try {
                        clientWriter.getSocket().close();
                    } catch (IOException ioe) {}
                    return;
                }
                // read version and check for correct version
                msg = GameMessage.parse(clientWriter.getIn());
                if (msg == null)
                    throw new IOException("unknown message.");
                // Anything but a VersionMessage closes the socket without a reply.
                if (!(msg instanceof VersionMessage)) {
                    // version failed
                    try {
                        clientWriter.getSocket().close();
                    } catch (IOException ioe) {}
                    return;
                }
                VersionMessage vm = (VersionMessage) msg;
                // Both versions go through stripBuildNumber, so differing build numbers still
                // match, and a client version of "devel" is always accepted; a mismatch gets the
                // error key "pnl.msg.versionwrong" before the close.
                if (!StringUtils.stripBuildNumber(vm.getVersion()).equals(
                    StringUtils.stripBuildNumber(Security.VERSION)) &&
                    !vm.getVersion().equals("devel")) {
                    // Version wrong, disconnect.
                    ErrorResponse er = new ErrorResponse("pnl.msg.versionwrong");
                    er.writeTo(clientWriter.getOut());
                    try {
                        clientWriter.getSocket().close();
                    } catch (IOException ioe) {}
                    return;
                }
                // version ok, get next message (change email, new game or join game)
                msg = GameMessage.parse(clientWriter.getIn());
                // After the version check exactly one more request is read; a change-email request
                // is answered and then falls through to the final socket close.
                if (msg == null)
                    throw new IOException("unknown message.");
                // Change email address.
                if (msg instanceof ChangeEmail) {
                    ChangeEmail ce = (ChangeEmail) msg;
                    User u = uManager.getUser(auth.getUsername());
                    boolean changed = uManager.changeUserEmail(u, ce.getNewEmail());
                    ChangeEmailResponse cer = new ChangeEmailResponse(changed);
                    cer.writeTo(clientWriter.getOut());
                }
                // Create game.
                else if (msg instanceof CreateGame) {
                    CreateGame cg = (CreateGame) msg;
                    // These failure values of -1 are sent if createGame returns null, and runGame
                    // is then not entered.
                    CreateGameResponse cgr = new CreateGameResponse(false, -1, -1);
                    gameServer.displayMessage(TransBundle.getString("server.msg.newgamecreated"));
                    User u = uManager.getUser(auth.getUsername());
                    // The ClientInfo is built first because addClient needs it and closeConnection
                    // later removes this same object through the field.
                    clientInfo = new ClientInfo(this, clientWriter, u);
                    GameInfo newGame = gameServer.createGame(cg.getField(),
                        cg.getDescription(), cg.getInfo());
                    int gameNr = -1;
                    if (newGame != null) {
                        // addClient returns this client's player number, which becomes gameNr for
                        // message validation and the join and leave events.
                        gameNr = newGame.addClient(clientInfo);
                        cgr = new CreateGameResponse(true, newGame.getGameID(), gameNr);
                        // Both the version message and the create message are passed to the game's
                        // log.
                        newGame.logMessage(vm);
                        newGame.logMessage(cg);
                    }
                    // Written directly on this thread, before runGame starts the writer thread
                    // that drains the send queue.
                    cgr.writeTo(clientWriter.getOut());
                    if (newGame != null) {
                        newGame.reSendMessages(clientInfo);
                        // Blocks until the client leaves; run then closes the socket.
                        runGame(newGame, gameNr, u);
                    }
                }
                // Join a game.
                else if (msg instanceof JoinGame) {
                    JoinGame jg = (JoinGame) msg;
                    JoinGameResponse jgr = new JoinGameResponse(false, -1);
                    User u = uManager.getUser(auth.getUsername());
                    clientInfo = new ClientInfo(this, clientWriter, u);
                    // An unknown game ID gives null, which sends a failed response with -1 and
                    // skips runGame.
                    GameInfo game = gameServer.getGame(jg.getGameID());
                    int gameNr = -1;
                    if (game != null) {
                        gameNr = game.addClient(clientInfo);
                        jgr = new JoinGameResponse(true, gameNr);
                        game.logMessage(vm);
                        game.logMessage(jg);
                    }
                    jgr.writeTo(clientWriter.getOut());
                    if (game != null) {
                        game.reSendMessages(clientInfo);
                        runGame(game, gameNr, u);
                    }
                }
            }
            // Inform server about exception on client side.
            else if (msg instanceof ClientException) {
                ClientException ce = (ClientException) msg;
                // Builds the report as OS name, arch and version on one line, VM name, vendor and
                // version on the next, then the exception text.
                ServerLogger.printClientException(new StringBuffer().append("OS: ")
                    .append(ce.getOsName()).append(":").append(ce.getOsArch()).append(":")
                    .append(ce.getOsVersion()).append("\n").append("VM: ")
                    .append(ce.getVmName()).append(":").append(ce.getVmVendor()).append(":")
                    .append(ce.getVmVersion()).append("\n").append(new String(ce.getException())).toString());
            }

            // close connection for explicit closing.
            else if (msg instanceof CloseConnection) {
                try {
                    clientWriter.getSocket().close();
                } catch (IOException ioe) {}
            }

            // message should not be other type
            else {
                // Any other type is only logged; the socket is still closed below.
                ServerLogger.error(new StringBuffer().append("Warning: unexpected message ").append(msg).toString());
            }
        } catch (IOException ioe) {
            // A closed connection is logged with a fixed tag, other IO errors with their message.
            if (ioe instanceof ConnectionClosedException)
                Debug.debug("LocalServerTest");
            else
                Debug.debug(new StringBuffer().append("IOException (ClientReader): ").append(ioe.getMessage()).toString());
        }

        // close Socket
        try {
            // Reached on every path except the early returns, which close the socket themselves.
            clientWriter.getSocket().close();
        } catch (IOException ioe) {}
    }

    /**
     * Awaits commands from the client until the connection is
     * terminated.
     */
    private void runGame(GameInfo gameInfo, int gameNr, User user) {
        // The writer thread starts only here, so messages queued through sendMessage are sent from
        // now on.
        clientWriter.start();
        // Announces this player to the game; the rank is sent as getRank() + 1, so a rank of 0 is
        // sent as 1.
        gameInfo.publishMessage(new EventJoin(gameNr, user.getName(), user.getScore(), user.getRank() + 1), clientInfo);
        GameMessage in;
        // Leaves on interruption or on a read error; an interrupt from another thread is seen only
        // after the current parse returns.
        while (!isInterrupted()) {
            in = null;
            try {
                in = GameMessage.parse(clientWriter.getIn());
            } catch (IOException ioe) {
                // A plain IO error interrupts both threads; a ConnectionClosedException does not,
                // but closeConnection still interrupts the writer. Either way the socket is closed
                // and the loop left.
                if (!(ioe instanceof ConnectionClosedException)) {
                    Debug.debug("IOException (ClientReader): connection lost.");
                    clientWriter.interrupt();
                    interrupt();
                }
                try {
                    clientWriter.getSocket().close();
                } catch (IOException ioe2) {
                    ServerLogger.error(ioe2);
                }
                break;
            }

            // skip messages of unknown type
            if (in == null)
                continue;

            // Validate message player number and if game is running.
            if (!in.validate(gameNr, gameInfo.isGameRunning()))
                continue;

            // Ping: life sign
            lifeSignal = System.currentTimeMillis();
            // lifeSignal was just refreshed for any valid message, not only Ping, so all game
            // traffic keeps the client alive; a Ping also gets a queued Pong.
            if (in instanceof Ping) {
                try {
                    // sendMessage throws InterruptedException once the writer thread is
                    // interrupted, and the Pong is then dropped.
                    clientWriter.sendMessage(new Pong());
                } catch (InterruptedException ie) {}
            }
            // claim round win
            else if (in instanceof ClaimRoundWin) {
                gameInfo.claimRoundWin(gameNr);
            }
            // claim round loss
            else if (in instanceof ClaimRoundLoss) {
                gameInfo.claimRoundLoss(gameNr);
            }
            // claim game win with score
            else if (in instanceof ClaimGameWin) {
                ClaimGameWin claimWin = (ClaimGameWin) in;
                gameInfo.claimGameWin(gameNr, claimWin.getScore());
            }
            // claim game loss with score
            else if (in instanceof ClaimGameLoss) {
                ClaimGameLoss claimLoss = (ClaimGameLoss) in;
                gameInfo.claimGameLoss(gameNr, claimLoss.getScore());
            }
            // change of player number
            else if (in instanceof ChangePlayerNr) {
                ChangePlayerNr cpn = (ChangePlayerNr) in;
                // gameNr takes the number changePlayerNr returns, so later validation and the
                // leave event use the new slot.
                gameNr = gameInfo.changePlayerNr(clientInfo, gameNr, cpn.getNewPlayerNr());
            }
            // publish all others to the game
            else
                gameInfo.publishMessage(in);
        }
        // close everything
        closeConnection(gameInfo, gameNr, user);
    }

    /**
     * Closes everything and removes the game if there is no other player.
     */
    private void closeConnection(GameInfo gameInfo, int gameNr, User user) {
        // remove this client (and his game if last player)
        gameInfo.removeClient(clientInfo);
        // Uses the gameNr current at exit, which differs from the join number after a
        // ChangePlayerNr.
        gameInfo.publishMessage(new EventLeave(gameNr, user.getName()));
        try {
            clientWriter.getSocket().close();
            clientWriter.interrupt();
        } catch (IOException ioe) {}
        // A game left without players is removed unless it is the main lobby, compared by
        // reference.
        if (!gameInfo.hasPlayers() && gameServer.getMainLobby() != gameInfo)
            gameServer.removeGame(gameInfo);
    }
}
