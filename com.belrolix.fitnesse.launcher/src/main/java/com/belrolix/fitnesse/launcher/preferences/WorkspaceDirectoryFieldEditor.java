package com.belrolix.fitnesse.launcher.preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.internal.ui.wizards.TypedElementSelectionValidator;
import org.eclipse.jdt.internal.ui.wizards.TypedViewerFilter;
import org.eclipse.jdt.internal.ui.wizards.buildpaths.FolderSelectionDialog;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.views.navigator.ResourceSorter;

/**
 * This field editor is used to prompt for, and display to the UI a directory
 * preference in the preference store. The directory is chosen from the
 * folders of the workspace.
 */

public class WorkspaceDirectoryFieldEditor extends DirectoryFieldEditor {
	/**
	 * Create a new directory field editor
	 */
	
	public WorkspaceDirectoryFieldEditor() {
	}
	
	/**
	 * Create a new directory field editor. 
	 * 
	 * @param name org.eclipse.core.runtime.Preferences preference key for field prompt
	 * @param labelText field prompt
	 * @param parent Composite parent of field
	 */
	
	public WorkspaceDirectoryFieldEditor(
		String name,
		String labelText,
		Composite parent) {
		super(name, labelText, parent);
	}
	
	/**
	 * Method declared on StringButtonFieldEditor. This is is called
	 * when the button to prompt for a new directory is pressed. In other words,
	 * this method provides the UI for setting the directory.
	 */
	
	protected String changePressed() {
		// Let the user pick a workspace folder
		IContainer directory = chooseWorkspaceFolder();
		
		// Null tells the calling field editor the dialog was cancelled, so the field keeps its
		// current text.
		if (directory == null) {
			return null;
		} else {
			// This stores the absolute file-system path, not the workspace-relative one. For
			// example, a folder at /proj/FitNesseRoot becomes something like
			// /home/u/ws/proj/FitNesseRoot.
			return directory.getLocation().toOSString();
		}
		
	}
	
	// Opens a dialog to select a project or folder of the workspace
	
	private IContainer chooseWorkspaceFolder() {
		
		// Only projects and folders are listed or accepted, so files cannot be chosen.
		Class[] acceptedClasses = new Class[] { IProject.class, IFolder.class };
				
		// False disallows multiple selection, so the dialog yields at most one element.
		TypedElementSelectionValidator validator = new TypedElementSelectionValidator(acceptedClasses,
																					  false);
		// Workspace Root
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject[] projects = workspaceRoot.getProjects();
				
		List input = new ArrayList(projects.length);
		
		TypedViewerFilter filter = new TypedViewerFilter(acceptedClasses, input.toArray());
		WorkbenchLabelProvider labelProvider = new WorkbenchLabelProvider();
		WorkbenchContentProvider contentProvider = new WorkbenchContentProvider();
		IResource initSelection = null;
		// The text is a file-system location (see changePressed); getContainerForLocation returns
		// null when it lies outside the workspace, and then nothing is preselected.
		if (getTextControl().getText() != null) {
			initSelection = workspaceRoot.getContainerForLocation(new Path(getTextControl().getText()));
		}
				
		FolderSelectionDialog dialog = new FolderSelectionDialog(getShell(), labelProvider, contentProvider);

		dialog.setTitle("FitNesse Root Folder Selection");
		dialog.setValidator(validator);
		dialog.setMessage("&Choose the root FitNesse folder:");
		dialog.addFilter(filter);
		dialog.setInput(workspaceRoot);
		dialog.setInitialSelection(initSelection);
		dialog.setSorter(new ResourceSorter(ResourceSorter.NAME));

		if (dialog.open() == Window.OK) {
			// The filter and validator admit only projects and folders, and both are IContainer,
			// so the cast holds.
			return (IContainer)dialog.getFirstResult();			
		}
		
		return null;
		
	}
	
}
