package com.belrolix.fitnesse.launcher.preferences;

import com.belrolix.fitnesse.launcher.Activator;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that
 * is contributed to the Preferences dialog. By 
 * subclassing <samp>FieldEditorPreferencePage</samp>, we
 * can use the field support built into JFace that allows
 * us to create a page that is small and knows how to 
 * save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They
 * are stored in the preference store that belongs to
 * the main plug-in class. That way, preferences can
 * be accessed directly via the preference store.
 */

public class PreferencePage
	extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {
		
	/**
	 * GRID lays out each field editor as a label and a control in aligned columns.
	 */
	public PreferencePage() {
		super(GRID);
		
		// Use the plug-in's preference store for all field editors
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
		setDescription("FitNesse:");
	}
	
	public void init(IWorkbench workbench) {
	}
	
	/**
	 * Each editor is bound by its key to the plug-in store. The values shown and saved here are
	 * the same ones the initializer gives defaults for.
	 */
	public void createFieldEditors()
	{
		addField(new StringFieldEditor(PreferenceConstants.P_DIRECTORY_PREFIX, "&FitNesse Folder Prefix:", getFieldEditorParent()));
		addField(new StringFieldEditor(PreferenceConstants.P_LOCAL_HOST, "&Local Host:", getFieldEditorParent()));
		
		IntegerFieldEditor localPort = new IntegerFieldEditor(PreferenceConstants.P_LOCAL_PORT, "&Local Port:", getFieldEditorParent());
		// Any positive int is accepted. Zero and negatives are shown as invalid and block saving.
		localPort.setValidRange(1, Integer.MAX_VALUE);
		addField(localPort);
		// The root directory is picked from workspace projects and folders rather than the whole
		// file system.
		addField(new WorkspaceDirectoryFieldEditor(PreferenceConstants.P_LOCAL_ROOT_DIRECTORY, "&Local Root Directory:", getFieldEditorParent()));
		addField(new StringFieldEditor(PreferenceConstants.P_REMOTE_HOST, "&Remote Host:", getFieldEditorParent()));
		IntegerFieldEditor remotePort = new IntegerFieldEditor(PreferenceConstants.P_REMOTE_PORT, "&Remote Port:", getFieldEditorParent());
		remotePort.setValidRange(1, Integer.MAX_VALUE);
		addField(remotePort);
	}
}
