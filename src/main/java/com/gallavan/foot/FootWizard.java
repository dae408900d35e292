/*
 * Shows a small start window whose five buttons choose how to run the game: connect to the
 * internet server after an update check, play locally against a server started in this process,
 * join without preset parameters, run a server only, or just update. Every button hides the window
 * and is dispatched in actionPerformed by comparing the event source. Both update paths run in an
 * UpdateStarter thread that drives FootUpdater. If files were replaced, startApplication launches
 * a new Java process on the jar list and exits this one; otherwise the target main is called in
 * this process.
 */
package com.gallavan.foot;

import com.gallavan.foot.server.GameServer;
import com.gallavan.foot.translation.TransBundle;
import com.gallavan.utils.SystemUtils;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Wizard for new users.
 */
public class FootWizard extends JFrame implements ActionListener {


    /** Parameters for internet server */
    public static final String[] CC_INTERNET_PARAMS = {
        "DATA_DIRECTORY_CLIENT=http://gameserver.example/data/",
        "GAMESERVER_HOST=gameserver.example",
        "GAMESERVER_PORT=12345"
    };


    /** The jars of the program's class path, in the working folder; FootUpdater keeps them up to date. */
    public static final String[] JARS = {
        "cookie-craft.jar",
        "data1.jar", "data2.jar", "data3.jar", "jdic.jar"
    };


    /**
     * Labels are looked up in TransBundle when the frame is constructed, so their language is
     * fixed at that moment.
     */
    private JButton ccInternetButton = new JButton(
        TransBundle.getString("wizard.button.internet"));
    private JButton ccLocalButton = new JButton(
        TransBundle.getString("wizard.button.local"));
    private JButton ccLanButton = new JButton(
        TransBundle.getString("wizard.button.lan"));
    private JButton ccServerButton = new JButton(
        TransBundle.getString("wizard.button.server"));
    private JButton ccUpdate = new JButton(
        TransBundle.getString("wizard.button.update"));


    /** Starts application. */
    public static void main(String[] args) {
        FootWizard w = new FootWizard();
        // Parameters are parsed after the frame is built, so they only reach values the button
        // actions later read from FootConfig.
        Parameter.parseParams(args);
        w.setVisible(true);
    }


    /** Creates a wizard with buttons. */
    public FootWizard() {

        super(TransBundle.getString("client.title"));

        // Closing the wizard ends the whole process, including a server or client already started
        // from it.
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        Container pane = getContentPane();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        pane.setLayout(gbl);


        // Add buttons
        ccInternetButton.setMnemonic(TransBundle.getMnemonic(
            "wizard.mnemonic.internet"));
        ccLocalButton.setMnemonic(TransBundle.getMnemonic(
            "wizard.mnemonic.local"));
        ccLanButton.setMnemonic(TransBundle.getMnemonic(
            "wizard.mnemonic.lan"));
        ccServerButton.setMnemonic(TransBundle.getMnemonic(
            "wizard.mnemonic.server"));
        ccUpdate.setMnemonic(TransBundle.getMnemonic(
            "wizard.mnemonic.update"));

        // One listener serves all five buttons, and actionPerformed tells them apart by the
        // identity of the source object.
        ccInternetButton.addActionListener(this);
        ccLocalButton.addActionListener(this);
        ccLanButton.addActionListener(this);
        ccServerButton.addActionListener(this);
        ccUpdate.addActionListener(this);

        // Single column: gridx stays 0 and gridy counts up, so each button gets its own row,
        // stretched to the widest one.
        c.fill = GridBagConstraints.HORIZONTAL;
        // No bottom inset here, so stacked buttons are 5 pixels apart rather than 10; only the
        // last button, at 105, adds bottom padding against the window edge.
        c.insets = new Insets(5, 5, 0, 5);
        c.anchor = GridBagConstraints.CENTER;
        c.gridx = 0;
        c.gridy = 0;
        pane.add(ccInternetButton, c);
        c.gridy = 1;
        pane.add(ccLocalButton, c);
        c.gridy = 2;
        pane.add(ccLanButton, c);
        c.gridy = 3;
        pane.add(ccServerButton, c);

        c.insets = new Insets(5, 5, 5, 5);
        c.gridy = 4;
        pane.add(ccUpdate, c);

        pack();
        // With null the window is centered on the screen.
        setLocationRelativeTo(null);
    }


