/*
 * Lists the spectators from the player list's spectator model. A double click anywhere on the list
 * asks to become a spectator by sending a player-number change of -1 through the coordinator. The
 * clicked row plays no part in the message, and the other mouse callbacks are empty.
 */
package com.gallavan.foot.gui;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.translation.TransBundle;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class SpectatorPanel extends JPanel implements MouseListener {
    private GuiCoordinator guiCoordinator;
    private JList list;

    public SpectatorPanel(GuiCoordinator guiCoordinator) {
        super();
        this.guiCoordinator = guiCoordinator;
        GridBagLayout gridBagLayout = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gridBagLayout);
        // Unlike the score panel, no custom renderer is set, so rows use the default list
        // rendering.
        list = new JList(guiCoordinator.getPlayerList().getSpectatorsListModel());
        list.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        list.setToolTipText(TransBundle.getString("sppnl.doubleclickspectator"));
        list.addMouseListener(this);

        gbc.insets = new Insets(3,3,3,3);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 0;
        gbc.weightx = 1.0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        add(list,gbc);
    }

    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            // -1 is sent here whatever is selected; the score panel sends a real row index
            // instead.
            GameMessage.ChangePlayerNr changePlayerNr = new GameMessage.ChangePlayerNr(-1);
            guiCoordinator.sendMessage(changePlayerNr);
        }
    }

    public void mousePressed(MouseEvent e) {

    }

    public void mouseReleased(MouseEvent e) {

    }

    public void mouseEntered(MouseEvent e) {

    }

    public void mouseExited(MouseEvent e) {

    }
}
