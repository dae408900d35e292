package com.gallavan.foot;

/**
 * Holds the client version string shown in the game window's about dialog.
 */
public class Security
{
	/**
	* Current version string for the client.
	*/
    public static final String VERSION = "1.0.5.160";
}