    /**
     * Used to get informed when a button is pressed.
     * Starts the application.
     */
    public void actionPerformed(ActionEvent e) {

        Object obj = e.getSource();

        if (obj == ccInternetButton) {

            setVisible(false);
            // true makes the update thread start FootApplication with the internet parameters once
            // the update has finished.
            new UpdateStarter(true, this).start();

        } else if (obj == ccLocalButton) {

            setVisible(false);

            // Start new server in a new thread
            new Thread() {
                // The server runs on its own thread so that this handler can go on to start the
                // client in the same process.
                public void run() {
                    GameServer.main(new String[] {
                        "--noactivation",
                        "LOG_DIRECTORY_SERVER=" + FootConfig.LOG_DIRECTORY_SERVER,
                        "USER_FILE=" + FootConfig.USER_FILE
                    });
                }
            }.start();

            // Sleep for 2 seconds to give server time to start
            try {
                // A fixed two-second delay, not a readiness check; an interruption only shortens
                // it.
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {
            }

            FootApplication.main(
                new String[]{"GAMESERVER_HOST=localhost", "GAMESERVER_PORT=12345"});

        } else if (obj == ccLanButton) {

            setVisible(false);
            // Without arguments the client uses whatever FootConfig holds, including values set by
            // parseParams in main.
            FootApplication.main(new String[0]);

        } else if (obj == ccServerButton) {

            setVisible(false);
            // Runs on the event thread with the tray option, and no client is started.
            GameServer.main(new String[] {
                "--noactivation",
                "--tray",
                "LOG_DIRECTORY_SERVER=" + FootConfig.LOG_DIRECTORY_SERVER,
                "USER_FILE=" + FootConfig.USER_FILE
            });

        } else if (obj == ccUpdate) {

            setVisible(false);
            // false makes the update thread reopen the wizard instead of the client.
            new UpdateStarter(false, this).start();

        }

    }


    /**
     * Start the updating procedure and optionally the application.
     * If updating was needed the starter is started and this application
     * is closed.
     */
    class UpdateStarter extends Thread {


        private boolean startAfterUpdate;
        private JFrame parentWindow;


        /**
         * @param startAfterUpdate If <code>true</code> application will be
         *        started automatically after update was finished.
         */
        public UpdateStarter(boolean startAfterUpdate, JFrame parentWindow) {
            this.startAfterUpdate = startAfterUpdate;
            this.parentWindow = parentWindow;
        }


        /**
         * The FootUpdater window is shown first, and after the update either a new process is
         * launched or a main method is called directly.
         */
        public void run() {

            FootUpdater u = new FootUpdater();
            u.setVisible(true);

            // The flag passed is the inverse of startAfterUpdate, and the result tells whether the
            // update completed.
            boolean updateFinished = u.startUpdate(! startAfterUpdate);

            String startName = null;

            if (startAfterUpdate) {

                startName = "FootApplication";

                if (! updateFinished) {
                    // On the internet path an unfinished update ends the process with status 1, so
                    // the client is never started.
                    System.exit(1);
                }

            } else {

                startName = "FootWizard";
            }

            // Start application or wizard again if necessary
            if (u.wasUpdateNeeded()) {
                try {
                    // A new process is needed to load replaced jars; startApplication exits this
                    // process once it has launched the new one.
                    startApplication(startName);
                } catch (IOException ioe) {
                    JOptionPane.showMessageDialog(parentWindow,
                        TransBundle.getString("wizard.msg.start.failed"),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
                }

            } else {

                if (startAfterUpdate) {
                    FootApplication.main(CC_INTERNET_PARAMS);
                } else {
                    // Opens a fresh wizard window in this process; the hidden one stays hidden.
                    FootWizard.main(CC_INTERNET_PARAMS);
                }
            }
        }
    }


    /**
     * Starts the specified class by using the same jars as currently used.
     */
    public static void startApplication(String mainClass)
            throws IOException {

        // Each parameter is preceded by a space, so the command gets a double space before them,
        // which exec's splitting on whitespace absorbs.
        String params =
            " " + CC_INTERNET_PARAMS[0] +
            " " + CC_INTERNET_PARAMS[1] +
            " " + CC_INTERNET_PARAMS[2];

        startApplication(mainClass, JARS, params);
    }


    /**
     * Starts the specified class.
     * The class must be reachable from the specified jar files.
     */
    public static void startApplication(
            String mainClass, String[] jars, String params)
            throws IOException {

        String program = null;
        boolean isWindows = SystemUtils.isWinOS();

        if (isWindows) {
            // javaw starts the program on Windows without a console window.
            program = "javaw";
        } else {
            program = "java";
        }

        // jars must not be empty. Entries are joined with the platform's class path separator, for
        // example "cookie-craft.jar;data1.jar;data2.jar;data3.jar;jdic.jar" on Windows and ':'
        // elsewhere; the names are relative to the working folder the child inherits.
        String jar = jars[0];
        for (int i = 1; i < jars.length; i++) {
            jar += (isWindows ? ";" : ":") + jars[i];
        }

        // The child is not waited for, and its output is not read.
        Runtime.getRuntime().exec(
            program + " -cp " + jar + " com.gallavan.foot." + mainClass + " " + params);

        System.exit(0);
    }


}
