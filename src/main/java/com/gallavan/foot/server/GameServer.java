/*
 * Runs the game server: main parses options and builds the server, loads the field catalog, then
 * starts a low-priority thread that accepts client connections. The constructor checks required
 * files, chooses SQL-backed or file-backed user and statistics storage, registers a shutdown hook
 * and schedules a client check every minute. Loaded fields go into a list and a name-keyed map,
 * and games can only be created for names in that map. updateFields must therefore run before
 * run(), or the lobby game is never created. Game and field collections are guarded by the
 * instance lock, and their getters hand out copies.
 */
package com.gallavan.foot.server;

import com.gallavan.foot.FootConfig;
import com.gallavan.foot.Parameter;
import com.gallavan.foot.Security;
import com.gallavan.foot.gui.ServerTray;
import com.gallavan.foot.messages.Debug;
import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.physics.World;
import com.gallavan.foot.translation.TransBundle;
import com.gallavan.utils.Params;
import com.gallavan.utils.StreamUtils;
import com.gallavan.xml.XMLDocument;
import com.gallavan.xml.XMLElement;
import com.gallavan.xml.XMLException;
import com.gallavan.xml.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipFile;

/**
 * Server for Cookie Craft game.
 */
public class GameServer implements Runnable
{
    /**
     * Listening port, read once by run() when the server socket is opened.
     */
    private int port;
    private UserManager userManager;
    private StatisticsLogger statisticsLogger;
    /**
     * Field descriptions in load order; duplicates are possible if the same name is loaded twice.
     */
    private ArrayList<GameMessage.MessageFieldInfo> fields = new ArrayList<GameMessage.MessageFieldInfo>();
    /**
     * Field name to description lookup used by createGame; a later load of the same name replaces
     * the earlier entry.
     */
    private HashMap<String, GameMessage.MessageFieldInfo> fieldsMap = new HashMap<String, GameMessage.MessageFieldInfo>();
    /**
     * Live games, including the lobby; every access is synchronized on this server.
     */
    private ArrayList<GameInfo> gameInfos = new ArrayList<GameInfo>();
    /**
     * Stays null if "com/gallavan/foot/chat/Lobby.foot" was not among the loaded fields.
     */
    private GameInfo mainLobby = null;
    
    /**
     * Only set when --tray was given and the tray initialised; displayMessage checks for null.
     */
    protected ServerTray tray;
    
    /** start gameserver. <code>--help</code> for command line param description */
    public static void main(String[] args)
    {
    	// Options are checked before anything else so --help exits without touching files or
    	// ports.
    	Params params = new Params(args);
    	if (params.isOptionAvailable("-h") || params.isOptionAvailable("--help"))
    	{
    		displayHelp();
    		System.exit(0);
    	}
        // Passes the parsed options on so configuration values are applied before the constructor
        // reads them.
        Parameter.parseParams(params);
        // Activation is on unless either --noactivation or -n is present.
        GameServer gameServer = new GameServer(FootConfig.GAMESERVER_PORT, !params.isOptionAvailable("--noactivation") && !params.isOptionAvailable("-n"));
        // Must precede starting the thread, because run() needs the lobby field in fieldsMap.
        gameServer.updateFields();
        ServerLogger.println(TransBundle.getString("server.started"));
        // The accept loop runs on its own thread so main can go on to set up the tray.
        Thread serverThread = new Thread(gameServer); // run game app
        serverThread.setPriority(Thread.MIN_PRIORITY);
        serverThread.start();
        if (params.isOptionAvailable("--tray") || params.isOptionAvailable("-t"))
        {
        	ServerTray tray = new ServerTray();
        	// If tray setup fails, the server keeps running and displayMessage becomes a no-op.
        	if (tray.init())
        	{
        		gameServer.setTray(tray);
        	}
        }
    }
    
    private static void displayHelp()
    {
    	System.out.println(
    			"Cookie Craft server\r\n"+
    			"Usage: java "+GameServer.class.getName()+" [options]\r\n"+
    			"Options:\r\n"+
    			" -h --help              Display this help\r\n"+
    			" -d --debug             Show debug messages on the cmdline\r\n"+
    			" -p --noprint           Do not show normal messages on the cmdline\r\n"+
    			" -s --sql               Use SQL to load/store users and game logs\r\n"+
    			" -t --tray              Add server icon to kde/gnome/windows systray\r\n"+
    			" -n --noactivation      Users don't need to activate their accounts\r\n"+
    			" GAMESERVER_PORT=x      Set the used server port. Default is "+FootConfig.GAMESERVER_PORT+"\r\n"
    			);
    }
    
