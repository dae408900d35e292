/*
 * Loads a resource bundle of UI strings lazily on the first lookup, then serves translated text
 * and mnemonic letters from it by key.
 */
package com.gallavan.foot.translation;

import java.util.Locale;
import java.util.ResourceBundle;

public class TransBundle {
	
	protected static ResourceBundle resbundle = null;

	public static String getString( String token ) {
		if ( resbundle == null )
			load();

		return resbundle.getString(token);
	}

	public static char getMnemonic( String token ) {
		String text = getString(token);
		if (text == null)
			return '!';
		// The mnemonic is the first character of the translated text, for example 'F' for "File".
		char[] letters = text.toCharArray();
		return letters[0];
	}

	public static void load() {
		resbundle = ResourceBundle.getBundle("com.gallavan.foot.translation.cookiecraft");
	}
	
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
}
