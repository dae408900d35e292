package com.gallavan.foot;

import com.gallavan.foot.gui.ChangePasswordDialog;
import com.gallavan.foot.messages.Debug;
import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.messages.GameMessage.ActivateUser;
import com.gallavan.foot.messages.GameMessage.ActivateUserResponse;
import com.gallavan.foot.messages.GameMessage.AddUser;
import com.gallavan.foot.messages.GameMessage.AddUserResponse;
import com.gallavan.foot.messages.GameMessage.AuthenticationMessage;
import com.gallavan.foot.messages.GameMessage.ChangeEmail;
import com.gallavan.foot.messages.GameMessage.ChangeEmailResponse;
import com.gallavan.foot.messages.GameMessage.ChangePassword;
import com.gallavan.foot.messages.GameMessage.ChangePasswordResponse;
import com.gallavan.foot.messages.GameMessage.ClientException;
import com.gallavan.foot.messages.GameMessage.CreateGame;
import com.gallavan.foot.messages.GameMessage.CreateGameResponse;
import com.gallavan.foot.messages.GameMessage.ErrorResponse;
import com.gallavan.foot.messages.GameMessage.GetServerInfo;
import com.gallavan.foot.messages.GameMessage.GetServerInfoResponse;
import com.gallavan.foot.messages.GameMessage.GetUser;
import com.gallavan.foot.messages.GameMessage.GetUserResponse;
import com.gallavan.foot.messages.GameMessage.JoinGame;
import com.gallavan.foot.messages.GameMessage.JoinGameResponse;
import com.gallavan.foot.messages.GameMessage.ListFields;
import com.gallavan.foot.messages.GameMessage.ListFieldsResponse;
import com.gallavan.foot.messages.GameMessage.ListGames;
import com.gallavan.foot.messages.GameMessage.ListGamesResponse;
import com.gallavan.foot.messages.GameMessage.ListScores;
import com.gallavan.foot.messages.GameMessage.ListScoresResponse;
import com.gallavan.foot.messages.GameMessage.MessageFieldInfo;
import com.gallavan.foot.messages.GameMessage.MessageGameInfo;
import com.gallavan.foot.messages.GameMessage.SendPasswordCode;
import com.gallavan.foot.messages.GameMessage.SendPasswordCodeResponse;
import com.gallavan.foot.messages.GameMessage.VersionMessage;
import com.gallavan.foot.messages.UnexpectedMessageException;
import com.gallavan.foot.physics.World;
import com.gallavan.foot.translation.TransBundle;
import com.gallavan.utils.StringUtils;

import de.cweiske.tools.passwords.KWallet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Main panel holding the login, register, account, play and high score tabs.
 * 
 */
public class MainPanel extends JPanel implements ActionListener, ChangeListener, MouseListener, KeyListener, WindowListener
{
	private Component parentComponent;

	private boolean isApplet = false;

	private boolean activationRequired = true;

	/** true if the
	 * user has logged in; note that a user logged in with the guest "account"
	 * is also logged in, but cannot change e-mail address or password
	 */
	private boolean loggedIn = false;

	/** true if the user's account has already been activated */
	private boolean activated = false;

	private String username = "";
	private String password = "";
	private String email = "";

	private String walletUsername = "";
	private String walletPassword = "";
	private boolean bLoadedFromWallet = false;

	protected int connectionErrors = 0;


	// Login Panel

	private JTabbedPane tabbedPane = new JTabbedPane();

	private JTextField loginUsername = new JTextField(20);
	private JPasswordField loginPassword = new JPasswordField(20);
	private JButton loginButton = new JButton(TransBundle.getString("pnl.button.login"));
	private JButton loginPasswordForgotten = new JButton(TransBundle.getString("pnl.button.passwordforgotten"));
	private JButton loginRegisterButton = new JButton(TransBundle.getString("pnl.button.register"));
	private JButton loginAsGuestButton = new JButton(TransBundle.getString("pnl.button.loginguest"));
	private JCheckBox chkKWallet;


	// Register Panel

	private JTextField registerUsername = new JTextField(20);
	private JPasswordField registerPassword = new JPasswordField(20);
	private JPasswordField registerPasswordValidation = new JPasswordField(20);
	private JTextField registerEmail = new JTextField(20);
	private JButton registerButton = new JButton(TransBundle.getString("pnl.button.register"));


	// Account Panel

	private JTextField accountUsername = new JTextField(20);
	private JPasswordField accountOldPassword = new JPasswordField(20);
	private JTextField accountEmail = new JTextField(20);
	private JTextField accountActivationCode = new JTextField(20);
	private JButton accountChangeEmailButton = new JButton(TransBundle.getString("pnl.button.account.chg.mail"));
	private JButton accountChangePasswordButton = new JButton(TransBundle.getString("pnl.button.account.chg.pwd"));
	private JButton accountActivateButton = new JButton(TransBundle.getString("pnl.button.account.activate"));

	private ArrayList<JComponent> accountActivationComponents = new ArrayList<JComponent>();


	// Play Panel

	private JLabel welcomeLabel;
	private JButton logoutButton;

	private JTree fieldsTree = new JTree();
	private JTextField infoField = new JTextField();
	private JButton createGameButton = new JButton(TransBundle.getString("pnl.button.game.create"));
	private JList gamesList = new JList();
	private JButton refreshGamesButton = new JButton(TransBundle.getString("pnl.button.game.refresh"));
	private JButton joinGameButton = new JButton(TransBundle.getString("pnl.button.game.join"));


	// Highscore Panel

	private JTable scoreTable = new JTable();
	private JButton scoreSearchButton = new JButton(TransBundle.getString("pnl.highscore.search"));

	private JButton scoreBackButton = new JButton(TransBundle.getString("pnl.highscore.previous"));
	private JButton scoreForwardButton = new JButton(TransBundle.getString("pnl.highscore.next"));

	private JButton scoreRankButton = new JButton(TransBundle.getString("pnl.highscore.go"));
	private JTextField scoreUsername = new JTextField(15);
	private JTextField scoreRank = new JTextField("1", 4);

	private final Object[] scoreColumnNames = new Object[] {
		TransBundle.getString("pnl.highscore.col.rank"),
		TransBundle.getString("pnl.highscore.col.name"),
		TransBundle.getString("pnl.highscore.col.score")
	};


	/**
	 * Creates a new main panel.
	 * 
	 * @param parent component the main panel is placed in
	 * @param isApplet true if running as an applet
	 */
	public MainPanel(Component parent, boolean isApplet)
	{
		super();

		this.parentComponent = parent;
		this.isApplet = isApplet;

		System.out.println(TransBundle.getString("pnl.msg.enjoy"));

		init();
	}


	/**
	 * Sets up the GUI of the main panel.
	 */
	private void init()
	{
		setLayout(new BorderLayout());

		this.add(tabbedPane, BorderLayout.CENTER);

		tabbedPane.addTab(TransBundle.getString("pnl.tab.login"), buildLoginPanel());
		tabbedPane.addTab(TransBundle.getString("pnl.tab.register"), buildRegisterPanel());
		tabbedPane.addTab(TransBundle.getString("pnl.tab.account"), buildAccountPanel());
		tabbedPane.setEnabledAt(2, false);
		tabbedPane.addTab(TransBundle.getString("pnl.tab.play"), buildPlayPanel());
		tabbedPane.setEnabledAt(3, false);
		tabbedPane.addTab(TransBundle.getString("pnl.tab.highscore"), buildHighscorePanel());

		tabbedPane.setMnemonicAt(0, TransBundle.getMnemonic("pnl.tab.memonic.login"));
		tabbedPane.setMnemonicAt(1, TransBundle.getMnemonic("pnl.tab.memonic.register"));
		tabbedPane.setMnemonicAt(2, TransBundle.getMnemonic("pnl.tab.memonic.account"));
		tabbedPane.setMnemonicAt(3, TransBundle.getMnemonic("pnl.tab.memonic.play"));
		tabbedPane.setMnemonicAt(4, TransBundle.getMnemonic("pnl.tab.memonic.highscore"));

		tabbedPane.addChangeListener(this);


		loginUsername.requestFocus();
		if (loginUsername.getText().length() > 0) {
			loginPassword.requestFocus();
		}


		// Ask the server for its settings and the available fields
		getServerInfo();
		getFields();

		if (connectionErrors > 0) {
			JOptionPane.showMessageDialog (this,
					TransBundle.getString("pnl.msg.connectionproblem").
							  replaceAll("\\{0\\}", FootConfig.GAMESERVER_HOST),
					TransBundle.getString("pnl.msg.title.error"), JOptionPane.ERROR_MESSAGE);
		} else if (bLoadedFromWallet) {
			Debug.debug("Doing an auto-login with kwallet password");
			loginButton.doClick();
		}

		if (this.parentComponent instanceof JFrame) {
			((JFrame)this.parentComponent).addWindowListener(this);
		}
	}


