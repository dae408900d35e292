/*
 * Provides one shared preferences node for the game's user settings. If the platform store is
 * refused with a SecurityException, it falls back to a node that stores nothing and reads every
 * key as an empty string, so typed getters such as getInt return their defaults.
 */
package com.gallavan.foot;

import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class FootPreferences {
	
	public static final String useWallet = "usekwallet";
	
	public static Preferences prefs = null;
	
	static {
		try {
			prefs = Preferences.userRoot().node("/com/gallavan/foot");
		}
		catch (SecurityException e) {
			prefs = new EmptyPreferences();
		}			
	}	
	
	public static Preferences getPrefs() {
		return prefs;
	}
	
	static class EmptyPreferences extends java.util.prefs.AbstractPreferences {

		public EmptyPreferences() {
			// A null parent with an empty name makes this a root node, which AbstractPreferences
			// requires.
			super(null, "");
		}
		
		protected void putSpi(String key, String value) {			
		}

		protected String getSpi(String key) {
			return "";
		}

		protected void removeSpi(String key) {
		}

		protected void removeNodeSpi() throws BackingStoreException {
		}

		protected String[] keysSpi() throws BackingStoreException {
			return new String[0];
		}

		protected String[] childrenNamesSpi() throws BackingStoreException {
			return new String[0];
		}

		/**
		 * Returning null means that asking this node for a child gives no usable node.
		 */
		protected AbstractPreferences childSpi(String name) {
			return null;
		}

		protected void syncSpi() throws BackingStoreException {
		}

		protected void flushSpi() throws BackingStoreException {			
		}
		
	}
	
}
