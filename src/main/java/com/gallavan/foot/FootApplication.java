/*
 * Starts the game as a desktop window built from command-line parameters. main handles the help
 * option and then creates the frame. The frame's constructor copies the parameters into the shared
 * config and asks the user for a server when no host was given. It then sets up the tray icon
 * unless that is disabled, adds the main panel and, if a replay file is named, opens a replay
 * window. serverSelection and existsLocalServer write the chosen host and port into FootConfig,
 * and they run before the main panel is created.
 */
package com.gallavan.foot;

import com.gallavan.foot.gui.Tray;
import com.gallavan.foot.messages.Debug;
import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.translation.TransBundle;
import com.gallavan.utils.Params;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

public class FootApplication extends JFrame {

	/**
	 * Any failure, including one thrown while building the frame, is passed to
	 * MainPanel.sendClientException.
	 */
	public static void main(String[] args) {
		try {
			Params params = new Params(args);						
			
			if (params.isOptionAvailable("-h") || params.isOptionAvailable("--help")) {
				displayHelp();
				System.exit(0);
			}
						
			FootApplication window = new FootApplication(params);
			window.setVisible(true);
			window.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		} catch (Throwable t) {
			MainPanel.sendClientException(t);
		}
	}

	public FootApplication(Params params) {
		super(TransBundle.getString("client.title") + " " + Security.VERSION);
		
		Parameter.parseParams(params);
		
		// Only the host parameter is checked, so a port given without a host still brings up the
		// dialog.
		if (params.getValueFor("GAMESERVER_HOST") == null) {
			serverSelection();
		}
		
		// init tray
		if (!params.isOptionAvailable("--notray") && !params.isOptionAvailable("-n")) {
			if (!Tray.init()) {
				Debug.println(TransBundle.getString("client.trayerror"));
			}
		}
		
		// create components
		Container c = this.getContentPane();
		c.setLayout(new BorderLayout());
		
		MainPanel mainPanel = new MainPanel(this,false);
		c.add(mainPanel, BorderLayout.CENTER);
		
		String param = params.getValueFor("replay");		
		if (param != null) {
			try {
				// If the file is missing or unreadable, the stack trace is printed and the window
				// opens without a replay.
				new WindowReplay(new FileInputStream(param));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		pack();
	}
	
	private static void displayHelp() {
		System.out.println("Cookie Craft game\r\n" +
				"Usage: java com.gallavan.foot.FootApplication [options]\r\n" +
				"Options:\r\n" +
				" -h --help                Display this help text\r\n" +
				" -n --notray              Disable the system tray icon\r\n" +
				" -d --debug               Show debug messages on the cmdline\r\n" +
				" -p --noprint             Do not show normal messages\r\n" +
				" DATA_DIRECTORY_CLIENT=x  Set the data directory\r\n" +
				" GAMESERVER_HOST=x        IP of the server. Default is " + FootConfig.GAMESERVER_HOST + "\r\n" +
				" GAMESERVER_PORT=x        Server port. Default is " + FootConfig.GAMESERVER_PORT + "\r\n");
	}
	
	/**
	 * Offers host:port as the default text, and uses localhost as the host when a server answers
	 * there on the configured port. Cancelling the dialog exits the program.
	 */
	private void serverSelection() {
		String server = FootConfig.GAMESERVER_HOST;
				
		if (existsLocalServer()) server = "localhost";
		
		String port = FootConfig.GAMESERVER_PORT + "";
		
		String serverString = JOptionPane.showInputDialog(
				this, 
				TransBundle.getString("client.selectserver"),
				server + ":" + port);
		if (serverString == null) System.exit(0);
		
		// Accepts "host:port", "host port" or a bare host. For example, "example:2000" sets host
		// example and port 2000, and "example abc" sets the host but keeps the old port because
		// parsing fails silently.
		String[] parts = serverString.split(":");
		if (parts.length == 2) {
			FootConfig.GAMESERVER_HOST = parts[0];
			try {
				FootConfig.GAMESERVER_PORT = Integer.parseInt(parts[1]);
			} catch (NumberFormatException e) {
			}
		} else if (parts.length == 1) {
			String[] parts2 = serverString.split(" ");
			if (parts2.length == 2) {
				try {
					FootConfig.GAMESERVER_PORT = Integer.parseInt(parts2[1]);
				} catch (NumberFormatException e) {
				}
				FootConfig.GAMESERVER_HOST = parts2[0];
			}
			else {
				FootConfig.GAMESERVER_HOST = parts[0];
			}
		} else {
			// Input with two or more colons, or only a colon, shows an error and asks again
			// recursively.
			JOptionPane.showMessageDialog(this, 
					TransBundle.getString("client.selectservererror"),
					TransBundle.getString("client.title"), 
					JOptionPane.ERROR_MESSAGE);
			
			serverSelection();
		}
	}
	
	/**
	 * Connect and read share the short test timeout. Any connect failure or timeout returns false,
	 * while a failed CloseConnection write still counts as a running server and returns true.
	 */
	private boolean existsLocalServer() {
		try {
			Socket socket = new Socket();			
			socket.setSoTimeout(FootConfig.nTestConnectionTimeout);			
			socket.connect(
					new InetSocketAddress("localhost", FootConfig.GAMESERVER_PORT),
					FootConfig.nTestConnectionTimeout);
			
			try {
				(new GameMessage.CloseConnection())
					.writeTo(new DataOutputStream(socket.getOutputStream()));
			} catch (IOException e) {
			}			
			
			socket.close();
		} catch (Exception e) {
			return false;
		}		
		return true;
	}
	
}
