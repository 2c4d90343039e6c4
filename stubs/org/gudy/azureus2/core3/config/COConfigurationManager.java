// Plain stand-in for the Vuze torrent core (COConfigurationManager): keeps the parameters it is given.
package org.gudy.azureus2.core3.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class COConfigurationManager {

	static final Map<String, Object> params = new ConcurrentHashMap<String, Object>();

	public static void setParameter(String key, int value) {
		params.put(key, value);
	}

	public static void setParameter(String key, String value) {
		params.put(key, value);
	}

	public static void setParameter(String key, boolean value) {
		params.put(key, value);
	}
}
