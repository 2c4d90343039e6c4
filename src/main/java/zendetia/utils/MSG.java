/*
 * Returns localized strings from a resource bundle loaded on first use. The Language preference
 * "EN" selects English and any other value selects Italian; once loaded, the choice stays fixed.
 */
package zendetia.utils;

import zendetia.core.PrefManager;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Localization static class */
public class MSG {
	
	private static final String BUNDLE_NAME = "zendetia.languages/MessagesBundle";

	private static ResourceBundle RESOURCE_BUNDLE = null;

	private static void load() {
		PrefManager node = new PrefManager();
		String lang=node.get("Language", "EN");
		if ( lang.equals("EN")){
			RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME
					, Locale.ENGLISH);;
		}else{
			RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME
					, Locale.ITALIAN);;
		}
	}

	/** Gets Localized String */
	public static String getString(String key) {
		try {
			if ( RESOURCE_BUNDLE == null) load();
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// If getBundle fails inside load, that exception also lands here, and RESOURCE_BUNDLE
			// stays null so the next call tries loading again.
			return '!' + key + '!';
		}
	}

	public static String getString(String key, Object... params) {
		try {
			if (RESOURCE_BUNDLE == null) load();
			// Fills the {0}, {1}, … placeholders with params in order.
			return MessageFormat.format( RESOURCE_BUNDLE.getString(key), params);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