    /**
     * Create new game server
     * @param port     listening port, use usually <code>{@link FootConfig}.GAMESERVER_PORT</code>
     * @param activationMode  true: guide user to the activation process if a user is using his account for the first time
     */
    public GameServer(int port, boolean activationMode)
    {
        // checkFiles fails only when the user file is missing; the process then exits with status
        // 2.
        if (!checkFiles()) System.exit(2);
        this.port = port;
        // The braces are escaped because replaceAll takes a regular expression.
        ServerLogger.println(TransBundle.getString("server.status.port").replaceAll("\\{PORT\\}", port+""));
        ServerLogger.println(TransBundle.getString(activationMode ? "server.status.activation.yes" : "server.status.activation.no"));
        try
        {
        	if (FootConfig.SQL)
        	{
        		// Loads and instantiates the JDBC driver class named in the config so
        		// DriverManager can use it in the SQL classes.
        		Class.forName(FootConfig.SQL_CLASS).newInstance();
        		userManager = new UserManagerSql(activationMode);
        		statisticsLogger = new StatisticsLoggerSql();
        	}
        	else{
        		userManager = new UserManagerFile(activationMode);
        		statisticsLogger = new StatisticsLoggerFile();
        	}
        	// Registered only after both managers exist, since the hook's closeAllConnections
        	// calls both.
        	Runtime.getRuntime().addShutdownHook(new ShutdownThread(this));
		} catch (Exception e) {
			ServerLogger.error(e);
			System.exit(-1);
		}
		// A daemon timer, so it never keeps the JVM alive; first run after 60000 ms, then every
		// 60000 ms.
		new Timer(true).scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run()
			{
				checkAllClients();
			}
		}, 60000L, 60000L);
    }
    
    /** Accept new connections, create ClientReader thread for them */
    public void run()
    {
        ServerSocket serverSocket = null;
        try
        {
            serverSocket = new ServerSocket(port);
            // A timeout of 0 makes accept() block indefinitely.
            serverSocket.setSoTimeout(0); // like no timeout
        }
        catch (IOException ioe)
        {
            ServerLogger.error("IOException (unable to create server): " + ioe.getMessage());
            System.exit(-1);
        }
        // create standard game
        GameMessage.CreateGame mainLobbyMsg = new GameMessage.CreateGame("com/gallavan/foot/chat/Lobby.foot", "Lobby", "");
        // createGame returns null when the lobby field was not loaded; mainLobby then stays null.
        GameInfo newGameInfo = createGame(mainLobbyMsg.getField(), mainLobbyMsg.getDescription(), mainLobbyMsg.getInfo());
        if (newGameInfo != null)
        {
            // The version message is logged ahead of the create message so the game log starts
            // with the version.
            newGameInfo.logMessage(new GameMessage.VersionMessage(Security.VERSION));
            newGameInfo.logMessage(mainLobbyMsg);
            mainLobby = newGameInfo;
        }
        while (true)
        {
            Socket socket = null;
            try
            {
                // Blocks until a client connects; each socket gets its own ClientReader thread.
                socket = serverSocket.accept();
                socket.setKeepAlive(true);
                socket.setSoTimeout(0);
                Debug.println(TransBundle.getString("server.clientconnected") + " " + socket.getInetAddress());
                (new ClientReader(this, socket)).start();
            }
            catch (IOException ioe)
            {
                // Accept failures are only logged, and the loop keeps serving.
                ServerLogger.error("IOException (accept): " + ioe.getMessage());
            }
        }
    }
    
    /** return {@link UserManager} reference
     * @return may be <code>UserManagerFile</code> or <code>UserManagerSql</code>
     */
    public UserManager getUserManager()
    {
    	return userManager;
    }
    
	/**
	 * @return the statisticsLogger
	 */
	public StatisticsLogger getStatisticsLogger()
	{
		return statisticsLogger;
	}

	/** Load all .foot files from the field jars and the server data directory */
    public synchronized void updateFields()
    {
        // Clearing both collections makes a reload replace the catalog instead of adding
        // duplicates.
        fields.clear();
        fieldsMap.clear();
        int sum = loadFieldsFromJars();
        // Starts with an empty prefix so stored names are paths relative to the data directory.
        sum += recursionGetFields(new File(FootConfig.DATA_DIRECTORY_SERVER), "", fields, fieldsMap);
        if (sum == 0)
        {
            ServerLogger.println(TransBundle.getString("server.check.nofootfiles"));
        }
    }
    
    /** Load field .jar files listed in {@link FootConfig#FIELDS_JARS_FILE}, falling back to 'data1.jar' if that list is missing */
    private int loadFieldsFromJars()
    {
    	// Returns the number of listed jars that exist, or, without a list file, the number of
    	// .foot entries in data1.jar.
    	XMLParser parser = new XMLParser();
    	XMLElement rootElement = null;
    	int nr = 0;
    	try
    	{
    		FileInputStream fisJarsXml = new FileInputStream(FootConfig.FIELDS_JARS_FILE);
			// Each child element of the root names one jar in its "file" attribute.
			XMLDocument jarsXml = parser.parse(StreamUtils.readXmlStream(fisJarsXml));
			rootElement = jarsXml.getRootElement();
			for (XMLElement child: rootElement.getChildElements())
			{
				String jarFile = child.getAttribute("file");
				ServerLogger.print("using fields jar: "+jarFile+" => ");
				// Missing jars are reported and skipped without aborting the rest of the list.
				if (!new File(jarFile).exists())
				{
					ServerLogger.println("file does not exist.");
				}
				else{
					nr++;
					ServerLogger.println("ok.");
					loadFieldsFromJar(jarFile);
				}
			}
		} catch (FileNotFoundException e) {
			// Only a missing list file triggers the data1.jar fallback; a parse error just logs
			// and keeps the count so far.
			if (new File("data1.jar").exists())
			{
				nr += loadFieldsFromJar("data1.jar");
			}
		} catch (IOException e) {
			ServerLogger.error(e);
		} catch (XMLException e) {
			ServerLogger.println("Error parsing \""+FootConfig.FIELDS_JARS_FILE+"\".");
		}
    	return nr;
    }
    
    private int loadFieldsFromJar(String jarFile)
    {
    	int nr = 0;
    	// try-with-resources closes the jar even when reading entries fails.
    	try (ZipFile jar = new ZipFile(jarFile)) {
			Enumeration e = jar.entries();
			while (e.hasMoreElements())
			{
				// The entry's full path inside the jar becomes the field name.
				String name = e.nextElement().toString();
				if (name.endsWith(".foot"))
				{
					// A null file makes loadWorld log the entry name; the count still rises even
					// if the world fails to load.
					loadWorld(name, null);
					nr++;
				}
			}
		} catch (IOException e) {
			ServerLogger.error(e);
		}
    	return nr;
    }

    public synchronized ArrayList<GameMessage.MessageFieldInfo> getFields()
    {
        // A copy, so callers can iterate without holding the server lock.
        return new ArrayList<GameMessage.MessageFieldInfo>(fields);
    }

    private int recursionGetFields(File file, String filename, ArrayList<GameMessage.MessageFieldInfo> fields, HashMap<String, GameMessage.MessageFieldInfo> fieldsMap)
    {
        // A missing data directory contributes zero fields.
        if (!file.exists()) return 0;
        int sum = 0;
        // if this is a directory: get all files of this directory
        if (file.isDirectory())
        {
            File files[] = file.listFiles();
            for (int i=0; i<files.length; i++)
            {
                // Builds slash-separated names, e.g. subdirectory "maps" holding "a.foot" yields
                // "maps/a.foot"; the root directory's own name is never included.
                sum += recursionGetFields(files[i], (filename.equals("") ? filename : filename + "/") + files[i].getName(), fields, fieldsMap);
            }
        }
        // if this is a file: load it.
        else
        {
            // Only .foot files are loaded and counted; other files are ignored.
            if (file.getName().endsWith(".foot")) {
                loadWorld(filename, file);
                sum++;
            }
        }
        return sum;
    }

    public GameInfo getMainLobby()
    {
        return mainLobby;
    }

    private void loadWorld(String name, File file)
    {
        if (file != null) ServerLogger.println(TransBundle.getString("server.loading") + " " + file); else ServerLogger.println(TransBundle.getString("server.loading") + " " + name);
        // A null world means nothing is added to the catalog.
        World world = World.loadWorld(name, false);
        if (world == null) return;
        String description = world.getAttributeString("description");
        if (description == null) description = TransBundle.getString("server.nodescription");
        // The world's player count later becomes the game's maximum player number in createGame.
        GameMessage.MessageFieldInfo fieldInfo = new GameMessage.MessageFieldInfo(name, description, world.getNumberOfPlayers());
        fields.add(fieldInfo);
        fieldsMap.put(name, fieldInfo);
        ServerLogger.println("..ok");
    }
    
    public synchronized ArrayList<GameInfo> getGames()
    {
        // A copy, so games can be added or removed while callers iterate.
        return new ArrayList<GameInfo>(gameInfos);
    }

    public synchronized GameInfo createGame(String field, String description, String info)
    {
        GameMessage.MessageFieldInfo fieldInfo = fieldsMap.get(field);
        // Unknown field names produce no game, so callers must handle null.
        if (fieldInfo == null) return null;
        GameInfo gameInfo = new GameInfo(this, field, fieldInfo.getPlayersMax(), description, info);
        gameInfos.add(gameInfo);
        ServerLogger.println("createGame: "+gameInfo.getGameID()+", "+gameInfo.getDescription()+", "+gameInfo.getInfo());
        return gameInfo;
    }

    public synchronized GameInfo getGame(int gameID)
    {
        // Linear search; returns null when no game has this ID.
        for (GameInfo gameInfo: gameInfos)
        {
            if (gameInfo.getGameID() == gameID) return gameInfo;
        }
        return null;
    }

    public synchronized void removeGame(GameInfo gameInfo)
    {
        ServerLogger.println("removeGame: "+gameInfo.getGameID());
        // Removed from the list before closing, so lookups during close no longer find it.
        gameInfos.remove(gameInfo);
        gameInfo.close();
    }

	/**
	 * @param tray the tray to set
	 */
	public void setTray(ServerTray tray)
	{
		this.tray = tray;
	}

	/**
	 * @param message the message to show in the tray, if there is one
	 */
	public void displayMessage(String message)
	{
		// Does nothing when no tray is set.
		if (tray != null)
		{
			tray.displayMessage(message);
		}
	}

	protected boolean checkFiles()
    {
        StringBuffer errors = new StringBuffer();
        File file = new File(FootConfig.USER_FILE);
        // Only a missing user file counts as an error; the log directories are created when
        // absent.
        if (!file.exists()) errors.append(TransBundle.getString("server.check.userfile")+" "+file.getAbsoluteFile()+"\r\n");
        file = new File(FootConfig.LOG_DIRECTORY_SERVER);
        if (!file.isDirectory()) {
        	file.mkdir();
        }
        file = new File(FootConfig.LOG_DIRECTORY_SERVER + "games");
        if (!file.isDirectory()) {
			file.mkdir();
        }
        if (errors.length() > 0)
        {
            ServerLogger.println(errors.toString());
            return false;
        }
        return true;
    }

	public int closeAllConnections()
	{
		int count = 0;
		// Iterates a copy, so closing games cannot disturb the list traversal.
		ArrayList<GameInfo> games = getGames();
        for (GameInfo g : games) {
            // Sums the counts returned by each game's close into the total.
            count += g.close();
        }
        // all games closed, now close the UserManager connections
        userManager.closeAllConnections();
        statisticsLogger.closeAllConnections();
        return count;
	}
	
	/**
	 * go through all connections of all games, check if they still exist
	 */
	public synchronized void checkAllClients()
	{

		// Runs on the timer thread; getGames re-enters the same lock without blocking.
		for (GameInfo g: getGames())
		{
			// Lobby clients are never checked.
			if (g != mainLobby)
			{
				for (ClientInfo cl: g.getPlayers())
				{
					// Empty player slots and players without a reader are skipped.
					if (cl != null && cl.getReader() != null)
					{
						cl.getReader().checkClientAlive();
					}
				}
			}
		}
	}
}
