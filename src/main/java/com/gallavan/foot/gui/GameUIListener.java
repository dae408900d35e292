package com.gallavan.foot.gui;

/**
 * Listener for user-actions on the GameUI.
 *
 */
public interface GameUIListener {

    /**
     * User wants to toggle his ready-state.
     */
    public void toggleReady();

    /**
     * User wants to toggle his draw-state.
     */
    public void toggleOfferDraw();
}
