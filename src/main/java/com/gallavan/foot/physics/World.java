/*
 * Holds the playing field: its size, balls, walls and zones, themes, per-player icons and colors,
 * and a table saying which ball collides with which object. It also reads and writes all of this
 * as XML. loadWorld parses a file and passes the root to fromXML, which fills the lists and adds a
 * default theme when none is given. fromXML then selects theme 0, which loads the background, ball
 * images and player icons, and only after that builds the collision table from the balls'
 * "passable" attributes. copy duplicates balls, walls, zones and the table, while themes, the
 * background image and the player icon and color arrays stay shared.
 */
package com.gallavan.foot.physics;

import com.gallavan.foot.FootConfig;
import com.gallavan.foot.messages.Debug;
import com.gallavan.utils.StreamUtils;
import com.gallavan.xml.XMLDocument;
import com.gallavan.xml.XMLElement;
import com.gallavan.xml.XMLParser;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class World extends GameObject {

	private int width, height, numberOfPlayers;
	private String backgroundFileName;
	private BufferedImage background;
	private String gameControl;
	private XMLElement generalElement = null;

	private ArrayList<Theme> themes = new ArrayList<Theme>();
	private int themeNr = 0;
	private int roundTime = 5;

	private ArrayList<Ball> balls = new ArrayList<Ball>();
	private ArrayList<Wall> walls = new ArrayList<Wall>();
	private ArrayList<Zone> zones = new ArrayList<Zone>();
	/**
	 * Rows are balls in list order; columns are all walls followed by all balls, so with W walls
	 * column W + k is the k-th ball. False means that ball passes through that object.
	 */
	private boolean[][] objectCollisionArray;

	/**
	 * File and color names are indexed by the raw player number from XML, while playerIcons and
	 * playerColors are reached only through the accessors below, which add one to the index.
	 */
	private String[] playerIconsFileNames;
	private Icon[] playerIcons;
	private String[] playerColorsNames;
	private Color[] playerColors;

	/**
	 * The background is not loaded here; that happens when setThemeNr or setBackgroundFileName
	 * runs.
	 */
	public World(int width, int height, int numberOfPlayers, String gameControl, String backgroundFileName) {
		this(width, height, numberOfPlayers);
		this.gameControl = gameControl;
		this.backgroundFileName = backgroundFileName;
	}

	/**
	 * Width and height below 1 are raised to 1. The arrays get numberOfPlayers + 1 slots, so
	 * accessor indices -1 to numberOfPlayers - 1 map to slots 0 to numberOfPlayers. Every color
	 * starts as black until a theme supplies one.
	 */
	private World(int width, int height, int numberOfPlayers) {
		if (width <= 0)
			width = 1;
		if (height <= 0)
			height = 1;

		this.width = width;
		this.height = height;
		this.numberOfPlayers = numberOfPlayers;

		this.playerIconsFileNames = new String[numberOfPlayers + 1];
		this.playerIcons = new Icon[numberOfPlayers + 1];
		this.playerColorsNames = new String[numberOfPlayers + 1];
		this.playerColors = new Color[numberOfPlayers + 1];
		for (int i = 0; i < playerColors.length; ++i) {
			playerColors[i] = Color.BLACK;
		}
	}

	/**
	 * objectCollisionArray must already be set, as fromXML does, because each of its rows is
	 * cloned. Since the icon and color arrays are shared, setPlayerIcon or setPlayerColor on
	 * either world changes both.
	 */
	public World copy() {
		World copy = new World(width, height, numberOfPlayers);
		// - backgroundFile: image will be shared (only for display;
		// will/can not be modified)
		copy.backgroundFileName = backgroundFileName;
		copy.background = background;

		copy.setRoundTime(roundTime);
		copy.gameControl = gameControl;

		copy.generalElement = generalElement;

		copy.roundTime = roundTime;

		// themes are shared, not copied
		copy.themeNr = themeNr;
		copy.themes = themes;

		// Objects are added in their original order, so the cloned collision table's rows and
		// columns still line up with the copied balls and walls.
		for (Ball ball : this.balls) {
			copy.addBall(ball.copy());
		}
		for (Wall wall : this.walls) {
			copy.addWall(wall.copy());
		}
		for (Zone zone : this.zones) {
			copy.addZone(zone.copy());
		}
		
		// Each row is cloned separately; cloning only the outer array would leave both worlds
		// writing into the same rows.
		copy.objectCollisionArray = new boolean[this.objectCollisionArray.length][];
		for (int i = 0; i < copy.objectCollisionArray.length; ++i) {
			copy.objectCollisionArray[i] =
			    this.objectCollisionArray[i].clone();
		}

		// - player icons and colors: will be shared (only for display;
		// will/can not be modified)
		copy.playerIconsFileNames = this.playerIconsFileNames;
		copy.playerIcons = this.playerIcons;
		copy.playerColorsNames = this.playerColorsNames;
		copy.playerColors = this.playerColors;

		super.copyTo(copy);

		return copy;
	}

	/**
	 * Adds x and y of every ball position, so balls at (1, 2) and (3, 4) give 10.0 and an empty
	 * ball list gives 0.0.
	 */
	public double calculateCheckSum() {
		double sum = 0.0;
		for (Ball b : this.balls) {
			sum += b.getPosition().x;
			sum += b.getPosition().y;
		}
		return sum;
	}

	public String getGameControl() {
		return gameControl;
	}

	public int getWidth() {
		return this.width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return this.height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getBackgroundFileName() {
		return this.backgroundFileName;
	}

	public void setBackgroundFileName(String backgroundFileName) {
		this.backgroundFileName = backgroundFileName;
		loadBackground();
	}

	/**
	 * The name is first mapped through the current theme. A null name clears the background. If
	 * the theme lookup or the read throws, the exception is only logged and the previous image
	 * stays in place.
	 */
	private void loadBackground() {
		try {
			background = (backgroundFileName != null) ? 
					FootConfig.getBufferedImage(
							this.getImageName(this.backgroundFileName)) :
							null;
		} catch (Exception e) {
			Debug.debug("IOException (unable to read background image): "
					+ e.getMessage());
		}
	}

	/**
	 * Throws IndexOutOfBoundsException when themeNr is outside the theme list.
	 */
	private String getImageName(String fileName) {
		return themes.get(themeNr).map(fileName);
	}

	public BufferedImage getBackground() {
		return this.background;
	}

	public XMLElement getGeneralElement() {
		return generalElement;
	}

	public void setGeneralElement(XMLElement generalElement) {
		this.generalElement = generalElement;
	}

	public ArrayList<Theme> getThemes() {
		return themes;
	}

	public void addTheme(Theme t) {
		this.themes.add(t);
	}

	public void setThemes(ArrayList<Theme> themes) {
		this.themes = themes;
	}

	/**
	 * Reloads the background, the balls' images and the player icons and colors for the chosen
	 * theme; a number outside the list throws IndexOutOfBoundsException.
	 */
	public void setThemeNr(int themeNr) {
		this.themeNr = themeNr;
		this.useTheme(themes.get(themeNr));
	}

	public int getRoundTime() {
		return this.roundTime;
	}

	public void setRoundTime(int roundTime) {
		this.roundTime = roundTime;
	}

	public int getNumberOfPlayers() {
		return this.numberOfPlayers;
	}

	public void setNumberOfPlayers(int numberOfPlayers) {
		this.numberOfPlayers = numberOfPlayers;
	}

	// no copy
	public void addBall(Ball ball) {
		balls.add(ball);
	}

	public ArrayList<Ball> getBalls() {
		return balls;
	}

	public void setBalls(ArrayList<Ball> balls) {
		this.balls = balls;
	}

	/**
	 * The player number is shifted by one, so p = 0 uses slot 1 and p = -1 uses slot 0.
	 */
	public void setPlayerIcon(int p, Icon icon) {
		this.playerIcons[p + 1] = icon;
	}

	public Icon getPlayerIcon(int p) {
		return this.playerIcons[p + 1];
	}

	public void setPlayerColor(int p, Color color) {
		this.playerColors[p + 1] = color;
	}

	public Color getPlayerColor(int p) {
		return this.playerColors[p + 1];
	}

	public void addWall(Wall wall) {
		walls.add(wall);
	}

	public ArrayList<Wall> getWalls() {
		return walls;
	}

	public void setWalls(ArrayList<Wall> walls) {
		this.walls = walls;
	}

	public void addZone(Zone zone) {
		zones.add(zone);
	}

	public ArrayList<Zone> getZones() {
		return zones;
	}

	public void setZones(ArrayList<Zone> zones) {
		this.zones = zones;
	}

	public boolean[][] getObjectCollisionArray() {
		return this.objectCollisionArray;
	}

	public void setObjectCollisionArray(boolean[][] array) {
		this.objectCollisionArray = array;
	}

	/**
	 * Called from setThemeNr with themes.get(themeNr). For each player p from 0 to numberOfPlayers
	 * - 1, the icon name at raw index p is loaded into shifted slot p + 1, so the icon of XML
	 * player 2 is read back with getPlayerIcon(2).
	 */
	private void useTheme(Theme theme) {
		this.loadBackground();

		for (Ball b : this.balls) {
			b.useTheme(themes.get(themeNr));
		}
		for (int p = 0; p < this.numberOfPlayers; ++p) {
			String iconFileName = this.playerIconsFileNames[p];
			String colorName = this.playerColorsNames[p];
			// The icon is set to null when no file name is known or loading fails, so a theme
			// switch never keeps an icon from the previous theme.
			ImageIcon imageIcon = null;
			if (iconFileName != null) {
				try {
					// The image is scaled to 16 by 16 pixels with smooth scaling.
					imageIcon = new ImageIcon(
							FootConfig.getImage(theme.map(iconFileName))
							.getScaledInstance(16, 16, Image.SCALE_SMOOTH));
				} catch (Exception e) {
					Debug.debug("IOException (unable to read player image): "
							+ e.getMessage());
					e.printStackTrace();
				}
			}

			this.setPlayerIcon(p, imageIcon);
			try {
				// Without a color name the color stays as it was, black by default. A string that
				// Color.decode rejects is logged and also leaves the color unchanged.
				if (colorName != null) {
					this.setPlayerColor(
							p,
							Color.decode(theme.map(colorName)));
				}
			}
			catch (NumberFormatException e) {
				Debug.debug("IOException (unable to read player color): "
						+ e.getMessage());
				e.printStackTrace();
			}
		}
	}

	// - beginning toXml / fromXml -----------------------------------

	public XMLElement toXML() {
		// Writes size, player count, background and game control as attributes, then the general
		// element if present, then the obstacles, players and zones sections in list order. Themes
		// and icons are not written.
		XMLElement worldElement = new XMLElement("world");

		worldElement.setAttribute("width", this.width + "");
		worldElement.setAttribute("height", this.height + "");
		worldElement.setAttribute("players", this.numberOfPlayers + "");
		worldElement.setAttribute("background", this.backgroundFileName);
		worldElement.setAttribute("gameControl", gameControl);

		if (generalElement != null) {
			worldElement.addChildElement(generalElement);
		}

		XMLElement obstaclesElement = new XMLElement("obstacles");
		worldElement.addChildElement(obstaclesElement);

		for (Wall wall : this.walls) {
			obstaclesElement.addChildElement(wall.toXML());
		}

		XMLElement playersElement = new XMLElement("players");
		worldElement.addChildElement(playersElement);

		for (Ball ball : this.balls) {
			playersElement.addChildElement(ball.toXML());
		}

		XMLElement zonesElement = new XMLElement("zones");
		worldElement.addChildElement(zonesElement);

		for (Zone zone : this.zones) {
			zonesElement.addChildElement(zone.toXML());
		}

		this.writeAttributes(worldElement);

		return worldElement;
	}

	/**
	 * Returns null when the root is not a world element. Non-numeric width, height or players
	 * attributes make Integer.parseInt throw NumberFormatException. With loadImages false, the
	 * background and icon file names are dropped, but color names are still read; the flag is also
	 * passed to Ball.fromXML.
	 */
	public static World fromXML(XMLElement worldElement, boolean loadImages) {
		if (!worldElement.getName().equals("world")) {
			Debug.debug("XMLException: expected <world>.");
			return null;
		}

		int width = Integer.parseInt(worldElement.getAttribute("width"));
		int height = Integer.parseInt(worldElement.getAttribute("height"));
		int numberOfPlayers = Integer.parseInt(worldElement.getAttribute("players"));
		String backgroundFileName = loadImages ? 
				worldElement.getAttribute("background") : null;
		String gameControl = worldElement.getAttribute("gameControl");

		World w = new World(width, height, numberOfPlayers, gameControl,
		    backgroundFileName);

		Theme theme = null;

		// Children may come in any order; any other tag is logged and skipped.
		for (XMLElement child : worldElement.getChildElements()) {
			if (child.getName().equals("general")) {
				w.setGeneralElement(child);
			}
			else if (child.getName().equals("themes")) {
				for (XMLElement grandchild : child.getChildElements()) {
					if (grandchild.getName().equals("theme")) {
						w.addTheme(Theme.fromXML(grandchild));

						if (theme == null) {
							theme = w.getThemes().get(0);
						}
					}
					else {
						Debug.debug("XMLException: unexpected child tag within <themes> ... </themes> ("
								+ grandchild.getName() + ").");
					}
				}
			}
			else if (child.getName().equals("obstacles")) {
				for (XMLElement grandchild : child.getChildElements()) {
					if (grandchild.getName().equals("line")) {
						w.addWall(Line.fromXML(grandchild));
					}
					else if (grandchild.getName().equals("circle")) {
						w.addWall(Circle.fromXML(grandchild));
					}
					else {
						Debug.debug("XMLException: unexpected child tag within <obstacles> ... </obstacles> ("
								+ grandchild.getName() + ").");
					}
				}
			}
			else if (child.getName().equals("players")) {
				for (XMLElement grandchild : child.getChildElements()) {
					if (grandchild.getName().equals("ball")) {
						w.addBall(Ball.fromXML(grandchild, loadImages));
					}
					else {
						Debug.debug("XMLException: unexpected child tag within <players> ... </players> ("
								+ grandchild.getName() + ").");
					}
				}
			}
			else if (child.getName().equals("zones")) {
				for (XMLElement grandchild : child.getChildElements()) {
					if (grandchild.getName().equals("zone")) {
						w.addZone(Zone.fromXML(grandchild));
					}
					else {
						Debug.debug("XMLException: unexpected child tag within <zones> ... </zones> ("
								+ grandchild.getName() + ").");
					}
				}
			}
			else if (child.getName().equals("icons")) {
				for (XMLElement grandchild : child.getChildElements()) {
					if (grandchild.getName().equals("icon")) {
						readIconsFromXml(w, grandchild, loadImages);
					}
					else {
						Debug.debug("XMLException: unexpected child tag within <icons> ... </icons> ("
								+ grandchild.getName() + ").");
					}
				}
			}
			else {
				Debug.debug("XMLException: unexpected child tag within <windowGame> ... </windowGame> ("
						+ child.getName() + ").");
			}
		}

		// The default theme ensures setThemeNr(0) has an entry. It runs only after all children
		// are read, so the balls and icon names it themes are already present.
		if (w.getThemes().isEmpty()) {
			w.getThemes().add(new Theme("default"));
		}
		w.setThemeNr(0);

		// build the collision table: one row per ball, one column per wall
		// and per ball

		boolean collisionArray[][] = new boolean[w.getBalls().size()][w.getWalls()
		    .size()
		    + w.getBalls().size()];
		// Maps each name to every column carrying it, since several objects may share a name.
		// Walls take columns 0 to W - 1 and balls follow.
		HashMap<String, ArrayList<Integer>> hash = new HashMap<String, ArrayList<Integer>>();

		int objectNumber = 0;
		for (Wall wall : w.getWalls()) {
			String name = wall.getAttributeString("name");
			if (name != null) {
				ArrayList<Integer> list = hash.get(name);
				if (list == null) {
					hash.put(name, list = new ArrayList<Integer>());
				}
				list.add(new Integer(objectNumber));
			}
			// The counter advances for unnamed objects too, so column numbers stay equal to list
			// positions.
			++objectNumber;
		}
		for (Ball ball : w.getBalls()) {
			String name = ball.getAttributeString("name");
			if (name != null) {
				ArrayList<Integer> list = hash.get(name);
				if (list == null) {
					hash.put(name, list = new ArrayList<Integer>());
				}
				list.add(new Integer(objectNumber));
			}
			++objectNumber;
		}

		// set default: everything has a collision
		for (int i = 0; i < collisionArray.length; ++i) {
			for (int j = 0; j < collisionArray[i].length; ++j) {
				collisionArray[i][j] = true;
			}
		}

		// Example: walls a and b, ball x with passable="a,y" and ball y give columns a=0, b=1,
		// x=2, y=3, so row 0 gets false at columns 0 and 3. Names are split on commas without
		// trimming, and names that match no object are ignored.
		int ballNumber = 0;
		for (Ball ball : w.getBalls()) {
			String passable = ball.getAttributeString("passable");

			if (passable != null) {
				// could hold a list of elements
				String[] a = passable.split(",");
				for (String name : a) {
					ArrayList<Integer> list = hash.get(name);
					if (list != null) {
						for (Integer objectNr : list) {
							collisionArray[ballNumber][objectNr.intValue()] = false;
						}
					}
				}
			}
			++ballNumber;
		}

		w.setObjectCollisionArray(collisionArray);

		w.readAttributes(worldElement);

		return w;
	}

	/**
	 * Any read or parse failure is printed and rethrown as RuntimeException. A successful parse
	 * goes to fromXML, which can still return null.
	 */
	public static World loadWorld(String filename, boolean loadImages) {
		XMLParser parser = new XMLParser();

		XMLDocument xmlDoc = null;
		try {
			xmlDoc = parser.parse(StreamUtils.readXmlStream(FootConfig
			    .getDataInputStream(filename)));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return fromXML(xmlDoc.getRootElement(), loadImages);
	}

	/**
	 * Uses the raw "player" number as the index, so a value above numberOfPlayers throws
	 * ArrayIndexOutOfBoundsException. The names take effect only when a theme is applied later.
	 */
	private static void readIconsFromXml(World world, XMLElement element, boolean loadImages) {
		if (!element.getName().equals("icon")) {
			Debug.debug("XMLException: expected <icon>."); //$NON-NLS-1$
			return;
		}

		int p = Integer.parseInt(element.getAttribute("player"));
		world.playerIconsFileNames[p] = loadImages ? element.getAttribute("image") : null;
		world.playerColorsNames[p] = element.getAttribute("color");
	}

	/**
	 * Drops only this world's reference; copies sharing the image keep theirs.
	 */
	public void dispose() {
		background = null;
	}

}
