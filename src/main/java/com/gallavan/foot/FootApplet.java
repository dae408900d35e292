/*
 * Runs the game as an applet. It lets any page parameters override the shared config defaults,
 * then builds the main panel, and hands any failure to MainPanel.sendClientException.
 */
package com.gallavan.foot;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JApplet;

public class FootApplet extends JApplet {
	
	public void init() {
		try {			
			FootConfig.APPLET = this;
						
			String parameter = getParameter("DATA_DIRECTORY_CLIENT");
			if (parameter != null) {
				FootConfig.DATA_DIRECTORY_CLIENT = parameter;
			}
			
			parameter = getParameter("GAMESERVER_HOST");
			if (parameter != null) {
				FootConfig.GAMESERVER_HOST = parameter;
			}
			
			parameter = getParameter("GAMESERVER_PORT");
			if (parameter != null) {
				// A non-numeric port throws here, which jumps to the catch, so the panel is never
				// added.
				FootConfig.GAMESERVER_PORT = Integer.parseInt(parameter);
			}
			
			Container c = this.getContentPane();
			c.setLayout(new BorderLayout());
			
			c.add(new MainPanel(this,true), BorderLayout.CENTER);
		} catch (Throwable t) {
			MainPanel.sendClientException(t);
		}
	}		
	
}
