/*
 * Pairs one client's reader and writer threads with its logged-in User and holds that client's
 * mutable game state: ready and draw flags, the current action code, a connected flag and the
 * rounds won. Only the constructor and the setters change it, and getIP reads the writer's socket.
 */
package com.gallavan.foot.server;

/**
 * ClientInfo holds the state of a client.
 */
public class ClientInfo {

    private ClientReader reader;
    private ClientWriter writer;
    private User user;
    private boolean ready;
    private boolean draw;
    private int action;
    private boolean connected;
    private int roundsWon;

    /**
     * A new record starts connected with zero rounds won, while ready, draw and action keep the
     * Java defaults of false, false and 0.
     */
    public ClientInfo(ClientReader reader, ClientWriter writer, User user) {
        connected = true;
        roundsWon = 0;
        this.reader = reader;
        this.writer = writer;
        this.user = user;
    }

    public ClientReader getReader() {
        return reader;
    }

    public ClientWriter getWriter() {
        return writer;
    }

    /**
     * Formats the writer socket's remote numeric address followed by its host name in parentheses;
     * getHostName may do a reverse name lookup.
     */
    public String getIP() {
        return new StringBuffer().append(writer.getSocket().getInetAddress().getHostAddress())
            .append(" (").append(writer.getSocket().getInetAddress().getHostName())
            .append(")").toString();
    }

    public User getUser() {
        return user;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean r) {
        ready = r;
    }

    public boolean isDraw() {
        return draw;
    }

    public void setDraw(boolean d) {
        draw = d;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * One-way within this class: no member sets connected back to true.
     */
    public void loseConnection() {
        connected = false;
    }

    public int getRoundsWon() {
        return roundsWon;
    }

    public void setRoundsWon(int roundsWon) {
        this.roundsWon = roundsWon;
    }

}
