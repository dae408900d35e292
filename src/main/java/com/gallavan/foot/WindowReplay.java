/*
 * Frame that shows a ReplayPanel built from the given stream; any IOException while reading the
 * stream's opening messages propagates from the constructor.
 */
package com.gallavan.foot;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JFrame;

/**
 * Window that plays back a recorded game.
 */
public class WindowReplay extends JFrame
{
	public WindowReplay(InputStream aInputStream) throws IOException
	{
		Container jpn_main = getContentPane();
		jpn_main.setLayout(new BorderLayout());

		jpn_main.add(ReplayPanel.create(aInputStream), BorderLayout.CENTER);

		pack();
		setVisible(true);
	}
}
