package com.gallavan.foot.server;

import com.gallavan.foot.FootConfig;
import com.gallavan.foot.messages.GameMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * A real GameServer on a free localhost port, with its users file and logs in a new folder. Each
 * test class runs in its own JVM (FootConfig and ServerLogger are static).
 */
public class ServerFixture {
	public final File dir;
	public final GameServer server;

	public ServerFixture(boolean activation) throws Exception {
		dir = Files.createTempDirectory("cookie-craft").toFile();
		try (FileWriter users = new FileWriter(new File(dir, "users.foot"))) {
			users.write("<users/>");
		}
		try (ServerSocket free = new ServerSocket(0)) {
			FootConfig.GAMESERVER_PORT = free.getLocalPort();
		}
		FootConfig.GAMESERVER_HOST = "localhost";
		FootConfig.USER_FILE = dir + "/users.foot";
		FootConfig.USER_INACTIVE_FILE = dir + "/users_inactive.foot";
		FootConfig.FIELDS_JARS_FILE = dir + "/fields_jars.foot";
		FootConfig.LOG_DIRECTORY_SERVER = dir + "/logs/";
		// the fields come from the compiled resources, as from a data folder
		FootConfig.DATA_DIRECTORY_SERVER = new File("target/classes").getAbsolutePath() + "/";
		server = new GameServer(FootConfig.GAMESERVER_PORT, activation);
		server.updateFields();
		Thread thread = new Thread(server);
		thread.setDaemon(true);
		thread.start();
		for (int i = 0; i < 100 && server.getMainLobby() == null; i++) {
			Thread.sleep(50);
		}
	}

	/** Opens a connection as the client does and writes the messages. */
	public Connection connect(GameMessage... messages) throws Exception {
		Connection c = new Connection();
		for (GameMessage m : messages) {
			c.send(m);
		}
		return c;
	}

	/** Sends the messages on a new connection and returns the server's answer. */
	public GameMessage request(GameMessage... messages) throws Exception {
		try (Connection c = connect(messages)) {
			return c.read();
		}
	}

	/** A request behind the login and version messages, as the client's account and game requests. */
	public GameMessage authenticated(String user, String passwordMD5, GameMessage message) throws Exception {
		return request(new GameMessage.AuthenticationMessage(user, passwordMD5),
				new GameMessage.VersionMessage("1.0.5.160"), message);
	}

	public static class Connection implements AutoCloseable {
		final Socket socket = new Socket("localhost", FootConfig.GAMESERVER_PORT);
		final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		final DataInputStream in = new DataInputStream(socket.getInputStream());

		Connection() throws Exception {
			socket.setSoTimeout(10000);
		}

		public void send(GameMessage m) throws Exception {
			m.writeTo(out);
			out.flush();
		}

		public GameMessage read() throws Exception {
			return GameMessage.parse(in);
		}

		/** Reads until a message of the type arrives. */
		public <T extends GameMessage> T await(Class<T> type) throws Exception {
			while (true) {
				GameMessage m = read();
				if (type.isInstance(m))
					return type.cast(m);
			}
		}

		public void close() throws Exception {
			socket.close();
		}
	}
}
