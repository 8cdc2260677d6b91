/*
 * Checks the plug-in's preference defaults and how the properties file named by
 * PreferenceInitializer overrides some of them. It also checks the preference page's six fields,
 * saving and port check, and the workspace folder chooser of the root-directory field editor. The
 * properties file is a relative path, so it is written to the JVM's working directory. It is
 * deleted again in a finally block, and the defaults are registered anew.
 */
package com.belrolix.fitnesse.launcher.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrolix.fitnesse.launcher.Activator;
import com.belrolix.fitnesse.launcher.TestWorkbench;

import java.io.FileOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

public class PreferencesTest {
	private IPreferenceStore store = Activator.getDefault().getPreferenceStore();
	
	@Test
	public void defaultsAreRegisteredUnlessFitnessePropertiesGivesOthers() throws Exception {
		// These are the built-in defaults that hold when no properties file is present.
		assertEquals("FitNesse", store.getDefaultString(PreferenceConstants.P_DIRECTORY_PREFIX));
		assertEquals("localhost", store.getDefaultString(PreferenceConstants.P_LOCAL_HOST));
		assertEquals(9083, store.getDefaultInt(PreferenceConstants.P_LOCAL_PORT));
		assertEquals(".", store.getDefaultString(PreferenceConstants.P_LOCAL_ROOT_DIRECTORY));
		assertEquals("fitnesse.org", store.getDefaultString(PreferenceConstants.P_REMOTE_HOST));
		assertEquals(80, store.getDefaultInt(PreferenceConstants.P_REMOTE_PORT));
		
		File properties = new File(PreferenceInitializer.PROPERTIES_FILENAME);
		FileOutputStream out = new FileOutputStream(properties);
		// Three of the four keys written here are asserted below; the local host and the remote
		// port are absent, so their defaults must remain.
		out.write("fitnesse.local.folderprefix=Fit\nfitnesse.local.port=9100\nfitnesse.local.root.path=/tmp\nfitnesse.remote.host=remote.example\n".getBytes());
		out.close();
		
		try {
			// Running the initializer again reads the file and registers its values as the store's
			// defaults.
			new PreferenceInitializer().initializeDefaultPreferences();
			assertEquals("Fit", store.getDefaultString(PreferenceConstants.P_DIRECTORY_PREFIX));
			assertEquals(9100, store.getDefaultInt(PreferenceConstants.P_LOCAL_PORT));
			assertEquals("/tmp", store.getDefaultString(PreferenceConstants.P_LOCAL_ROOT_DIRECTORY));
			// Keys that the file lacks keep their defaults.
			assertEquals("localhost", store.getDefaultString(PreferenceConstants.P_LOCAL_HOST));
			assertEquals(80, store.getDefaultInt(PreferenceConstants.P_REMOTE_PORT));
		} finally {
			// Deleting the file and initializing again restores the built-in defaults for the
			// other tests.
			properties.delete();
			new PreferenceInitializer().initializeDefaultPreferences();
		}
	}
	
	@Test
	public void pageShowsTheSixFieldsSavesThemAndRefusesPortZero() {
		// A null shell is accepted here; the dialog opens without blocking so the test can reach
		// its page.
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, PreferencePage.class.getName(), null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		PreferencePage page = (PreferencePage) dialog.getSelectedPage();
		assertEquals("FitNesse", page.getTitle());
		List labels = new ArrayList();
		List fields = new ArrayList();
		// collect walks the controls depth first in child order, so the fields list follows the
		// page's layout order.
		collect((Composite) page.getControl(), labels, fields);
		assertTrue(labels.containsAll(Arrays.asList(new String[] { "&FitNesse Folder Prefix:", "&Local Host:",
			"&Local Port:", "&Local Root Directory:", "&Remote Host:", "&Remote Port:" })));
		// Exactly six text fields are expected, one for each label above.
		assertEquals(6, fields.size());
		
		((Text) fields.get(1)).setText("127.0.0.2");
		// In layout order, index 1 is the local host field; performOk saves its text to the store.
		assertTrue(page.performOk());
		assertEquals("127.0.0.2", store.getString(PreferenceConstants.P_LOCAL_HOST));
		((Text) fields.get(2)).setText("0");
		// The field checks its value as each key is released.
		((Text) fields.get(2)).notifyListeners(SWT.KeyUp, new Event());
		// Port 0 makes the page invalid once the key-up check has run.
		assertFalse(page.isValid());
		dialog.close();
	}
	
	@Test
	public void rootDirectoryChooserGivesTheChosenFolderLocation() throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Chosen");
		project.create(null);
		project.open(null);
		// A plain shell is used to host the field editor outside any dialog.
		Shell shell = new Shell();
		final WorkspaceDirectoryFieldEditor editor = new WorkspaceDirectoryFieldEditor(PreferenceConstants.P_LOCAL_ROOT_DIRECTORY, "Root", shell);
		// The chooser preselects the folder at the location that the field holds.
		editor.getTextControl(shell).setText(project.getLocation().toOSString());
		// The one-element array carries the chooser's result out of the anonymous action.
		final String[] chosen = new String[1];
		
		// answer runs the action, which opens the chooser through changePressed, then presses OK
		// on the chooser without changing its selection.
		TestWorkbench.answer(IDialogConstants.OK_LABEL, new Action() {
			public void run() {
				chosen[0] = editor.changePressed();
			}
		});
		// With the preselected project kept, the chooser returns that project's location in
		// operating-system form.
		assertEquals(project.getLocation().toOSString(), chosen[0]);
		shell.dispose();
	}
	
	/**
	 * Collects label texts and Text widgets depth first. Labels and Texts are tested before
	 * Composite, so they are recorded rather than searched as containers.
	 */
	private static void collect(Composite parent, List labels, List fields) {
		Control[] children = parent.getChildren();
		
		for(int i = 0; i < children.length; i++) {
			if(children[i] instanceof Label)
				labels.add(((Label) children[i]).getText());
			else if(children[i] instanceof Text)
				fields.add(children[i]);
			else if(children[i] instanceof Composite)
				collect((Composite) children[i], labels, fields);
		}
	}
}
