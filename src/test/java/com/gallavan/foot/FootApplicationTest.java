/*
 * Drives FootApplication's server prompt with a Swing timer that acts as the user. Every 300 ms it
 * handles each visible dialog: if it has a text field, it records the offered text and types the
 * next queued answer; otherwise it counts the dialog as a message. Either way it then clicks the
 * first button found. The test checks the suggested default, the rejection of a malformed answer,
 * and that the host and port end up in FootConfig.
 */
package com.gallavan.foot;

import static org.junit.Assert.assertEquals;

import com.gallavan.utils.Params;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.Test;

/** The client's server dialog, answered as a user would. */
public class FootApplicationTest {
	private final LinkedList<String> answers = new LinkedList<String>();
	private final List<String> suggested = new ArrayList<String>();
	private int messages = 0;

	/**
	 * Searches the component tree depth-first and returns the first match in component order, or
	 * null.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Types the next answer into an input dialog, or closes a message. */
	private final Timer user = new Timer(300, e -> {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing())
				continue;
			JTextField field = find(w, JTextField.class);
			if (field != null) {
				suggested.add(field.getText());
				field.setText(answers.poll());
			} else {
				messages++;
			}
			find(w, AbstractButton.class).doClick();
		}
	});

	@Test
	public void serverDialogSuggestsTheLocalServerAndReadsTheForms() throws Exception {
		user.start();
		// A socket on a free port gives a listening local server. Its port is put into
		// GAMESERVER_PORT, so the expected suggestion is "localhost:" plus that port.
		try (ServerSocket local = new ServerSocket(0)) {
			FootConfig.GAMESERVER_PORT = local.getLocalPort();
			answers.add("a:b:c");
			answers.add("localhost 4567");
			new FootApplication(new Params(new String[] { "--notray" })).dispose();
			assertEquals("localhost:" + local.getLocalPort(), suggested.get(0));
		}
		assertEquals("localhost", FootConfig.GAMESERVER_HOST);
		assertEquals(4567, FootConfig.GAMESERVER_PORT);
		// the error on a:b:c before the second question
		assertEquals(2, suggested.size());
		assertEquals(true, messages >= 1);

		// Second run, after the socket is closed. A single answer in host:port form must also set
		// both host and port.
		answers.add("127.0.0.1:4568");
		new FootApplication(new Params(new String[] { "--notray" })).dispose();
		assertEquals("127.0.0.1", FootConfig.GAMESERVER_HOST);
		assertEquals(4568, FootConfig.GAMESERVER_PORT);
		user.stop();
	}
}
