package com.gallavan.foot.server;

/** Shutdown hook that closes all connections of the {@link GameServer}.
 */
public class ShutdownThread extends Thread{
	
	private GameServer gameServer;
	
	public ShutdownThread(GameServer gameServer)
	{
		this.gameServer = gameServer;
	}
	
	@Override
	public void run()
	{
		// Runs as a JVM shutdown hook registered by GameServer, not on the server thread.
		ServerLogger.println("Server is shutting down.");
		int count = gameServer.closeAllConnections();
        ServerLogger.println("Closed "+count+" open connections.");
	}
	
	
}
