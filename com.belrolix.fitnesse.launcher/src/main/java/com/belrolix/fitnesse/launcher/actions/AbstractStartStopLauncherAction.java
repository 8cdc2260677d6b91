/*
 * Gives the workbench toolbar actions a shared start/stop toggle that opens and closes an internal
 * web browser on a FitNesse server. Subclasses supply the running state, the start and stop steps,
 * and where the browser handle is stored, and call launchBrowserWindow, closeBrowserWindow and
 * updateToolbarImage from those steps. The workbench window kept by init is what every error
 * dialog in the subclasses uses as its shell, so init has to run before any of them is shown.
 */
package com.belrolix.fitnesse.launcher.actions;

import java.net.URL;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;

/**
 * This Action starts and stops a configured FitNesse instance.
 *
 */
public abstract class AbstractStartStopLauncherAction 
implements IWorkbenchWindowActionDelegate {
	/**
	 * Static, so one value is shared by every launcher action: the most recent init call, from
	 * whichever subclass, decides the shell that all their dialogs use.
	 */
	protected static IWorkbenchWindow window;
	
	/**
	 * Set by each subclass constructor; updateToolbarImage shows stopImage while an instance runs,
	 * so the button offers the opposite of the current state.
	 */
	protected ImageDescriptor startImage;
	protected ImageDescriptor stopImage;
	
	/**
	 * Each subclass decides where the browser handle lives; getBrowserWindow returning null is
	 * what makes launchBrowserWindow create a new browser.
	 */
	protected abstract void setBrowserWindow(IWebBrowser browserWindow);
	protected abstract void clearBrowserWindow();
	protected abstract IWebBrowser getBrowserWindow();
	protected abstract boolean isInstanceRunning();
	protected abstract void start();
	protected abstract void stop();
	
	/**
	 * @see IWorkbenchWindowActionDelegate#init(IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
	
	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public abstract void run(IAction action);
	
	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}
	
	/**
	 * We can use this method to dispose of any system
	 * resources we previously allocated.
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	public void dispose() {
	}
	
	protected void launchBrowserWindow(String browserId, String host, int port, String label) {
		if(getBrowserWindow() == null) {
		    try {
		      setBrowserWindow(WorkbenchBrowserSupport.getInstance().createBrowser(
		          IWorkbenchBrowserSupport.LOCATION_BAR
		              | IWorkbenchBrowserSupport.NAVIGATION_BAR,
		          browserId, label, label));
		      
		    } catch (Exception e) {
		      MessageDialog.openError(window.getShell(), "Launcher",
		          "Caught exception creating browser: "+e);
		      return;
		    }
		}
	    
	    URL url = null;
	    try {  
	      url = new URL("http://"+host+":"+port+"/");
	      getBrowserWindow().openURL(url);
	    } catch (Exception e) {
	      MessageDialog.openError(window.getShell(), "Launcher",
	          "Caught exception opening browser the URL: "+url+":"+e);
	    }
	}
	
	/**
	 * Closes the stored browser if there is one, then lets the subclass drop or keep its reference
	 * through clearBrowserWindow.
	 */
	protected void closeBrowserWindow() {
		if(getBrowserWindow() != null)
			getBrowserWindow().close();
		
		clearBrowserWindow();
	}
	
	/**
	 * Reads the running state after the start or stop step, so the icon shows the result of that
	 * step and not the state before the click.
	 */
	protected void updateToolbarImage(IAction action) {
		if(isInstanceRunning()) {
			action.setImageDescriptor(stopImage);
			
		} else {
			action.setImageDescriptor(startImage);
		}
	}
	
	protected void printBadPortMessage(int port) {
		MessageDialog.openError(window.getShell(), "Launcher",
		"Invalid port specified in the FitNesse preferences.  Please specify a valid port and try again.");
	}
}
