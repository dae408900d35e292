package com.gallavan.foot.gui;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Defines methods to implent a user interface for {@link com.gallavan.foot.gui.GamePanel}.
 */
public interface FootUI {
	/**
	 * This method will be called when the panel is good to go. The UI shall place
	 * listeners and stuff and to it's work.
	 */
	public void installUI(GamePanel component);

	/**
	 * This method will be called when the UI is disabled. Remove listeners and
	 * remove all you've added in the installUI.
	 */
	public void uninstallUI(GamePanel component);

	/**
	 * Enables/disables this UI.
	 *
	 * @param bEnabled If true, the UI will be enabled, otherwise disabled.
	 */
	public void setEnabled(boolean bEnabled);

	/**
	 * Paints the UI.
	 *
	 * @param g2
	 */
	public void paint(Graphics2D g2);

    /**
     * Paints the UI.
     *
     * @param g2
     * @param clip Clipping rectangle.
     */
    public void paint(Graphics2D g2, Rectangle clip);
}
