/*
 * Starts the local FitNesse server with a folder chosen in a resource view as its root. run
 * accepts exactly one selected element, which must be a folder with a file-system location. It
 * writes that location into the local root-directory preference and then hands off to the
 * inherited toggle, which reads the preference in start. Because the server and toolbar state are
 * shared with the toolbar action, it refuses to run while a server is already up.
 */
package com.belrolix.fitnesse.launcher.actions;

import com.belrolix.fitnesse.launcher.Activator;
import com.belrolix.fitnesse.launcher.preferences.PreferenceConstants;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.internal.ObjectPluginAction;

/**
 * This Action starts a local FitNesse instance on the selected folder.
 *
 */
public class FitnesseLocalLauncherOnSelectedFolderAction 
extends FitnesseLocalLauncherAction {
	private static final String START_GIF = "icons/fitnesse-local-start.gif";
	private static final String STOP_GIF = "icons/fitnesse-local-stop.gif";
	private static final String BROWSER_LABEL = "FitNesse-Local";
	protected static final String BROWSER_ID = "fitnesseLocalBrowser";
	
	public FitnesseLocalLauncherOnSelectedFolderAction() {
		super();
	}
	
	public void run(IAction action) {
		// Null here means the action carries no structured selection, and the action then does
		// nothing.
		List resources = getSelectedResources(action);
		
		// Zero or several selected elements end the action silently, without a dialog.
		if(resources == null || resources.size() != 1)
			return;
		
		// Checked before the selection is validated, so a running server is reported even for an
		// invalid selection, and the inherited toggle is never reached while running, where it
		// would stop the server.
		if(isInstanceRunning()) {
			printFitnesseAlreadyRunning();
			return;
		}
		
		Object object = resources.get(0);
		
		if(object == null) {
			printInvalidResourceSelected();
			return;
		}
		
		if(object instanceof IResource) {
			IResource resource = (IResource) object;
			
			// Only FOLDER passes, so a selected project, though also a container, is rejected.
			if(resource.getType() != IResource.FOLDER) {
				printInvalidResourceSelected();
				return;
			}
			
			IPath path = resource.getLocation();
			
			// getLocation is null when the folder has no local file-system location.
			if(path == null) {
				printInvalidResourceSelected();
				return;
				
			} else {				
				// The preference is stored permanently, so later starts from the toolbar button
				// use this folder too.
				Activator.getDefault().getPreferenceStore().setValue(PreferenceConstants.P_LOCAL_ROOT_DIRECTORY, path.toOSString());
			}
		} else {
			return;
		}
		
		// The server is known not to be running, so the inherited run always takes the start
		// branch and then updates the cached toolbar icon.
		super.run(action);
	}
	
	private void printFitnesseAlreadyRunning() {
		MessageDialog.openError(window.getShell(), "FitNesse Launcher",
		"A local FitNesse instance is already running.  Please stop it via the toolbar and try again.");
	}
	
	private void printInvalidResourceSelected() {
		MessageDialog.openError(window.getShell(), "FitNesse Launcher",
		"Please select a valid FitNesse root directory and try again.");
	}
	
	private List getSelectedResources(IAction action) {
		if (action instanceof ObjectPluginAction) {
			ObjectPluginAction objAction = (ObjectPluginAction) action;
			ISelection selection = objAction.getSelection();
			IStructuredSelection structuredSelection = 
				(IStructuredSelection) selection;
			return structuredSelection.toList();
		} else {
			System.out.println("Got invalid action: "+action);
			return null;
		}
	}
}
