/*
 * Shows the players in a list backed by the shared player list model, drawing each row with the
 * player's icon, a background color from its state, and a different text color for the local
 * player. A double click turns the selected row index into a player-number change message sent to
 * the server. The other mouse callbacks are empty because only clicks are used.
 */
package com.gallavan.foot.gui;

import com.gallavan.foot.GuiCoordinator;
import com.gallavan.foot.game.PlayerList;
import com.gallavan.foot.messages.GameMessage;
import com.gallavan.foot.translation.TransBundle;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EtchedBorder;

public class ScorePanel extends JPanel implements MouseListener {
    private GuiCoordinator guiCoordinator;
    private JList list;

    public ScorePanel(GuiCoordinator guiCoordinator) {
        super();
        this.guiCoordinator = guiCoordinator;
        GridBagLayout gridBagLayout = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gridBagLayout);
        // The model comes from the coordinator's player list, so rows change when that model
        // changes; this panel never edits it.
        list = new JList(guiCoordinator.getPlayerList().getPlayersListModel());
        list.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        list.setToolTipText(TransBundle.getString("scpnl.doubleclicktoplayer"));
        list.addMouseListener(this);
        list.setCellRenderer(new PlayerListCellRenderer());

        gbc.insets = new Insets(3,3,3,3);
        // Fill BOTH with weightx 1 and weighty 0 stretches the list across the panel's width but
        // gives it no extra height.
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
            // With nothing selected this is -1, the same number the spectator panel sends on a
            // double click.
            int newPlayerNr = list.getSelectedIndex();
            GameMessage.ChangePlayerNr changePlayerNr = new GameMessage.ChangePlayerNr(newPlayerNr);
            guiCoordinator.getServerCommunication().sendMessage(changePlayerNr);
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

    private class PlayerListCellRenderer extends JLabel implements ListCellRenderer {

        public PlayerListCellRenderer() {
            // Without opaque the label would not paint the background color set for each row.
            setOpaque(true);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            setText(value.toString());
            // Rows must be PlayerList.Player objects; anything else fails this cast.
            PlayerList.Player player = (PlayerList.Player)value;
            setIcon(player.getIcon());
            setBackground(player.getState());
            setForeground(player.isMe()?PlayerList.Player.COLOR_ME:Color.BLACK);
            return this;
        }
    }
}