	/**
	 * Creates and builds the login panel.
	 *
	 * @return panel to add as a login tab
	 */
	private JPanel buildLoginPanel()
	{
		JPanel loginPanel = new JPanel();

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		loginPanel.setLayout(gridbag);

		JLabel loginLabel = new JLabel(TransBundle.getString("pnl.biglbl.loginregistered"));
		JLabel registerLabel = new JLabel(TransBundle.getString("pnl.biglbl.register"));
		JLabel loginGuestLabel = new JLabel(TransBundle.getString("pnl.biglbl.or"));

		loginButton.setMnemonic(TransBundle.getMnemonic("pnl.mnemonic.login"));
		loginPasswordForgotten.setMnemonic(TransBundle.getMnemonic("pnl.mnemonic.passwordforgotten"));
		loginAsGuestButton.setMnemonic(TransBundle.getMnemonic("pnl.mnemonic.loginguest"));
		loginRegisterButton.setMnemonic(TransBundle.getMnemonic("pnl.mnemonic.register"));
		loginButton.addActionListener(this);
		loginPasswordForgotten.addActionListener(this);
		loginRegisterButton.addActionListener(this);
		loginAsGuestButton.addActionListener(this);

		loginUsername.addActionListener(this);
		loginPassword.addActionListener(this);

		// Login label
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		loginPanel.add(loginLabel, c);

		// Input fields
		c.gridwidth = 1;

		c.anchor = GridBagConstraints.EAST;
		c.gridx = 0;
		c.gridy = 1;
		loginPanel.add(new JLabel(TransBundle.getString("pnl.lbl.user")), c);
		c.gridx = 1;
		c.gridy = 1;
		loginPanel.add(loginUsername, c);

		c.gridx = 0;
		c.gridy = 2;
		loginPanel.add(new JLabel(TransBundle.getString("pnl.lbl.password")), c);
		c.gridx = 1;
		c.gridy = 2;
		loginPanel.add(loginPassword, c);

		// Center elements again
		c.anchor = GridBagConstraints.CENTER;

		if (!isApplet) {
		if (System.getProperty("os.name").toLowerCase().indexOf("linux") != -1) {
			chkKWallet = new JCheckBox(TransBundle.getString("pnl.login.usekwallet"));
			c.gridx = 0;
			c.gridy = 3;
			c.gridwidth = 2;
			loginPanel.add(chkKWallet, c);

			boolean initialSelected = FootPreferences.getPrefs().getBoolean(FootPreferences.useWallet, false);
		}
		}

		// Buttons
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 2;
		loginPanel.add(loginButton, c);

		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 2;
		loginPanel.add(loginPasswordForgotten, c);

		// Register label
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 0;
		c.gridy = 6;
		c.gridwidth = 2;
		loginPanel.add(registerLabel, c);

		// Register Button
		c.gridx = 0;
		c.gridy = 7;
		c.gridwidth = 2;
		loginPanel.add(loginRegisterButton, c);

		// Guest label
		c.gridx = 0;
		c.gridy = 8;
		c.gridwidth = 2;
		loginPanel.add(loginGuestLabel, c);

		// Guest login
		c.gridx = 0;
		c.gridy = 9;
		c.gridwidth = 2;
		loginPanel.add(loginAsGuestButton, c);

		loginUsername.setText(FootPreferences.getPrefs().get("username", ""));

		loadPasswordFromWallet();

		return loginPanel;
	}


	/**
	 * Create register panel with fields for username, password + validation
	 * and an email address.
	 *
	 * @return panel for the register tab
	 */
	private JPanel buildRegisterPanel()
	{
		JPanel registerPanel = new JPanel();

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		registerPanel.setLayout(gridbag);

		JLabel registerLabel = new JLabel(TransBundle.getString("pnl.biglbl.register2"));

		registerButton.setMnemonic(TransBundle.getMnemonic("pnl.mnemonic.register"));
		registerButton.addActionListener(this);

		registerUsername.addActionListener(this);
		registerPassword.addActionListener(this);
		registerPasswordValidation.addActionListener(this);
		registerEmail.addActionListener(this);

		// Register label
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(3, 3, 3, 3);
		c.weightx = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		registerPanel.add(registerLabel, c);

		// Input fields
		c.gridwidth = 1;

		c.anchor = GridBagConstraints.EAST;
		c.gridx = 0;
		c.gridy = 1;
		registerPanel.add(new JLabel(TransBundle.getString("pnl.lbl.user")), c);

		c.gridx = 0;
		c.gridy = 2;
		registerPanel.add(new JLabel(TransBundle.getString("pnl.lbl.password")), c);

		c.gridx = 0;
		c.gridy = 3;
		registerPanel.add(new JLabel(TransBundle.getString("pnl.lbl.validatepassword")), c);

		c.gridx = 0;
		c.gridy = 4;
		registerPanel.add(new JLabel(TransBundle.getString("pnl.lbl.email")), c);


		c.anchor = GridBagConstraints.WEST;
		c.gridx = 1;
		c.gridy = 1;
		registerPanel.add(registerUsername, c);

		c.gridx = 1;
		c.gridy = 2;
		registerPanel.add(registerPassword, c);

		c.gridx = 1;
		c.gridy = 3;
		registerPanel.add(registerPasswordValidation, c);

		c.gridx = 1;
		c.gridy = 4;
		registerPanel.add(registerEmail, c);

		// Use center anchor again
		c.anchor = GridBagConstraints.CENTER;

		// Buttons
		c.gridx = 0;
		c.gridy = 5;
		c.gridwidth = 2;
		registerPanel.add(registerButton, c);

		return registerPanel;
	}


