package com.belrolix.fitnesse.launcher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ObjectPluginAction;
import org.eclipse.ui.internal.PluginActionCoolBarContributionItem;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * Drives the workbench for the tests as a user would: through the actions it makes from the
 * plug-in's contributions, with each dialog answered.
 */
public class TestWorkbench {
	
	/**
	 * @return the toolbar button's action that the workbench made for the given action id.
	 */
	public static IAction toolbarAction(String id) {
		WorkbenchWindow window = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		ToolBarContributionItem toolbar = (ToolBarContributionItem) window.getCoolBarManager2().find("org.eclipse.debug.ui.launchActionSet");
		return ((PluginActionCoolBarContributionItem) toolbar.getToolBarManager().find(id)).getAction();
	}
	
	/**
	 * @return the context menu action of the given id, as the workbench makes it for a selection.
	 */
	public static IAction popupAction(String id, Object[] selection) {
		IConfigurationElement[] contributions = Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus");
		
		for(int i = 0; i < contributions.length; i++) {
			IConfigurationElement[] actions = contributions[i].getChildren("action");
			
			for(int j = 0; j < actions.length; j++) {
				if(id.equals(actions[j].getAttribute("id"))) {
					ObjectPluginAction action = new ObjectPluginAction(actions[j], id, IAction.AS_PUSH_BUTTON);
					action.selectionChanged(new StructuredSelection(selection));
					return action;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Runs the action and presses the button of that label in the dialog it opens.
	 * @return the dialog's text, or "" when no dialog opened.
	 */
	public static String answer(final String button, IAction action) {
		final Display display = Display.getCurrent();
		final StringBuffer text = new StringBuffer();
		Runnable press = new Runnable() {
			public void run() {
				Shell[] shells = display.getShells();
				
				for(int i = 0; i < shells.length; i++) {
					if(shells[i].getData() instanceof Dialog && press(shells[i], button, text))
						return;
				}
				
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, press);
		action.run();
		display.timerExec(-1, press);
		return text.toString();
	}
	
	private static boolean press(Composite parent, String button, StringBuffer text) {
		Control[] children = parent.getChildren();
		
		for(int i = 0; i < children.length; i++) {
			if(children[i] instanceof Label) {
				text.append(((Label) children[i]).getText());
				
			} else if(children[i] instanceof Button && button.equals(((Button) children[i]).getText())) {
				children[i].notifyListeners(SWT.Selection, new Event());
				return true;
				
			} else if(children[i] instanceof Composite && press((Composite) children[i], button, text)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * @return a new Java project with an output folder bin and the given classpath.
	 */
	public static IJavaProject javaProject(String name, IClasspathEntry[] entries) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		project.getFolder("bin").create(true, true, null);
		IJavaProject javaProject = JavaCore.create(project);
		javaProject.setRawClasspath(entries, project.getFolder("bin").getFullPath(), null);
		return javaProject;
	}
	
	public static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes());
	}
	
	public static String read(IFile file) throws Exception {
		return new String(file.getContents().readAllBytes());
	}
}
