package com.belrolix.fitnesse.example.wizards;

import com.belrolix.fitnesse.example.Activator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The FitNesse Examples new project wizard page is little more than a Text box that takes
 * the proposed name of the new project to be created. 
 */

public class ExamplesProjectCreationWizardPage extends WizardPage {

	private Text containerText;

	/**
	 * Constructor for ExamplesProjectCreationWizardPage.
	 * @param selection
	 */
	public ExamplesProjectCreationWizardPage(ISelection selection) {
		super("wizardPage");
		setTitle("Create FitNesse Examples Project");
		setDescription("This wizard creates a new project containing sample Java fixtures and a fully functional FitNesse root directory");
		setImageDescriptor(Activator.getImageDescriptor("icons/FitNesseLogo.gif"));
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 3;
		layout.verticalSpacing = 9;
		Label label = new Label(container, SWT.NULL);
		// The '&' makes 'P' the keyboard mnemonic for the field.
		label.setText("&Project name:");

		containerText = new Text(container, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		containerText.setLayoutData(gd);
		containerText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Runs on every edit, so the error text and the Finish button follow each
				// keystroke.
				dialogChanged();
			}
		});

		// setText fires the modify listener. The explicit dialogChanged after it still guarantees
		// the initial page state is computed from the default name.
		initialize();
		dialogChanged();
		setControl(container);
	}
	
	/**
	 * Prepopulates the new project name with a sample project name
	 */

	private void initialize() {
		containerText.setText("FitNesseExamples");
	}

	/**
	 * Ensures that a project name is given and no project of that name exists yet.
	 */

	private void dialogChanged() {
		String containerName = getContainerName();

		if (containerName.length() == 0) {
			updateStatus("New project name must be specified");
			return;
		}
		IProject attemptedProject = ResourcesPlugin.getWorkspace().getRoot().getProject(containerName);
		// An existing name is rejected here, because project.create in the wizard would fail on
		// it.
		if (attemptedProject != null && attemptedProject.exists()) {
			updateStatus("Project already exists");
			return;
		}

		updateStatus(null);
	}

	private void updateStatus(String message) {
		setErrorMessage(message);
		// Finish is enabled only while there is no error message.
		setPageComplete(message == null);
	}

	public String getContainerName() {
		// Must be called on the UI thread; performFinish reads it before forking.
		return containerText.getText();
	}
	
}
