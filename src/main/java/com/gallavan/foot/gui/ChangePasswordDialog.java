/*
 * A modal dialog for resetting a user's password in two steps: the first button asks for a
 * password code, and the second saves a new password using that code. Both buttons report to
 * actionPerformed, which tells them apart by event source and hands the work to MainPanel together
 * with the stored username. The input fields themselves are passed on rather than their text, so
 * MainPanel reads their contents when the button is pressed.
 */
package com.gallavan.foot.gui;

import com.gallavan.foot.MainPanel;
import com.gallavan.foot.translation.TransBundle;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * dialog for resetting a users password
 */
public class ChangePasswordDialog extends JDialog implements ActionListener {

	private MainPanel mainpanel;
	private String username;

	private JButton sendPasswordCodeButton = new JButton(TransBundle.getString("chpasswd.btn.sendcode"));
	private JTextField passwordCode = new JTextField(20);
	private JPasswordField newPassword = new JPasswordField(20);
	private JPasswordField newPasswordValidation = new JPasswordField(20);
	private JButton setNewPassword = new JButton(TransBundle.getString("chpasswd.btn.savepasswd"));

	public ChangePasswordDialog(MainPanel mainpanel, String username) {
		// The owner frame is null and the dialog is modal, so while it is shown, input to the
		// application's other windows is blocked.
		super((JFrame)null, TransBundle.getString("chpasswd.title"), true);
		this.mainpanel = mainpanel;
		this.username = username;
		// Field initializers have already created the buttons and fields by this point, which
		// makes it safe for makeLayout to wire and place them.
		makeLayout();
	}

	private void makeLayout() {
		sendPasswordCodeButton.setMnemonic(TransBundle.getMnemonic("chpasswd.mnemonic.sendcode"));
		setNewPassword.setMnemonic(TransBundle.getMnemonic("chpasswd.mnemonic.savepasswd"));

		// One listener serves both buttons; actionPerformed checks which component fired.
		sendPasswordCodeButton.addActionListener(this);
		setNewPassword.addActionListener(this);

		Container contentPane = getContentPane();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		contentPane.setLayout(gridbag);

		// request a password code
		c.insets = new Insets(10,10,3,10);
		c.fill = GridBagConstraints.NONE;
		// A width of two lets the headings and buttons span both the label column and the field
		// column below them.
		c.gridwidth = 2;

		c.gridy = 0; c.gridx = 0;
		contentPane.add(new JLabel(TransBundle.getString("chpasswd.lbl.first")), c);

		c.insets = new Insets(3,10,3,10);
		c.gridy = 1; c.gridx = 0;
		contentPane.add(sendPasswordCodeButton, c);

		// confirm password reset

		c.gridwidth = 2;
		c.gridy = 2; c.gridx = 0;
		contentPane.add(new JLabel(TransBundle.getString("chpasswd.lbl.second")), c);

		// Rows 3 to 5 are label and field pairs: labels sit in column 0 and fields in column 1,
		// and BOTH fill stretches each field to its cell.
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;

		c.gridy = 3; c.gridx = 0;
		contentPane.add(new JLabel(TransBundle.getString("chpasswd.lbl.passwdcode")), c);
		c.gridy = 3; c.gridx = 1;
		contentPane.add(passwordCode, c);

		c.gridy = 4; c.gridx = 0;
		contentPane.add(new JLabel(TransBundle.getString("pnl.lbl.newpassword")), c);
		c.gridy = 4; c.gridx = 1;
		contentPane.add(newPassword, c);

		c.gridy = 5; c.gridx = 0;
		contentPane.add(new JLabel(TransBundle.getString("pnl.lbl.validatenewpassword")), c);
		c.gridy = 5; c.gridx = 1;
		contentPane.add(newPasswordValidation, c);

		// The last row gets a 10 pixel bottom margin, matching the first row's top margin.
		c.insets = new Insets(3,10,10,10);
		c.gridwidth = 2;
		c.fill = GridBagConstraints.NONE;
		c.gridy = 6; c.gridx = 0;
		contentPane.add(setNewPassword, c);

		// The container is laid out first, then pack sizes the dialog to fit the preferred sizes
		// of its components.
		contentPane.getLayout().layoutContainer(contentPane);
		pack();
	}



	//
	// action events
	//

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == sendPasswordCodeButton) {
			// The code field component is passed along with the username, so MainPanel can use it
			// for the password code.
			mainpanel.sendPasswordCode(username, passwordCode);
		} else
		if (e.getSource() == setNewPassword) {
			mainpanel.changePassword(username, passwordCode, newPassword, newPasswordValidation);
		}
	}
}
