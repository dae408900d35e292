package com.gallavan.foot.gui;

import com.gallavan.foot.translation.TransBundle;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Progress panel contains things like the progress bar or the "go" button.
 *
 */
public class ProgressPanel extends JPanel {

// Konstanten, Variablen

    /** Maximum number a progress can show */
    public static final int MAX_PROGRESS = 20;

    /**
     * Progress bar.
     */
    private JProgressBar progressBar;

    /**
     * Button to go to next round.
     */
    private JButton goButton;

    /**
     * Button to offer a draw.
     */
    private JButton drawButton;

// Konstruktor

    /**
     * Constructor.
     */
    public ProgressPanel() {

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        this.setLayout(gbl);

        // The bar counts from 0 to MAX_PROGRESS, one unit per incProgress call.
        progressBar = new JProgressBar(0, MAX_PROGRESS);
        goButton = new JButton(TransBundle.getString("client.button.start"));
        drawButton = new JButton(TransBundle.getString("client.button.draw.offer"));

        // Layout manager
        gbc.insets = new Insets(3, 3, 3, 3);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 0;
        gbc.weightx = 1;

        gbc.gridx = 0; gbc.gridy = 0;
        this.add(progressBar, gbc);

        gbc.gridx = 1; gbc.gridy = 0;
        this.add(goButton, gbc);

        // Only the progress bar and the go button share extra width, and the draw button keeps its
        // preferred width.
        gbc.weightx = 0;
        gbc.gridx = 2; gbc.gridy = 0;
        this.add(drawButton, gbc);

        // Progress-bar properties
        progressBar.setString("");
        // The empty string takes the place of the default percentage text until setRound sets the
        // round text.
        progressBar.setStringPainted(true);
    }

// Methoden

    /**
     * Returns the button, which is found in the panel.
     *
     * @return Button.
     */
    public JButton getGoButton() {
        return goButton;
    }

    /**
     * Returns the button, which offers a draw.
     *
     * @return Button.
     */
    public JButton getOfferDrawButton() {
        return drawButton;
    }

    /**
     * Sets the progress of the progress bar.
     *
     * @param progress Progress (0..{@link #MAX_PROGRESS}).
     */
    public void setProgress(int progress) {
        progressBar.setValue(progress);
    }

    /**
     * Increases the progress by one unit.
     *
     * @return true if maximum was reached, false otherwise.
     */
    public boolean incProgress() {
        // JProgressBar clamps values to its maximum, so further calls stay at MAX_PROGRESS and
        // keep returning true.
        int value = progressBar.getValue() + 1;
        progressBar.setValue(value);
        return value >= MAX_PROGRESS;
    }

    /**
     * Sets the text of the round.
     * The text will be shown directly in the progress bar.
     *
     * @param round Round number (0..x).
     */
    public void setRound(int round) {
        // The braces are escaped because replaceAll takes a regular expression. The number has no
        // dollar sign or backslash, so it is inserted literally.
        progressBar.setString(TransBundle.getString("client.status.round").replaceAll("\\{ROUND\\}", round + ""));
    }
}