	/**
	 * Builds the account panel.
	 *
	 * @return account panel for account tab
	 */
	private JPanel buildAccountPanel()
	{
		JPanel accountPanel = new JPanel();

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		accountPanel.setLayout(gridbag);

		JLabel accountLabel = new JLabel(TransBundle.getString("pnl.biglbl.account"));
		JLabel activateLabel = new JLabel(TransBundle.getString("pnl.biglbl.activateaccount"));
		JLabel doActivateLabel = new JLabel(TransBundle.getString("pnl.biglbl.space"));
		JLabel activationCodeLabel = new JLabel(TransBundle.getString("pnl.lbl.activationcode"));

		// Labels for account activation
		accountActivationComponents.add(activateLabel);
		accountActivationComponents.add(activationCodeLabel);
		accountActivationComponents.add(accountActivationCode);
		accountActivationComponents.add(accountActivateButton);
		accountActivationComponents.add(doActivateLabel);

		// Buttons action listeners
		accountUsername.setEnabled(false);
		accountChangeEmailButton.addActionListener(this);
		accountChangePasswordButton.addActionListener(this);
		accountActivateButton.addActionListener(this);

		accountOldPassword.addActionListener(this);
		accountEmail.addActionListener(this);

		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(3, 3, 3, 3);
		c.weightx = 1;

		// Activation routines when the user is still not activated
		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		accountPanel.add(activateLabel, c);

		// Input field for activation code + button
		c.gridwidth = 1;

		c.anchor = GridBagConstraints.EAST;
		c.gridx = 0;
		c.gridy = 1;
		accountPanel.add(activationCodeLabel, c);

		c.anchor = GridBagConstraints.WEST;
		c.gridx = 1;
		c.gridy = 1;
		accountPanel.add(accountActivationCode, c);

		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 2;
		accountPanel.add(accountActivateButton, c);

		// Some space between activation label and other stuff
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 2;
		accountPanel.add(doActivateLabel, c);

		// ///////////// ACCOUNT ROUTINES /////////////////////////////////////////

		c.anchor = GridBagConstraints.CENTER;
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 2;
		accountPanel.add(accountLabel, c);

		// Input fields
		c.gridwidth = 1;

		c.anchor = GridBagConstraints.EAST;
		c.gridx = 0;
		c.gridy = 5;
		accountPanel.add(new JLabel(TransBundle.getString("pnl.lbl.user")), c);

		c.gridx = 0;
		c.gridy = 6;
		accountPanel.add(new JLabel(TransBundle.getString("pnl.lbl.password")), c);

		c.gridx = 0;
		c.gridy = 7;
		accountPanel.add(new JLabel(TransBundle.getString("pnl.lbl.email")), c);


		c.anchor = GridBagConstraints.WEST;
		c.gridx = 1;
		c.gridy = 5;
		accountPanel.add(accountUsername, c);

		c.gridx = 1;
		c.gridy = 6;
		accountPanel.add(accountOldPassword, c);

		c.gridx = 1;
		c.gridy = 7;
		accountPanel.add(accountEmail, c);

		// Center elements again
		c.anchor = GridBagConstraints.CENTER;

		// Buttons
		c.gridx = 0;
		c.gridy = 8;
		c.gridwidth = 2;
		accountPanel.add(accountChangeEmailButton, c);

		c.gridx = 0;
		c.gridy = 9;
		c.gridwidth = 2;
		accountPanel.add(accountChangePasswordButton, c);

		return accountPanel;
	}


	/**
	 * Called when the properties of the user have changed. Activates + enables
	 * the account and play tabs when user has been logged in, and hides the
	 * activation section if he has already been activated.
	 *
	 * @param online true if user has been logged in
	 * @param activated true if user has already been activated
	 * @param guest true if user is a guest user
	 */
	private void setStatus(boolean online, boolean activated, boolean guest)
	{
		loggedIn = online;

		if (online) {
			tabbedPane.setEnabledAt(2, true);

			if (guest) {
				accountChangeEmailButton.setEnabled(false);
				accountChangePasswordButton.setEnabled(false);
			} else {
				accountChangeEmailButton.setEnabled(true);
				accountChangePasswordButton.setEnabled(true);
			}

			this.activated = activated;

			// Hide activate account section on this tab when already activated
			for (JComponent comp : accountActivationComponents) {
				comp.setVisible(!activated);
			}

			if (activated) {
				tabbedPane.setEnabledAt(3, true);
				tabbedPane.setSelectedIndex(3);
			} else {
				tabbedPane.setSelectedIndex(2);

				tabbedPane.setEnabledAt(3, false);
				JOptionPane.showMessageDialog(parentComponent, TransBundle.getString("pnl.msg.notactivated"),
						TransBundle.getString("pnl.msg.notactivated.title"), JOptionPane.WARNING_MESSAGE);
			}
		} else {
			tabbedPane.setEnabledAt(2, true);
			tabbedPane.setEnabledAt(3, true);
		}
	}


	/**
	 * Creates panel where user can create + join games. Components of this
	 * panel are stored in fields, so that other methods can get access to them.
	 *
	 * @return panel for games tab
	 */
	private JPanel buildPlayPanel()
	{
		JPanel playPanel = new JPanel();

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		playPanel.setLayout(gridbag);

		// Separate two sub-panels: one showing all fields in a tree,
		// one showing all running games to join

		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 5, 5, 5);

		c.weightx = 1;
		c.weighty = 1;
		playPanel.add(buildFieldsPanel(), c);
		playPanel.add(buildGamesPanel(), c);

