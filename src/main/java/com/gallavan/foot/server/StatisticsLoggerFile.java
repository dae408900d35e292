package com.gallavan.foot.server;

import com.gallavan.foot.FootConfig;
import com.gallavan.xml.XMLDocument;
import com.gallavan.xml.XMLElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/** Save finished games' statistics to a xml file. 
 */
public class StatisticsLoggerFile extends StatisticsLogger 
{
	private File logFile;

	public StatisticsLoggerFile()
	{
		// Lives in the server log directory, next to the other server logs.
		logFile = new File(FootConfig.LOG_DIRECTORY_SERVER+"/"+FootConfig.STATISTICS_FILE);
	}
	
	/**
	 * Append the game and its players to the statistics file.
	 */
	public void logGame(String gameType, ArrayList<PlayerInfo> playerInfos)
	{
	    save(createGameXml(gameType, playerInfos));
	}
	
	/** append xmlGame to the statistics file, create the file if it doesn't exist */
	private void save(XMLElement xmlGame)
	{
		ServerLogger.println("saving stats");
		try {
			if (!logFile.exists())
			{
				XMLDocument xmlDocument = new XMLDocument();
				xmlDocument.setRootElement(new XMLElement("games"));
				xmlDocument.getRootElement().addChildElement(xmlGame);
				try (FileOutputStream fos = new FileOutputStream(logFile)) {
					// A new file holds the whole document, with "games" as root and this game as its
					// only child.
					fos.write(xmlDocument.toString().getBytes());
				}
			}
			else
			{
				// overwrite the closing "</games>" tag with the new game and a new closing tag
				try (RandomAccessFile raf = new RandomAccessFile(logFile, "rws")) {
					// Relies on the file ending in exactly the 8 bytes "</games>". Any trailing byte
					// would shift the overwrite and break the XML.
					raf.seek(raf.length()-8);				
					// The closing tag is rewritten last, so the next append finds it again in the last
					// 8 bytes.
					raf.write((xmlGame.toString()+"\n</games>").getBytes());
				}
			}
		} catch (Exception e) {
			ServerLogger.error("ERROR: Can't write statistics file: "+logFile.getAbsolutePath());
		}
	}
}
