/*
 * Base class for storing finished-game statistics: subclasses implement logGame, and
 * closeAllConnections is a no-op unless overridden. The static getDate and fillInt helpers build
 * the timestamp that ServerLogger also puts in front of every entry. createGameXml turns a game
 * and its PlayerInfo holders into one "game" element. PlayerInfo is set once in its constructor
 * and has no setters.
 */
package com.gallavan.foot.server;

import com.gallavan.xml.XMLElement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Game statistics logger abstract base class. Subclasses implement {@link #logGame(String, ArrayList)}.
 */
public abstract class StatisticsLogger
{
	public abstract void logGame(String gameType, ArrayList<PlayerInfo> playerInfos);
	
	
	public void closeAllConnections()
	{
	}
    
    public static String getDate()
    {
        Calendar calendar = new GregorianCalendar();
    	// Calendar months are zero-based, hence the +1; month index 2 with hour 9 and minute 7
    	// gives "...-03-... 09:07".
    	return calendar.get(Calendar.YEAR)+"-"+fillInt(calendar.get(Calendar.MONTH) + 1, 2)+"-"+fillInt(calendar.get(Calendar.DAY_OF_MONTH), 2) +" "+fillInt(calendar.get(Calendar.HOUR_OF_DAY), 2)+":"+fillInt(calendar.get(Calendar.MINUTE), 2);
    }
    
    public static String fillInt(int nr, int digits)
    {
        // Only two-digit padding exists: 7 becomes "07" and 12 stays "12".
        if (digits==2 && nr<10) return "0"+nr;
    	if (digits != 2)
        {
            // Any other width is logged as an error and the number is returned unpadded.
            ServerLogger.error("ERROR: StatisticsLogger.fillInt: Unsupported length " + digits);
        }
        return nr+"";
    }
	
    public static XMLElement createGameXml(String gameType, ArrayList<PlayerInfo> playerInfos)
    {
        XMLElement xmlGame = new XMLElement("game");
        xmlGame.setAttribute("date", getDate());
        xmlGame.setAttribute("type", gameType);
        xmlGame.setAttribute("players", playerInfos.size()+"");
        boolean guests = false;
        for (PlayerInfo playerInfo: playerInfos)
        {
            User user = playerInfo.getUser();
            XMLElement xmlPlayer = new XMLElement("player");
            xmlPlayer.setAttribute("name", user.getName());
            xmlPlayer.setAttribute("roundswon", playerInfo.getRoundsWon()+"");
            // The score is read when the element is built, so it reflects the user's score after
            // the game.
            xmlPlayer.setAttribute("scoreaftergame", user.getScore()+"");
            xmlPlayer.setAttribute("won", playerInfo.hasWon() ? "yes" : "no");
            xmlGame.addChildElement(xmlPlayer);
            // Once true, guests stays true, so the attribute is "yes" if any player is a guest.
            if (guests || user.isGuest())
            {
                guests = true;
            }
        }
        xmlGame.setAttribute("guests", guests ? "yes" : "no");
        return xmlGame;
    }
    
	
	public static class PlayerInfo
	{
		private User user;
		private int roundsWon;
		private boolean won;
		public PlayerInfo(User user, int roundsWon, boolean won) {
			this.user = user;
			this.roundsWon = roundsWon;
			this.won = won;
		}
		/**
		 * @return Returns the user.
		 */
		public User getUser() {
			return user;
		}
		/**
		 * @return Returns the roundsWon.
		 */
		public int getRoundsWon() {
			return roundsWon;
		}
		public boolean hasWon() {
			return won;
		}
	}
}
