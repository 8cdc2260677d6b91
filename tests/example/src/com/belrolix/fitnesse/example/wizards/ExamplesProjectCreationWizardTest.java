/*
 * Drives the example-project wizard through a real workbench dialog and checks finish, the page's
 * validation messages, and JarUnpackerUtility on its own. openWizard creates the wizard from the
 * new-wizard registry, opens it without blocking so the test keeps running, and types a name into
 * its page. It stores the wizard and dialog in fields, and the @After method closes any dialog
 * that is left open. The workspace root is shared, so each test uses project names that no other
 * test here creates.
 */
package com.belrolix.fitnesse.example.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

public class ExamplesProjectCreationWizardTest {
	private IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
	private INewWizard wizard;
	private WizardDialog dialog;
	
	/**
	 * Opens the wizard as File > New > Other... does and types the project name into its page.
	 */
	private ExamplesProjectCreationWizardPage openWizard(String name) throws Exception {
		IWorkbench workbench = PlatformUI.getWorkbench();
		// The registry is searched by the wizard class's fully qualified name; if no wizard is
		// registered under that id, findWizard gives null and createWizard throws.
		wizard = (INewWizard) workbench.getNewWizardRegistry().findWizard(ExamplesProjectCreationWizard.class.getName()).createWizard();
		wizard.init(workbench, StructuredSelection.EMPTY);
		dialog = new WizardDialog(workbench.getActiveWorkbenchWindow().getShell(), wizard);
		// Without this, open() would run the event loop until the dialog closed, and the test
		// would hang.
		dialog.setBlockOnOpen(false);
		dialog.open();
		ExamplesProjectCreationWizardPage page = (ExamplesProjectCreationWizardPage) dialog.getCurrentPage();
		// The page's suggested name is checked before typing, so this also tests the default.
		assertEquals("FitNesseExamples", page.getContainerName());
		typeName(page, name);
		return page;
	}
	
	/**
	 * Relies on the name Text being the second child of the page's top composite; a change to the
	 * page layout breaks the cast. SWT's setText fires the Modify listeners, which is why the
	 * error message can be read right after this call.
	 */
	private static void typeName(ExamplesProjectCreationWizardPage page, String name) {
		((Text) ((Composite) page.getControl()).getChildren()[1]).setText(name);
	}
	
	@After
	public void closeWizard() {
		// dialog stays null in tests that never open the wizard, such as
		// unpacksAnArchiveIntoAProject.
		if(dialog != null)
			dialog.close();
	}
	
	@Test
	public void finishCreatesTheExampleProjectThatBuilds() throws Exception {
		openWizard("MyExamples");
		// Calls finish on the wizard directly rather than pressing the button; true means the
		// wizard reported success.
		assertTrue(wizard.performFinish());
		
		IProject project = root.getProject("MyExamples");
		assertTrue(project.isOpen());
		// The project description must carry the typed name, not the suggested FitNesseExamples.
		assertTrue(read(project.getFile(".project")).contains("<name>MyExamples</name>"));
		assertTrue(project.getFile("FitNesseRoot/DivisionTest/content.txt").exists());
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		// After a full build, no error markers may be present anywhere in the project. The example
		// sources must therefore compile against the classpath that the wizard set up, and the
		// Division class file must land in bin.
		assertTrue(project.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) < IMarker.SEVERITY_ERROR);
		assertTrue(project.getFile("bin/eg/Division.class").exists());
	}
	
	@Test
	public void emptyOrExistingNamesKeepFinishOff() throws Exception {
		// Created but not opened; it only has to occupy the name.
		root.getProject("Existing").create(null);
		ExamplesProjectCreationWizardPage page = openWizard("");
		assertEquals("New project name must be specified", page.getErrorMessage());
		assertFalse(page.isPageComplete());
		
		typeName(page, "Existing");
		assertEquals("Project already exists", page.getErrorMessage());
		assertFalse(page.isPageComplete());
	}
	
	@Test
	public void unpacksAnArchiveIntoAProject() throws Exception {
		File archive = File.createTempFile("contents", ".zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
		// The entries are a manifest, a bare directory entry with no bytes, a file two folders
		// deep, and top.txt, which will meet an existing file.
		String[][] entries = { { "META-INF/MANIFEST.MF", "Manifest-Version: 1.0" }, { "a/", "" }, { "a/b/c.txt", "nested" }, { "top.txt", "new" } };
		
		for(int i = 0; i < entries.length; i++) {
			zip.putNextEntry(new ZipEntry(entries[i][0]));
			zip.write(entries[i][1].getBytes());
		}
		zip.close();
		IProject project = root.getProject("Unpacked");
		project.create(null);
		project.open(null);
		// top.txt already holds "old", so the unpack must overwrite it: the assertion below
		// expects "new".
		project.getFile("top.txt").create(new ByteArrayInputStream("old".getBytes()), true, null);
		
		JarUnpackerUtility.unpackJarToProject(archive, project, root, true, null);
		assertEquals("nested", read(project.getFile("a/b/c.txt")));
		assertEquals("new", read(project.getFile("top.txt")));
		// The archive's META-INF entries are not copied into the project.
		assertFalse(project.getFolder("META-INF").exists());
	}
	
	private static String read(IFile file) throws Exception {
		return new String(file.getContents().readAllBytes());
	}
}