		return playPanel;
	}


	/**
	 * Creates panel containing the tree of fields, a hint input field and the
	 * create game button.
	 *
	 * @return panel for creating games
	 */
	private JPanel buildFieldsPanel()
	{
		JPanel fieldsPanel = new JPanel();

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		fieldsPanel.setLayout(gridbag);

		createGameButton.setMnemonic(TransBundle.getMnemonic("pnl.mnemonic.game.create"));
		createGameButton.addActionListener(this);
		fieldsTree.addMouseListener(this);
		fieldsTree.addKeyListener(this);

		infoField.addActionListener(this);

		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 5, 0, 5);

		c.gridwidth = 2;
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		fieldsPanel.add(new JLabel(TransBundle.getString("pnl.lbl.creatablegames")), c);

		c.insets = new Insets(5, 5, 5, 5);
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 1;
		fieldsPanel.add(new JScrollPane(fieldsTree), c);

		c.gridwidth = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.gridx = 0;
		c.gridy = 2;
		fieldsPanel.add(new JLabel(TransBundle.getString("pnl.lbl.hint") + " "), c);

		c.weightx = 1.0;
		c.gridx = 1;
		c.gridy = 2;
		fieldsPanel.add(infoField, c);

		c.gridwidth = 2;
		c.gridx = 0;
		c.gridy = 3;
		fieldsPanel.add(createGameButton, c);

		return fieldsPanel;
	}


	/**
	 * Creates panel containing the list of running games.
	 * 
	 * @return panel with the list of running games
	 */
	private JPanel buildGamesPanel()
	{
		JPanel gamesPanel = new JPanel();

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		gamesPanel.setLayout(gridbag);

		refreshGamesButton.setMnemonic(TransBundle.getMnemonic("pnl.mnemonic.game.refresh"));
		joinGameButton.setMnemonic(TransBundle.getMnemonic("pnl.mnemonic.game.join"));
		refreshGamesButton.addActionListener(this);
		joinGameButton.addActionListener(this);
		gamesList.addMouseListener(this);

		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0, 5, 0, 5);

		c.gridwidth = 2;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		gamesPanel.add(new JLabel(TransBundle.getString("pnl.lbl.runninggames")), c);

		c.insets = new Insets(5, 5, 5, 5);
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 1;
		gamesPanel.add(new JScrollPane(gamesList), c);

		c.gridwidth = 1;
		c.gridy = 1;
		c.weighty = 0.0;
		c.gridx = 0;
		c.gridy = 2;
		gamesPanel.add(refreshGamesButton, c);

		c.gridx = 1;
		c.gridy = 2;
		gamesPanel.add(joinGameButton, c);

		return gamesPanel;
	}


	/**
	 * Creates panel containing the high score list or search option.
	 *
	 * @return panel for highscore list tab
	 */
	private JPanel buildHighscorePanel()
	{
		JPanel scorePanel = new JPanel();

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		scorePanel.setLayout(gridbag);

		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 5, 5, 5);

		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 0.0;
		c.weighty = 1.0;
		scorePanel.add(new JScrollPane(scoreTable), c);

		c.insets = new Insets(0, 0, 0, 0);
		c.weighty = 0.0;

		scorePanel.add(buildHighscoreSearchPanel(), c);
		scorePanel.add(buildHighscoreButtonPanel(), c);

		return scorePanel;
	}


	/**
	 * Builds search panel at the bottom of the highscores tab.
	 *
	 * @return panel with search options for highscore tab
	 */
	private JPanel buildHighscoreSearchPanel()
	{
		JPanel scorePanel = new JPanel();

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		scorePanel.setLayout(gridbag);

		scoreSearchButton.setMnemonic(TransBundle.getMnemonic("pnl.highscore.mnemonic.search"));
		scoreSearchButton.addActionListener(this);
		scoreUsername.addActionListener(this);

		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 5, 5, 5);

		scorePanel.add(new JLabel(TransBundle.getString("pnl.lbl.name")), c);
		c.weightx = 1;
		scorePanel.add(scoreUsername, c);

		scorePanel.add(scoreSearchButton);

		return scorePanel;
	}


	/**
	 * Builds buttons at the bottom of the highscores tab.
	 *
	 * @return panel with buttons for highscore tab
	 */
	private JPanel buildHighscoreButtonPanel()
	{
		JPanel scorePanel = new JPanel();

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		scorePanel.setLayout(gridbag);

		scoreBackButton.setMnemonic(TransBundle.getMnemonic("pnl.highscore.mnemonic.previous"));
		scoreForwardButton.setMnemonic(TransBundle.getMnemonic("pnl.highscore.mnemonic.next"));

		scoreRankButton.setMnemonic(TransBundle.getMnemonic("pnl.highscore.mnemonic.go"));
		scoreRank.setMinimumSize(new Dimension(40, 20));
		scoreBackButton.addActionListener(this);
		scoreForwardButton.addActionListener(this);
		scoreRankButton.addActionListener(this);
		scoreRank.addActionListener(this);

		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(5, 5, 5, 5);

		scorePanel.add(scoreBackButton, c);
		scorePanel.add(new JLabel(TransBundle.getString("pnl.lbl.rank")), c);
		scorePanel.add(scoreRank, c);
		scorePanel.add(scoreRankButton, c);

		scorePanel.add(scoreForwardButton, c);

		return scorePanel;
	}


	/**
	 * Queries the server for its settings, namely whether new accounts
	 * need to be activated. Connection problems are counted in
	 * connectionErrors.
	 */
	private void getServerInfo()
	{
		Socket socket = null;
		try {
			socket = connectToServer();

			DataInputStream dis = new DataInputStream(socket.getInputStream());
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

			GameMessage gm;

			gm = new GetServerInfo();
			gm.writeTo(dos);

			gm = GameMessage.parse(dis);
			if (!(gm instanceof GetServerInfoResponse)) {
				throw new IOException(TransBundle.getString("pnl.msg.unexpectedresponse"));
			}

			GetServerInfoResponse gisr = (GetServerInfoResponse) gm;
			activationRequired = gisr.isActivationRequired();
			if (! activationRequired) {
				registerEmail.setText("-");
				registerEmail.setToolTipText(TransBundle.getString("pnl.msg.optional"));
			}

		} catch (IOException e) {
			Debug.error("IOException (getServerInfo): " + e.getMessage());
			connectionErrors++;
		}

		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Queries the server for a list of available fields and puts them into
	 * the fields tree, grouped by the maximum number of players.
	 * 
	 */
	private void getFields()
	{
		Socket socket = null;
		try {
			socket = connectToServer();

			DataInputStream dis = new DataInputStream(socket.getInputStream());
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

			GameMessage gm;

			gm = new ListFields();
			gm.writeTo(dos);

			gm = GameMessage.parse(dis);
			if (!(gm instanceof ListFieldsResponse)) {
				throw new IOException(TransBundle.getString("pnl.msg.unexpectedresponse"));
			}

			ListFieldsResponse lfr = (ListFieldsResponse) gm;

			// Build new tree
			DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode(TransBundle.getString("pnl.lbl.creategame"));
			treeRoot.add(new DefaultMutableTreeNode(
					TransBundle.getString("pnl.lbl.player").replaceAll("\\{NUMBER\\}", "1")));

			for (int player = 2; player <= 3; player++) {
				String _player = TransBundle.getString("pnl.lbl.players").replaceAll("\\{NUMBER\\}", player + "");
				DefaultMutableTreeNode treePlayer = new DefaultMutableTreeNode(_player);
				treeRoot.add(treePlayer);
			}

			DefaultMutableTreeNode treeOther = new DefaultMutableTreeNode(TransBundle.getString("pnl.lbl.other"));
			treeRoot.add(treeOther);

			// Now add fields to tree
			for (MessageFieldInfo mfi : lfr.getFields()) {
				DefaultMutableTreeNode parent = null;
				if (mfi.getPlayersMax() > 0 && mfi.getPlayersMax() < treeRoot.getChildCount()) {
					parent = (DefaultMutableTreeNode) treeRoot.getChildAt(mfi.getPlayersMax() - 1);
				} else {
					parent = (DefaultMutableTreeNode) treeRoot.getChildAt(treeRoot.getChildCount() - 1);
				}
				parent.add(new DefaultMutableTreeNode(mfi));
			}

			// Create a new data model from it
			DefaultTreeModel treeModel = new DefaultTreeModel(treeRoot);

			fieldsTree.setModel(treeModel);
			int rows = fieldsTree.getRowCount();
			for (int i = rows; i > 0; i--) {
				fieldsTree.expandRow(i);
			}

		} catch (IOException e) {

			Debug.debug("IOException (getFields): " + e.getMessage());
			connectionErrors++;

		}

		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}


	/**
	 * Called when a game window has been closed. Refreshes the list of
	 * running games and the high scores.
	 */
	public void gameDone()
	{
		getGames();
		getScores(true); // update scores
	}


	/**
	 * Queries the server for a list of running games and puts them into the
	 * games list.
	 *
	 */
	private void getGames()
	{
		Socket socket = null;
		try {
			socket = connectToServer();

			DataInputStream dis = new DataInputStream(socket.getInputStream());
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

			GameMessage gm;

			gm = new ListGames();
			gm.writeTo(dos);

			gm = GameMessage.parse(dis);
			if (!(gm instanceof ListGamesResponse)) {
				throw new IOException(TransBundle.getString("pnl.msg.unexpectedresponse"));
			}

			ListGamesResponse lgr = (ListGamesResponse) gm;
			this.gamesList.setListData(new Vector<MessageGameInfo>(lgr.getGames()));

		} catch (IOException e) {

			Debug.debug("IOException (getGames): " + e.getMessage());
			connectionErrors++;

		}

		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Queries the server for the current high score list and shows it in the
	 * score table. As many rows are requested as fit into the visible area.
	 *
	 * @param rankSearch true to use current search rank as start, false if search string is
	 *   used
	 */
	private void getScores(boolean rankSearch)
	{
		Socket socket = null;
		try {
			// open connection to server
			socket = connectToServer();

			DataInputStream dis = new DataInputStream(socket.getInputStream());
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

			// send GUI message
			int rows = scoreTable.getParent().getHeight() / scoreTable.getRowHeight();
			GameMessage gm;
			if (rankSearch) {
				int rank = readScoreRank()-1; // table starts at 0
				gm = new ListScores (rank, rows);
			} else {
				String username = scoreUsername.getText();
				gm = new ListScores (username, rows);
			}
			gm.writeTo(dos);

			gm = GameMessage.parse(dis);
			if (!(gm instanceof ListScoresResponse)) {
				throw new IOException(TransBundle.getString("pnl.msg.unexpectedresponse"));
			}

			final ListScoresResponse lsr = (ListScoresResponse) gm;
			String[][] names = lsr.getScores();

			// put data in table
			scoreTable.setModel(new DefaultTableModel(names, scoreColumnNames) {
				public boolean isCellEditable(int row, int col) { return false; }
			});

			// update rank text if number
			if (names.length > 0 && !names[0][0].equals(scoreRank.getText())) {
				this.scoreRank.setText(names[0][0]);
			}

		} catch (IOException e) {

			Debug.debug("IOException (getScores): " + e.getMessage());
			connectionErrors++;

		}

		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}


	/**
	 * Reads the field value of the score rank setting. If it is empty or invalid,
	 * it is set to 1 (first rank).
	 *
	 * @return minimum rank displayed
	 */
	private int readScoreRank()
	{
		try {
			return Integer.parseInt(scoreRank.getText());
		} catch (NumberFormatException e) {
			scoreRank.setText("1");
			return 1;
		}
	}


	/**
	 * Reads and clears the given password field.
	 *
	 * @return MD5 hash of the entered password
	 */
	private String getPassword(JPasswordField field)
	{
		final String passwordText = new String(field.getPassword());
		field.setText("");

		return StringUtils.getMD5(passwordText);
	}


	public void actionPerformed(ActionEvent evt)
	{
		if (evt.getSource() == registerUsername) {
			registerPassword.requestFocus();
		}
		if (evt.getSource() == registerPassword) {
			registerPasswordValidation.requestFocus();
		}
		if (evt.getSource() == registerPasswordValidation) {
			registerEmail.requestFocus();
		}

		/////////////////////////////////////////////////////////////////////////////
		// Register tab
		/////////////////////////////////////////////////////////////////////////////
		if (evt.getSource() == registerButton || evt.getSource() == registerEmail) {
			final String newUsername = registerUsername.getText().trim();
			final int passwordLength = registerPassword.getPassword().length;
			final String p1 = getPassword(registerPassword);
			final String p2 = getPassword(registerPasswordValidation);
			String mail = registerEmail.getText();
			if (mail.equals("-")) {
				// If server tells us that activation is not required, the
				// e-mail field is prefilled with "-" -> send empty (instead of "-")
				mail = "";
			}

			if (newUsername.length() < 2 || newUsername.length() > 20) {
				JOptionPane.showMessageDialog(parentComponent, TransBundle.getString("pnl.msg.username2chars"),
						TransBundle.getString("pnl.msg.title.alert"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (!isUsernameValid(newUsername)) {
				return;
			}
			if (!p1.equals(p2)) {
				JOptionPane.showMessageDialog(parentComponent, TransBundle.getString("pnl.msg.passwordsnotequal"),
						TransBundle.getString("pnl.msg.title.alert"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (passwordLength < 3) {
				JOptionPane.showMessageDialog(parentComponent, TransBundle.getString("pnl.msg.password3chars"),
						TransBundle.getString("pnl.msg.title.alert"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (activationRequired && (mail.length() < 5 || mail.indexOf('@') == -1)) {
				// Do some very simple e-mail address check.
				// If ActivationRequired=false then an empty mail
				// address is allowed.
				JOptionPane.showMessageDialog(parentComponent, TransBundle.getString("pnl.msg.validemail"),
						TransBundle.getString("pnl.msg.title.alert"), JOptionPane.ERROR_MESSAGE);
				return;
			}

			// If we reach this position, the user has entered a valid
			// username, password and (if activation is required) an
			// e-mail address.
			// Now query the server if the user has already been registered.
			// If not, his account will be created and the user logged in.

			try (Socket socket = connectToServer()) {

				DataInputStream dis = new DataInputStream(socket.getInputStream());
				DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

				GameMessage gm;

				gm = new AddUser (newUsername, p1, mail);
				gm.writeTo(dos);

				gm = GameMessage.parse(dis);
				if (!(gm instanceof AddUserResponse)) {
					throw new IOException(TransBundle.getString("pnl.msg.unexpectedresponse"));
				}
				AddUserResponse aur = (AddUserResponse) gm;

				if (!aur.isSuccessful()) {
					throw new IOException(TransBundle.getString("pnl.msg.alreadyregistered"));
				}

				// If we reach this position, the server confirmed
				// that the user has now been created and can log in.
				this.username = newUsername;
				this.password = p1;
				this.email = mail;

				String message = TransBundle.getString("pnl.msg.accountcreated");
				if (activationRequired) {
					message += " " + TransBundle.getString("pnl.msg.accountcreated.email");
				}
				JOptionPane.showMessageDialog(parentComponent,
						message,
						TransBundle.getString("pnl.msg.accountcreated.title"), JOptionPane.INFORMATION_MESSAGE);

				setStatus(true, !activationRequired, false);


			} catch (IOException e) {

				JOptionPane.showMessageDialog(this,
						TransBundle.getString("pnl.msg.accountnotcreated") + " " + e.getMessage(),
						TransBundle.getString("pnl.msg.title.alert"), JOptionPane.ERROR_MESSAGE);

			}
		}

		/////////////////////////////////////////////////////////////////////////////
		// Login tab: login button has been clicked or Enter pressed in password field
		/////////////////////////////////////////////////////////////////////////////
		if (evt.getSource()== loginUsername) {
			loginUsername.setText(trimUsername(loginUsername.getText()));
			loginPassword.requestFocus();
		}
		if (evt.getSource() == loginButton || evt.getSource() == loginPassword) {
			loginUsername.setText(trimUsername(loginUsername.getText()));
			final String enteredUsername = loginUsername.getText();
			String enteredPassword = new String(loginPassword.getPassword());
			final String passwordMD5 = getPassword(loginPassword);

			FootPreferences.getPrefs().put("username", enteredUsername);

			try (Socket socket = connectToServer()) {

				DataInputStream dis = new DataInputStream(socket.getInputStream());
				DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

				GameMessage gm;

				gm = new GetUser (enteredUsername, passwordMD5);
				gm.writeTo(dos);

				gm = GameMessage.parse(dis);
				if (! (gm instanceof GetUserResponse)) {
					throw new IOException(TransBundle.getString("pnl.msg.unexpectedresponse"));
				}

				GetUserResponse gur = (GetUserResponse) gm;
				if (!gur.isExists()) { // nonexistent or wrong password
					throw new IOException(TransBundle.getString("pnl.msg.passwordwrong"));
				}

				// If we reach this position, the server confirmed
				// that the user exists and given password is valid.
				this.username = enteredUsername;
				this.password = passwordMD5;
				this.email = gur.getEmail();

				setStatus(true, gur.isActivated(), false);

				getGames();

				// save password in wallet
				storePasswordInWallet(this.username, enteredPassword);

			} catch (IOException e) {

				JOptionPane.showMessageDialog(parentComponent,
						TransBundle.getString("pnl.msg.loginfailed") + " " + e.getMessage(),
						TransBundle.getString("pnl.msg.title.alert"), JOptionPane.ERROR_MESSAGE);

			}
		}
		if (evt.getSource() == loginPasswordForgotten) {
			final ChangePasswordDialog dialog = new ChangePasswordDialog(this, loginUsername.getText());
			dialog.setVisible(true);
		}

		/////////////////////////////////////////////////////////////////////////////
		// Login tab: register button clicked
		/////////////////////////////////////////////////////////////////////////////
		if (evt.getSource() == loginRegisterButton) {
			tabbedPane.setSelectedIndex(1);
		}

		/////////////////////////////////////////////////////////////////////////////
		// Login tab: guest login
		/////////////////////////////////////////////////////////////////////////////
		if (evt.getSource() == loginAsGuestButton) {
			Random g = new Random();
			// rand between 0 and 999999, so that collisions are unlikely
			this.username = "guest_" + g.nextInt(1000000);
			this.password = this.email = "";

			setStatus(true, true, true);
			this.getGames();
		}

		/////////////////////////////////////////////////////////////////////////////
		// Account panel: Enter in password field moves on to the e-mail field,
		// activate account button
		/////////////////////////////////////////////////////////////////////////////
		if (evt.getSource() == accountOldPassword) {
			accountEmail.requestFocus();
		}

		if (evt.getSource() == accountActivateButton) {
			int activationCode;
			try {
				activationCode = Integer.parseInt(accountActivationCode.getText());
			} catch (NumberFormatException nfe) {
				JOptionPane.showMessageDialog(parentComponent,
						TransBundle.getString("pnl.msg.acfailedinvalidcode"),
						TransBundle.getString("pnl.msg.title.alert"), JOptionPane.ERROR_MESSAGE);
				return;
			}

			try (Socket socket = connectToServer()) {

				DataInputStream dis = new DataInputStream(socket.getInputStream());
				DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

				GameMessage gm;

				gm = new ActivateUser(this.username, activationCode);
				gm.writeTo(dos);

				gm = GameMessage.parse(dis);
				if (!(gm instanceof ActivateUserResponse)) {
					throw new IOException(TransBundle.getString("pnl.msg.unexpectedresponse"));
				}
				ActivateUserResponse aur = (ActivateUserResponse) gm;

				if (!aur.isSuccessful()) {
					throw new IOException(TransBundle.getString("pnl.msg.invalidaccode"));
				}

				setStatus(true, true, false);
				JOptionPane.showMessageDialog(parentComponent,
						TransBundle.getString("pnl.msg.activationsuccessful"),
						TransBundle.getString("pnl.msg.title.congrats"), JOptionPane.INFORMATION_MESSAGE);

				getGames();

			} catch (IOException e) {

				JOptionPane.showMessageDialog(parentComponent,
						TransBundle.getString("pnl.msg.activationfailed") + " " + e.getMessage(),
						TransBundle.getString("pnl.msg.title.alert"), JOptionPane.ERROR_MESSAGE);

			}
		}

		/////////////////////////////////////////////////////////////////////////////
		// Account panel: change e-mail address button
		/////////////////////////////////////////////////////////////////////////////
		if (evt.getSource() == accountChangeEmailButton ||
			evt.getSource() == accountEmail && accountChangeEmailButton.isEnabled())
		{
			changeEmail();
		}


		/////////////////////////////////////////////////////////////////////////////
		// Account panel: change password button
		/////////////////////////////////////////////////////////////////////////////
		if (evt.getSource() == accountChangePasswordButton) {
			final ChangePasswordDialog dialog = new ChangePasswordDialog(this, username);
			dialog.setVisible(true);
		}


		/////////////////////////////////////////////////////////////////////////////
		// Game panel: create game button has been pressed or Enter in hint input field
		/////////////////////////////////////////////////////////////////////////////
		if (evt.getSource() == createGameButton || evt.getSource() == infoField) {
			createGame();
		}

		/////////////////////////////////////////////////////////////////////////////
        // Game panel: refresh games button has been pressed
		/////////////////////////////////////////////////////////////////////////////
		if (evt.getSource() == refreshGamesButton) {
			getGames();
		}


		/////////////////////////////////////////////////////////////////////////////
		// Game panel: join game button has been pressed
		/////////////////////////////////////////////////////////////////////////////
		if (evt.getSource() == joinGameButton) {
			joinGame();
		}


		/////////////////////////////////////////////////////////////////////////////
		// Highscores panel: back button
		/////////////////////////////////////////////////////////////////////////////
        if (evt.getSource() == scoreBackButton) {
        	int back = readScoreRank() - Math.max(1, scoreTable.getRowCount());
        	if (back < 1) {
        		back = 1;
        	}
        	scoreRank.setText(""+back);
        	getScores(true);
        }


		/////////////////////////////////////////////////////////////////////////////
		// Highscores panel: forward button
		/////////////////////////////////////////////////////////////////////////////
        if (evt.getSource() == scoreForwardButton) {
        	int forward = readScoreRank() + Math.max(1, scoreTable.getRowCount());
        	if (forward < 1) {
        		forward = 1;
        	}
        	scoreRank.setText(""+forward);
        	getScores(true);
        }


        /////////////////////////////////////////////////////////////////////////////
		// Highscores panel: rank refresh button + rank entry
		/////////////////////////////////////////////////////////////////////////////
        if (evt.getSource() == scoreRankButton || evt.getSource() == scoreRank) {
        	getScores(true);
        }


        /////////////////////////////////////////////////////////////////////////////
		// Highscores panel: search + username entry
		/////////////////////////////////////////////////////////////////////////////
        if (evt.getSource() == scoreSearchButton || evt.getSource() == scoreUsername) {
        	getScores(false);
        }
	}


	/**
	 * Checks a username to be valid: It must contain only following
	 * characters: A-Z, a-z, 0-9, space (" "), underscore ("_") and
	 * hyphen ("-").
	 *
	 * @param username username to check
	 * @return true if username valid, else false
	 */
	private boolean isUsernameValid(String username)
	{
		if (username.matches("^[a-zA-Z0-9 _-]*$")) {
			return true;
		} else {
			JOptionPane.showMessageDialog(parentComponent, TransBundle.getString("pnl.msg.usernameinvalid"),
					TransBundle.getString("pnl.msg.title.alert"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}


	/**
	 * Changes an e-mail adress of the current user to the value in the e-mail
	 * input field. Prompts for the current password and checks it.
	 */
	private void changeEmail()
	{
		final String passwordMD5 = getPassword(this.accountOldPassword);
		final String newEmail = this.accountEmail.getText();
		if (!this.password.equals(passwordMD5)) {
			JOptionPane.showMessageDialog(parentComponent, TransBundle.getString("pnl.msg.passwordwrong"),
					TransBundle.getString("pnl.msg.title.alert"), JOptionPane.ERROR_MESSAGE);
			return;
		}


		// Only check for a valid e-mail address if it is required or not empty
		if (activationRequired || !newEmail.equals("")) {
			if (newEmail.length() < 5 || newEmail.indexOf('@') == -1) {
			JOptionPane.showMessageDialog(parentComponent, TransBundle.getString("pnl.msg.validemail"),
					TransBundle.getString("pnl.msg.title.alert"), JOptionPane.ERROR_MESSAGE);
			return;
			}
		}

		Socket socket = null;
		try {
			socket = connectToServer();

			final DataInputStream dis = new DataInputStream(socket.getInputStream());
			final DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

			GameMessage gm;

			writeHeader(dos);

			gm = new ChangeEmail(accountEmail.getText());
			gm.writeTo(dos);

			gm = GameMessage.parse(dis);
			if (!(gm instanceof ChangeEmailResponse)) {
				throw new IOException(TransBundle.getString("pnl.msg.unexpectedresponse"));
			}

			ChangeEmailResponse cer = (ChangeEmailResponse) gm;
			if (!cer.isSuccessful()) {
				throw new IOException(TransBundle.getString("pnl.msg.emailchanged.failed"));
			}

			// If we reach this position, the server confirmed
			// that the e-mail address has been changed.

			String message = TransBundle.getString("pnl.msg.emailchanged");
			if (activationRequired) {
				message += " " + TransBundle.getString("pnl.msg.accountcreated.email");
			}

			JOptionPane.showMessageDialog(parentComponent, message,
					TransBundle.getString("pnl.msg.emailchanged.title"), JOptionPane.INFORMATION_MESSAGE);
			this.email = newEmail;
			this.accountEmail.setText(email);

			setStatus(true, !activationRequired, false);

			socket.close();
		} catch (IOException e) {

			Debug.debug("IOException (changeEmail): " + e.getMessage());
			e.printStackTrace();
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException ee) {
			}
			JOptionPane.showMessageDialog(parentComponent, TransBundle.getString("pnl.msg.emailchanged.failed"),
					TransBundle.getString("pnl.msg.emailchanged.title"), JOptionPane.ERROR_MESSAGE);

		}
	}


	/**
	 * Asks the server to send a code for changing the password to the given user.
	 * 
	 * @param username the user entered on the password dialog
	 * @param parent the text field on the password dialog
	 */
	public void sendPasswordCode(String username, JTextField parent)
	{
		Socket socket = null;
		try {
			socket = connectToServer();

			final DataInputStream dis = new DataInputStream(socket.getInputStream());
			final DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

			GameMessage gm;
			gm = new SendPasswordCode(username);
			gm.writeTo(dos);


			gm = GameMessage.parse(dis);
			if (!(gm instanceof SendPasswordCodeResponse)) {
				throw new IOException(TransBundle.getString("pnl.msg.unexpectedresponse"));
			}

			final SendPasswordCodeResponse cer = (SendPasswordCodeResponse) gm;
			if (!cer.isSuccessful()) {
				throw new IOException(TransBundle.getString("chpasswd.msg.pwdcode.failed"));
			}

			// If we reach this position, the server confirmed
			// that the password reset code was sent to the user.
			String message;
			if (activationRequired) {
				message = TransBundle.getString("chpasswd.msg.pwdcode");
			} else {
				message = TransBundle.getString("chpasswd.msg.pwdcode.act");
			}

			JOptionPane.showMessageDialog(parentComponent, message,
					TransBundle.getString("chpasswd.msg.pwdcode.title"), JOptionPane.INFORMATION_MESSAGE);



			socket.close();
		} catch (IOException e) {

			Debug.debug("IOException (sendPasswordCode): " + e.getMessage());
			e.printStackTrace();
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException ee) {
			}
			JOptionPane.showMessageDialog(parentComponent, TransBundle.getString("chpasswd.msg.pwdcode.failed"),
					TransBundle.getString("chpasswd.msg.pwdcode.title"), JOptionPane.ERROR_MESSAGE);

		}
	}


	/**
	 * Changes the password of a user using the code sent by the server. The
	 * new password must be entered twice and have at least 3 characters.
	 * 
	 * @param username user of which the password is to be changed
	 * @param code code from registered e-mail
	 * @param newPw1 first password entered
	 * @param newPw2 password entered for validation
	 */
	public void changePassword(String username, JTextField code, JPasswordField newPw1, JPasswordField newPw2)
	{
		final int passwordLength = newPw1.getPassword().length;
		final String p1 = getPassword(newPw1);
		final String p2 = getPassword(newPw2);

		if (!p1.equals(p2)) {
			JOptionPane.showMessageDialog(parentComponent, TransBundle.getString("pnl.msg.passwordsnotequal"),
					TransBundle.getString("pnl.msg.title.alert"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (passwordLength < 3) {
			JOptionPane.showMessageDialog(parentComponent, TransBundle.getString("pnl.msg.password3chars"),
					TransBundle.getString("pnl.msg.title.alert"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		Socket socket = null;
		try {
			socket = connectToServer();

			final DataInputStream dis = new DataInputStream(socket.getInputStream());
			final DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

			GameMessage gm;
			gm = new ChangePassword(username, code.getText(), p1);
			gm.writeTo(dos);


			gm = GameMessage.parse(dis);
			if (!(gm instanceof ChangePasswordResponse)) {
				throw new IOException(TransBundle.getString("pnl.msg.unexpectedresponse"));
			}

			final ChangePasswordResponse cer = (ChangePasswordResponse) gm;
			if (!cer.isSuccessful()) {
				throw new IOException(TransBundle.getString("chpasswd.msg.pwdchanged.failed"));
			}

			// If we reach this position, the server confirmed
			// that the password has been changed.

			String message = TransBundle.getString("chpasswd.msg.pwdchanged");
			JOptionPane.showMessageDialog(parentComponent, message,
					TransBundle.getString("chpasswd.msg.pwdchanged.title"), JOptionPane.INFORMATION_MESSAGE);

			this.password = p1;

			socket.close();
		} catch (IOException e) {

			Debug.debug("IOException (changePassword): " + e.getMessage());
			e.printStackTrace();
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException ee) {
			}
			JOptionPane.showMessageDialog(parentComponent, TransBundle.getString("chpasswd.msg.pwdchanged.failed"),
					TransBundle.getString("chpasswd.msg.pwdchanged.title"), JOptionPane.ERROR_MESSAGE);

		}
	}


	/**
	 * Creates a new game on the field selected in the tree by sending a
	 * message to the server. Alerts the user if no field is selected. After
	 * the server has created the game, a game or chat window is created and
	 * the connection to the game server is handed over to it.
	 */
	private void createGame()
	{
		boolean error = false;
		DefaultMutableTreeNode node = null;
		if (fieldsTree.getSelectionCount() == 0) {
			error = true;
		} else {
			node = (DefaultMutableTreeNode) fieldsTree.getSelectionModel().getSelectionPath().getLastPathComponent();
			if (!(node.getUserObject() instanceof MessageFieldInfo)) {
				error = true;
			}
		}

		if (error) {
			JOptionPane.showMessageDialog(parentComponent,
					TransBundle.getString("pnl.msg.selectfield"),
					TransBundle.getString("pnl.msg.title.alert"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		final MessageFieldInfo mfi = (MessageFieldInfo) node.getUserObject();
		final String message = this.infoField.getText();

		Socket socket = null;
		try {
			socket = connectToServer();
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

			writeHeader(dos);
			new CreateGame (mfi.getField(), mfi.getDescription(), message).writeTo(dos);

			GameMessage gm = GameMessage.parse(dis);
			if (!(gm instanceof CreateGameResponse)) {
				throw new UnexpectedMessageException(gm);
			}

			CreateGameResponse cgr = (CreateGameResponse) gm;
			if (!cgr.isSuccessful()) {
				throw new IOException(TransBundle.getString("pnl.msg.createfailed"));
			}

			final int playerNr = cgr.getPlayerNr();
			createWindow(mfi, playerNr, socket, dis, dos);

		} catch (IOException e) {

			Debug.error("IOException (CreateGame): " + e.getMessage());
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException ee) {
			}
			String msg = "";
			if (e instanceof UnexpectedMessageException) {
				UnexpectedMessageException ume = (UnexpectedMessageException) e;
				GameMessage umeGm = ume.getGameMessage();
				if (umeGm instanceof ErrorResponse) {
					ErrorResponse er = (ErrorResponse) umeGm;
					msg = TransBundle.getString(er.getText()) + " \r\n";
				} else {
					msg = e.getMessage() + " \r\n";
				}
			}

			msg = msg + TransBundle.getString("pnl.msg.createfailed");
			JOptionPane.showMessageDialog(parentComponent, msg,
					TransBundle.getString("pnl.msg.title.alert"), JOptionPane.ERROR_MESSAGE);

		}
	}


	/**
	 * Joins the currently selected game in the game list by sending a message
	 * to the server and opens a game or chat window for it.
	 */
	public void joinGame()
	{
		if (this.gamesList.getSelectedIndex() < 0) {
			JOptionPane.showMessageDialog(parentComponent,
					TransBundle.getString("pnl.msg.selectgame"),
					TransBundle.getString("pnl.msg.title.alert"), JOptionPane.WARNING_MESSAGE);
			return;
		}

		final MessageGameInfo mgi = (MessageGameInfo) this.gamesList.getSelectedValue();

		Socket socket = null;
		try {
			socket = connectToServer();
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

			writeHeader(dos);
			new JoinGame (mgi.getGameID()).writeTo(dos);

			GameMessage gm = GameMessage.parse(dis);
			if (!(gm instanceof JoinGameResponse)) {
				throw new IOException(TransBundle.getString("pnl.msg.unexpectedresponse"));
			}

			JoinGameResponse jgr = (JoinGameResponse) gm;
			if (!jgr.isSuccessful()) {
				throw new IOException(TransBundle.getString("pnl.msg.joinfailed"));
			}

			final int playerNr = jgr.getPlayerNr();
			createWindow(mgi, playerNr, socket, dis, dos);

		} catch (IOException e) {

			Debug.debug("IOException (getGames): " + e.getMessage());
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException ee) {
			}
			JOptionPane.showMessageDialog(parentComponent, TransBundle.getString("pnl.msg.joinfailed"),
					TransBundle.getString("pnl.msg.title.alert"), JOptionPane.ERROR_MESSAGE);

		}
	}


	private void createWindow(MessageFieldInfo mfi, int playerNr, Socket socket, DataInputStream dis, DataOutputStream dos)
	{
		// Create a temporary empty world to see how many players can join this field
		final World tempWorld = World.loadWorld(mfi.getField(), false);
		WindowAdapter wnd;
		if (tempWorld.getNumberOfPlayers() != 0) {
			// If playable, create a game
			final GuiCoordinatorGame gcg = new GuiCoordinatorGame(mfi.getField(),
					mfi.getDescription(), playerNr, this.username, socket, dis, dos);
			wnd = new WindowGame(gcg);
			gcg.serverCommunication.start();
		} else {
			// If not playable, create a chat room
			final GuiCoordinatorChat gcc = new GuiCoordinatorChat(tempWorld, mfi.getField(),
					mfi.getDescription(), playerNr, this.username, socket, dis, dos);
			wnd = new WindowChat(gcc);
			gcc.serverCommunication.start();
		}
		wnd.addWindowListener(this);
	}


	/**
	 * Writes all data which must always been sent to the game server, namely
	 * first user's name and password (authentication message) and second this
	 * client's version number.
	 * 
	 * @param dos data output stream of the connection to the game server
     * @throws IOException
	 */
	public void writeHeader (DataOutputStream dos) throws IOException
	{
		// Authenticate
		new AuthenticationMessage(this.username, this.password).writeTo(dos);

		// Send client version
		new VersionMessage("1.0.5.160").writeTo(dos);
	}


	/////////////////////////////////////////////////////////////////////////////
	// Change Panel Listener method
	/////////////////////////////////////////////////////////////////////////////
	public void stateChanged(ChangeEvent arg0)
	{
		if (arg0.getSource() == tabbedPane) {
			if (tabbedPane.getSelectedIndex() == 2) {
				// Account panel
				accountUsername.setText(this.username);
				accountEmail.setText(this.email);
			} else if (tabbedPane.getSelectedIndex() == 4) {
				this.getScores(true);
			}
		}
	}


	/////////////////////////////////////////////////////////////////////////////
	// Mouse Listener methods for the fields tree and game list
	/////////////////////////////////////////////////////////////////////////////

	public void mouseClicked(MouseEvent arg0)
	{
		if (arg0.getClickCount() == 2) {
			if (arg0.getSource() == fieldsTree) {
				createGame();
			} else if (arg0.getSource() == gamesList) {
				joinGame();
			}
		}
	}
	public void mousePressed(MouseEvent arg0) {}
	public void mouseReleased(MouseEvent arg0) {}
	public void mouseEntered(MouseEvent arg0) {}
	public void mouseExited(MouseEvent arg0) {}


	private static Socket connectToServer() throws IOException
	{
		Socket s = new Socket();
		s.setSoTimeout(FootConfig.nConnectionTimeout);
		s.connect(new InetSocketAddress(FootConfig.GAMESERVER_HOST, FootConfig.GAMESERVER_PORT),
				FootConfig.nConnectionTimeout);
		s.setSoTimeout(0);

		return s;
	}


	public static void sendClientException(Throwable e)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		e.printStackTrace(ps);
		System.err.print(new String(baos.toByteArray()));

		Socket socket = null;

		try {
			socket = connectToServer();

			DataInputStream dis = new DataInputStream(socket.getInputStream());
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

			GameMessage gm;

			gm = new ClientException (baos.toByteArray());
			gm.writeTo(dos);

			gm = GameMessage.parse(dis);
			if (!(gm instanceof ActivateUserResponse)) {
				throw new IOException(TransBundle.getString("pnl.msg.unexpectedresponse"));
			}
			ActivateUserResponse aur = (ActivateUserResponse) gm;

			if (!aur.isSuccessful()) {
				throw new IOException(TransBundle.getString("pnl.msg.invalidaccode"));
			}

		} catch (IOException ioe) {
		}
	}


	/**
	 * Reads a password from the KDE wallet (unless the settings say it must
	 * not be used) and fills in the login fields. Uses the first line
	 * starting with the host and port string of the game server.
	 */
	public void loadPasswordFromWallet()
	{
		if (isApplet) {
			return; // kwallet is not usable in applet
		}

		boolean bUseKwallet = FootPreferences.getPrefs().getBoolean(FootPreferences.useWallet, false);
		if (bUseKwallet) {
			Debug.debug("loading kwallet");
			chkKWallet.setSelected(true);
		} else {
			return;
		}

		KWallet wallet;
		wallet = new KWallet();
		wallet.open();

		String[] passwords = wallet.readPassword("cookie-craft").split("\n");
		for (String sQuad : passwords) {
			sQuad = sQuad.trim();
			if (sQuad.startsWith(FootConfig.GAMESERVER_HOST + ":" + FootConfig.GAMESERVER_PORT)) {
				final String usernameAndPass[] = sQuad.substring((FootConfig.GAMESERVER_HOST + ":" + FootConfig.GAMESERVER_PORT).length()+1).split("\\:", 2);
				if (usernameAndPass.length == 2) {
					Debug.debug("using username + password from kwallet");
					this.walletUsername = usernameAndPass[0];
					this.walletPassword = StringUtils.getMD5(usernameAndPass[1]);
					loginUsername.setText(usernameAndPass[0]);
					loginPassword.setText(usernameAndPass[1]);
					bLoadedFromWallet = true;
				}
				break;
			}
		}
		wallet.close(false);
	}


	/**
	 * Stores a password in the KDE wallet.
	 *
	 * @param username username to store
	 * @param password password to store
	 */
	private void storePasswordInWallet(String username, String password)
	{
		if (isApplet || chkKWallet == null || !chkKWallet.isSelected()) {
			FootPreferences.getPrefs().putBoolean(FootPreferences.useWallet, false);
			return;
		}

		if (walletPassword == null || walletUsername == null || !walletPassword.equals(StringUtils.getMD5(password)) || !walletUsername.equals(username)) {
			Debug.debug("storing username + password in kwallet");
			KWallet wallet;
			wallet = new KWallet();
			wallet.open();

			String[] passwords = wallet.readPassword("cookie-craft").split("\n");

			boolean bEntryAlreadyAvailable = false;

			for (int i = 0; i < passwords.length; i++) {
				if (passwords[i].startsWith(FootConfig.GAMESERVER_HOST + ":" + FootConfig.GAMESERVER_PORT)) {
					passwords[i] = FootConfig.GAMESERVER_HOST + ":" + FootConfig.GAMESERVER_PORT + ":" + username + ":" + password;
					bEntryAlreadyAvailable = true;
					break;
				}
			}

			String newPasswords = StringUtils.concat(passwords, "\n");
			if (!bEntryAlreadyAvailable) {
				newPasswords += FootConfig.GAMESERVER_HOST + ":" + FootConfig.GAMESERVER_PORT + ":" + username + ":" + password + "\n";
			}

			wallet.writePassword("cookie-craft", newPasswords);
			wallet.close(false);

			FootPreferences.getPrefs().putBoolean(FootPreferences.useWallet, true);
		}
	}


	/**
	 * Returns a trimmed username without any invalid characters. This can be called
	 * even when the username is invalid, so the user does not get confused about
	 * the text field not updating.
	 *
	 * @param username entered username
	 * @return trimmed username
	 */
	private String trimUsername(String username)
	{
		return username.replaceAll("[^A-Za-z0-9 _-]", "");
	}


	public void keyPressed(KeyEvent arg0) {}

	public void keyReleased(KeyEvent arg0) {}

	public void keyTyped(KeyEvent arg0)
	{
		if (arg0.getKeyChar() == '\n') {
			createGame();
		}
	}


	/////////////////////////////////////////////////////////////////////////////
	// Window Listener methods for the parent window + opened games
	/////////////////////////////////////////////////////////////////////////////
	public void windowActivated(WindowEvent arg0)
	{
		if (arg0.getSource() == parentComponent) {
			getGames();
		}
	}
	public void windowClosed(WindowEvent arg0)
	{
		if (arg0.getSource() != parentComponent) { // game windows
			gameDone();
		}
	}
	public void windowDeactivated(WindowEvent arg0) {}
	public void windowDeiconified(WindowEvent arg0) {}
	public void windowIconified(WindowEvent arg0) {}
	public void windowClosing(WindowEvent arg0) {}
	public void windowOpened(WindowEvent arg0) {}
}
