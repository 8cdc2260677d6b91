/*
 * Adds the classpath entries from ClasspathVariablesInitializer.getEntries to the Java projects
 * behind the current selection. run turns the raw selection into a list of elements, maps each
 * element to its project with no duplicates, keeps only projects with the Java nature, and then
 * appends to each project's raw classpath the entries it does not already have. A project whose
 * classpath cannot be read or written produces an error dialog and does not stop the others.
 */
package com.belrolix.fitnesse.launcher.actions;

import com.belrolix.fitnesse.launcher.ClasspathVariablesInitializer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.internal.ObjectPluginAction;

/**
 * This Action adds magic Eclipse classpath variables to selected projects.
 *
 */
public class AddClasspathVariablesToSelectedProjectAction 
implements IWorkbenchWindowActionDelegate {
	/**
	 * Constructor for AddClasspathVariablesToSelectedProjectAction
	 */
	public AddClasspathVariablesToSelectedProjectAction() {
		super();
	}
	
	/**
	 * @see IWorkbenchWindowActionDelegate#init(IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		// Each step narrows the previous list: selected elements, then distinct projects, then
		// Java projects. An empty selection or a non-plugin action leads to no changes and no
		// dialog.
		List resources = getSelectedResources(action);
		List selectedProjects = getSelectedProjects(resources);
		List javaProjects = getJavaProjects(selectedProjects);
		IClasspathEntry[] entries = ClasspathVariablesInitializer.getEntries();
		
		for(Iterator it = javaProjects.iterator(); it.hasNext();) {
			IJavaProject project = (IJavaProject) it.next();
			
			if(!addClasspathEntries(project, entries))
				MessageDialog.openError(null, "FitNesse Launcher", "Unable to add the FitNesse classpath variables to "+project.getElementName()+".");
		}
	}
	
	/**
	 * Returns false only when the raw classpath cannot be read or set. Already having every entry
	 * still counts as success. For example, with three existing entries and two of the given
	 * entries missing, the classpath becomes five entries, with the originals first and in the
	 * same order.
	 */
	private boolean addClasspathEntries(IJavaProject project, IClasspathEntry[] entries) {
		try {
			IClasspathEntry[] existingEntries = project.getRawClasspath();
			ArrayList newEntries = new ArrayList(entries.length);
			
			for(int i = 0; i < entries.length; i++) {
				boolean found = false;
				
				for(int j = 0; j < existingEntries.length; j++) {
					// Entries are matched by their OS path string only, so an existing entry of a
					// different kind on the same path still counts as present.
					if(existingEntries[j].getPath().toOSString().equals(entries[i].getPath().toOSString())) {
						found = true;
						break;
					}
				}
				
				if(!found)
					newEntries.add(entries[i]);
			}
			
			// Writes only when something is missing, so running the action again on the same
			// project leaves the classpath untouched.
			if(newEntries.size() > 0) {
				IClasspathEntry[] editedEntries = new IClasspathEntry[existingEntries.length + newEntries.size()];
				System.arraycopy(existingEntries, 0, editedEntries, 0, existingEntries.length);
				System.arraycopy(newEntries.toArray(), 0, editedEntries, existingEntries.length, newEntries.size());
				project.setRawClasspath(editedEntries, null);
			}
			
			return true;
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	private List getJavaProjects(List resources) {
		List results = new ArrayList(resources.size());
		
		for(Iterator it = resources.iterator(); it.hasNext();) {
			IProject project = (IProject) it.next();
			
			try {
				// getNature returns the nature object, which JDT implements as the IJavaProject. A
				// project without the Java nature gives null and is skipped; a CoreException is
				// printed and only that project is skipped.
				IJavaProject javaProject = (IJavaProject) project.getNature(JavaCore.NATURE_ID);
				
				if(javaProject != null)
					results.add(javaProject);
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		
		return results;
	}
	
	private List getSelectedProjects(List resources) {
		// A Set, so selecting several files of one project still yields that project once.
		Set results = new HashSet();
		
		for(Iterator it = resources.iterator(); it.hasNext();) {
			Object object = it.next();
			
			// IResource is checked first; an element that is neither an IResource nor an
			// IJavaProject, such as a package or a type, is ignored.
			if(object instanceof IResource) {
				results.add(((IResource) object).getProject());
			} else if(object instanceof IJavaProject) {
				IJavaProject javaProject = (IJavaProject) object;
				
				try {
					results.add(javaProject.getCorrespondingResource().getProject());
				} catch (JavaModelException e) {
					e.printStackTrace();
				}
			}
		}
		
		return new ArrayList(results);
	}
	
	private List getSelectedResources(IAction action) {
		// Only an ObjectPluginAction carries the structured selection. For any other action this
		// returns an empty list.
		if (action instanceof ObjectPluginAction) {
			ObjectPluginAction objAction = (ObjectPluginAction) action;
			ISelection selection = objAction.getSelection();
			IStructuredSelection structuredSelection = 
				(IStructuredSelection) selection;
			return structuredSelection.toList();
		} else {
			System.out.println("Got invalid action: "+action);
			return new ArrayList();
		}
	}
	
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
}
