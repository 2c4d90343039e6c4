// Plain stand-in for the Vuze torrent core (AzureusCore): starts, stops and holds its downloads; it transfers nothing.
package com.aelitis.azureus.core;

import org.gudy.azureus2.core3.global.GlobalManager;
import org.gudy.azureus2.plugins.PluginInterface;

public class AzureusCore {

	private final GlobalManager globalManager = new GlobalManager();
	private final PluginManager pluginManager = new PluginManager();
	private boolean started;

	public GlobalManager getGlobalManager() {
		return globalManager;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * This stub only sets the flag, while Vuze's core also starts its download engine and plugins.
	 */
	public void start() {
		started = true;
	}

	public void stop() {
		globalManager.stopAllDownloads();
		started = false;
	}

	public class PluginManager {
		private final PluginInterface pi = new PluginInterface(globalManager);

		public PluginInterface getDefaultPluginInterface() {
			return pi;
		}
	}
}
