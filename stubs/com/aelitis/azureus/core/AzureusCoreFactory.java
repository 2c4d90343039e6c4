// Plain stand-in for the Vuze torrent core (AzureusCoreFactory): holds the single core.
package com.aelitis.azureus.core;

public class AzureusCoreFactory {

	private static AzureusCore singleton;

	public static synchronized AzureusCore create() {
		singleton = new AzureusCore();
		return singleton;
	}

	public static AzureusCore getSingleton() {
		return singleton;
	}

	public static boolean isCoreRunning() {
		return singleton != null && singleton.isStarted();
	}
}
