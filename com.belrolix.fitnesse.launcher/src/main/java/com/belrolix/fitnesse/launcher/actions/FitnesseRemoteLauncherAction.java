/*
 * Opens and closes a browser on a FitNesse server that runs elsewhere, reading the host and port
 * from the plugin preferences. No server is started or stopped: run toggles a per-instance flag,
 * opening the browser on one click and closing it on the next, and then updates the icon. The
 * browser handle is static, while the flag belongs to each instance.
 */
package com.belrolix.fitnesse.launcher.actions;

import com.belrolix.fitnesse.launcher.Activator;
import com.belrolix.fitnesse.launcher.preferences.PreferenceConstants;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.browser.IWebBrowser;

/**
 * This Action opens and closes a browser on a configured remote FitNesse instance.
 *
 */
public class FitnesseRemoteLauncherAction 
extends AbstractStartStopLauncherAction {
	private static final String ICON_START = "icons/fitnesse-remote-start.gif";
	private static final String ICON_STOP = "icons/fitnesse-remote-stop.gif";
	private static final String BROWSER_LABEL = "FitNesse-Remote";
	protected static final String BROWSER_ID = "fitnesseRemoteBrowser";
	
	/**
	 * Static and separate from the local launcher's field, so the remote and local browsers can be
	 * open at the same time.
	 */
	private static IWebBrowser browserWindow;
	
	private boolean isRunning = false;
	
	public FitnesseRemoteLauncherAction() {
		startImage = Activator.getImageDescriptor(ICON_START);
		stopImage = Activator.getImageDescriptor(ICON_STOP);
	}
	
	protected void start() {
		IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
		String host = preferenceStore.getString(PreferenceConstants.P_REMOTE_HOST);
		int port = preferenceStore.getInt(PreferenceConstants.P_REMOTE_PORT);
		
		// Unlike the local launcher, the host is not checked; only the port has to be positive.
		if(port <= 0) {
			printBadPortMessage(port);
			return;
		}
		
		launchBrowserWindow(BROWSER_ID, host, port, BROWSER_LABEL);
	}
	
	protected void stop() {
		closeBrowserWindow();
	}
	
	protected boolean isInstanceRunning() {
		return isRunning;
	}
	
	/**
	 * The flag is flipped after the step runs, so the icon update then reflects the new state.
	 */
	public void run(IAction action) {
		if(isInstanceRunning()) {
			stop();
			isRunning = false;
				
		} else {
			start();
			isRunning = true;
		}
		
		updateToolbarImage(action);
	}
	
	protected IWebBrowser getBrowserWindow() {
		return browserWindow;
	}
	
	protected void setBrowserWindow(IWebBrowser browserWindow) {
		this.browserWindow = browserWindow;
	}
	
	protected void clearBrowserWindow() {
	}
}
