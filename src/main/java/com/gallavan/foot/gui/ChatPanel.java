/*
 * A chat view with a read-only text pane in a scroll pane above an input field and a send button.
 * Pressing Enter in the field and clicking the button both call actionPerformed, which wraps the
 * text with the local player number and username into a ChatMessage and sends it through
 * GuiCoordinator. Incoming lines are appended by receiveMessage, with a bold, player-coloured name
 * and plain black text. setPlayerColors must run before receiveMessage, because the style array is
 * null until then.
 */
package com.gallavan.foot.gui;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.physics.World;
import com.gallavan.foot.translation.TransBundle;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * chat panel
 */
public class ChatPanel extends JPanel implements ActionListener, ListDataListener {

	private GuiCoordinator guiCoordinator;
	private JTextPane textPane;
	private JScrollPane listScrollPane;
	private JTextField textField;
	private JButton sendButton;

	/**
	 * Indexed by player+1, so slot 0 belongs to player -1; with two players the array has three
	 * slots, covering players -1, 0 and 1.
	 */
	private SimpleAttributeSet[] playerStyles;
	private SimpleAttributeSet textStyle = new SimpleAttributeSet();


	public ChatPanel(GuiCoordinator guiCoordinator) {

		this.guiCoordinator = guiCoordinator;

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(gridbag);

		textPane = new JTextPane();
		textPane.setEditable(false);

		listScrollPane = new JScrollPane(textPane);

		textField = new JTextField(15);
		// Enter in the field fires the same actionPerformed as the send button.
		textField.addActionListener(this);

		sendButton = new JButton(TransBundle.getString("chat.send"));
		sendButton.addActionListener(this);

		c.insets = new Insets(3,3,3,3);
		c.fill = GridBagConstraints.BOTH;
		// The text area spans both columns and takes all of the extra space.
		c.weightx = 1.0; c.weighty = 1.0; c.gridx = 0; c.gridy = 0; c.gridwidth = 2;
		add(listScrollPane, c);

		// Zero vertical weight keeps the input row at its preferred height; the field stretches
		// sideways, but the button keeps its own size.
		c.weighty = 0.0; c.weightx = 1.0; c.gridwidth = 1; c.gridx = 0; c.gridy = 1; 
		add(textField, c);
		c.weightx = 0.0; c.gridx = 1; c.gridy = 1;
		c.fill = GridBagConstraints.NONE;
		add(sendButton, c);
	}

	public void setPlayerColors(World world) {
		playerStyles = new SimpleAttributeSet[world.getNumberOfPlayers()+1];
		for (int i = 0; i < playerStyles.length; i++) {
			playerStyles[i] = new SimpleAttributeSet();
			// Slot i gets the colour of player i-1, which matches the player+1 lookup in
			// receiveMessage.
			StyleConstants.setForeground(playerStyles[i], world.getPlayerColor(i-1));
			StyleConstants.setAlignment(playerStyles[i], StyleConstants.ALIGN_LEFT);
			StyleConstants.setBold(playerStyles[i], true);
		}
		StyleConstants.setForeground(textStyle, Color.BLACK);
		StyleConstants.setAlignment(textStyle, StyleConstants.ALIGN_LEFT);
	}

	public void receiveMessage(int player, String username, String message) {
		try {
			Document doc = textPane.getDocument();
			// A newline goes in only between messages, so the first line is not blank.
			if (doc.getLength() != 0)
				doc.insertString(doc.getLength(), "\n", textStyle);
			doc.insertString(doc.getLength(), username+": ", playerStyles[player+1]);

			doc.insertString(doc.getLength(), message, textStyle);

			autoscroll();
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	public void autoscroll() {
		// The pane only scrolls when the visible area already ends within 50 pixels of the bottom,
		// so a reader who has scrolled up is not pulled down. invokeLater defers the scroll until
		// after the new text has been laid out.
		if (textPane.getVisibleRect().getBounds2D().getMaxY() > textPane.getHeight()-50) {
			SwingUtilities.invokeLater(new Runnable() { public void run() {
				textPane.scrollRectToVisible(new Rectangle(0,textPane.getHeight()-5, textPane.getWidth(), 5));
	}}); } }

	public void requestFocus() {
		textField.requestFocus();
	}

	public void actionPerformed(ActionEvent e) {	
		String message = textField.getText();
		// Empty input is ignored, so no blank message is sent.
		if (message.equals("")) return;
		textField.setText("");
		GameMessage.ChatMessage msg = new GameMessage.ChatMessage(guiCoordinator.getPlayerNr(), guiCoordinator.getUsername(), message);
		guiCoordinator.sendMessage(msg);
	}


	//
	// ListDataListener implementation
	//

	public void intervalAdded(javax.swing.event.ListDataEvent e) {
		// Only list additions cause a scroll; the other list events are ignored.
		autoscroll();
	}
	public void contentsChanged(ListDataEvent e) {
	}
	public void intervalRemoved(javax.swing.event.ListDataEvent e) {
	}
}
