/*
 * Builds the game window's menu bar with credits, theme, quality and help menus, taking all labels
 * and most mnemonics from the translation bundle. Every item reports to the single ActionListener
 * passed in, which tells them apart by the public item fields or, for themes, by the shared action
 * command. Theme items sit in one button group whose order matches the given list, so
 * getSelectedThemeNr maps the selected item back to a position in that list. The quality item
 * matching the current rendering quality starts selected.
 */
package com.gallavan.foot.gui;

import com.gallavan.foot.FootConfig;
import com.gallavan.foot.physics.Theme;
import com.gallavan.foot.translation.TransBundle;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class WindowGameMenuBar extends JMenuBar {

    /**
     * Public so the listener can compare an event's source against these items.
     */
    public JMenuItem gameInfo_openInBrowser;
    public JMenuItem quality_low;
    public JMenuItem quality_normal;
    public JMenuItem quality_high;
    public JMenuItem help_documentation;
    public JMenuItem help_about;
    /**
     * Holds the theme items in the order of the themes list; getSelectedThemeNr relies on that
     * order.
     */
    private ButtonGroup themesGroup;

    public WindowGameMenuBar(ActionListener actionListener, ArrayList<Theme> themes) {
        super();

        //credits menu
        JMenu menu = new JMenu(TransBundle.getString("menu.credits"));
        menu.setMnemonic(TransBundle.getMnemonic("menu.credits.mn"));
        gameInfo_openInBrowser = new JMenuItem(TransBundle.getString("menu.credits.browserlaunch"), TransBundle.getMnemonic("menu.credits.browserlaunch.mn"));
        gameInfo_openInBrowser.addActionListener(actionListener);
        menu.add(gameInfo_openInBrowser);
        add(menu);

        //themes menu
        JMenu menuOptionsStyle = new JMenu(TransBundle.getString("menu.theme"));
        menuOptionsStyle.setMnemonic(TransBundle.getMnemonic("menu.theme.mn"));
        themesGroup = new ButtonGroup();
        boolean notYetChecked = true;
        for (Theme theme : themes) {
            JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(theme.getName());
            if (notYetChecked) {
                menuItem.setSelected(true);
            }
            // Every theme item shares this command, so the command alone does not say which theme
            // was picked; getSelectedThemeNr gives its index.
            menuItem.setActionCommand("set theme");
            themesGroup.add(menuItem);
            menuItem.addActionListener(actionListener);
            menuOptionsStyle.add(menuItem);
        }
        add(menuOptionsStyle);

        //quality menu
        JMenu menuOptionsQuality = new JMenu(TransBundle.getString("menu.quality"));
        menuOptionsQuality.setMnemonic(TransBundle.getMnemonic("menu.quality.mn"));
        // Grouping the three quality items means choosing one deselects the others.
        ButtonGroup bgQuality = new ButtonGroup();
        quality_low = new JRadioButtonMenuItem(TransBundle.getString("menu.quality.low"));
        quality_low.setMnemonic(TransBundle.getMnemonic("menu.quality.low.mn"));
        bgQuality.add(quality_low);
        quality_low.addActionListener(actionListener);
        menuOptionsQuality.add(quality_low);
        quality_normal = new JRadioButtonMenuItem(TransBundle.getString("menu.quality.normal"));
        quality_normal.setMnemonic(TransBundle.getMnemonic("menu.quality.normal.mn"));
        bgQuality.add(quality_normal);
        quality_normal.addActionListener(actionListener);
        menuOptionsQuality.add(quality_normal);
        quality_high = new JRadioButtonMenuItem(TransBundle.getString("menu.quality.high"));
        quality_high.setMnemonic(TransBundle.getMnemonic("menu.quality.high.mn"));
        bgQuality.add(quality_high);
        quality_high.addActionListener(actionListener);
        menuOptionsQuality.add(quality_high);
        // A value matching none of the three cases leaves no quality item selected.
        switch (FootConfig.getRenderingQuality()) {
            case FootConfig.QUALITY_FAST: {
                quality_low.setSelected(true);
                break;
            }
            case FootConfig.QUALITY_NORMAL: {
                quality_normal.setSelected(true);
                break;
            }
            case FootConfig.QUALITY_BEST: {
                quality_high.setSelected(true);
                break;
            }
        }
        add(menuOptionsQuality);

        //help menu
        JMenu menuHelp = new JMenu(TransBundle.getString("menu.help"));
        menuHelp.setMnemonic('H');
        help_documentation = new JMenuItem(TransBundle.getString("menu.help.documentation"), TransBundle.getMnemonic("menu.help.documentation.mn"));
        help_documentation.addActionListener(actionListener);
        menuHelp.add(help_documentation);
        help_about = new JMenuItem(TransBundle.getString("menu.help.about"), TransBundle.getMnemonic("menu.help.about.mn"));
        help_about.addActionListener(actionListener);
        menuHelp.add(help_about);
        add(menuHelp);
    }

    public int getSelectedThemeNr() {
        int nr = 0;
        // Counts buttons in group order until the selected one; with three themes and the second
        // selected, it returns 1. If none is selected the loop runs out and returns the number of
        // buttons, 3 here, one past the last theme index.
        for (Enumeration e=themesGroup.getElements();e.hasMoreElements();) {
            AbstractButton ab = (AbstractButton) e.nextElement();
            if (ab.isSelected()) return nr;
            nr++;
        }
        return nr;
    }

}
