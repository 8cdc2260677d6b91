package com.belrolix.fitnesse.example.wizards;

import com.belrolix.fitnesse.example.Activator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * New project wizard. Its role is to create a new example FitNesse project in
 * the current Eclipse workspace. This new project wizard will create a new folder with the
 * selected name, and copy the contents of the contents/example-project-contents.zip into it.
 */

public class ExamplesProjectCreationWizard extends Wizard implements INewWizard {
	private ExamplesProjectCreationWizardPage page;
	private ISelection selection;

	/**
	 * Constructor for ExamplesProjectCreationWizard.
	 */
	public ExamplesProjectCreationWizard() {
		super();
		setNeedsProgressMonitor(true);
	}
	
	/**
	 * Adding the page to the wizard.
	 */

	public void addPages() {
		page = new ExamplesProjectCreationWizardPage(selection);
		addPage(page);
	}

	/**
	 * This method is called when 'Finish' button is pressed in
	 * the wizard. We will create an operation and run it
	 * using wizard as execution context.
	 */
	public boolean performFinish() {
		// Read the name here, on the UI thread, because the forked runnable below must not touch
		// the page's Text widget.
		final String containerName = page.getContainerName();
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					doFinish(containerName, monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			}
		};
		try {
			// The operation is forked off the UI thread and cannot be cancelled. A CoreException
			// from doFinish reaches the catch below wrapped in InvocationTargetException.
			getContainer().run(true, false, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			// Unwrap it so the dialog shows the underlying message rather than the wrapper's.
			Throwable realException = e.getTargetException();
			MessageDialog.openError(getShell(), "Error", realException.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * The worker method. It creates the project, unpacks the bundled example
	 * contents into its location, opens and refreshes the project and writes
	 * the new project name into its descriptor.
	 */
	
	private void doFinish(String containerName, IProgressMonitor monitor) throws CoreException {
		try  {
			// Three units of work: create, unpack, then open and rename. Each is matched by one
			// worked(1) call.
			monitor.beginTask("Creating project" + containerName, 3);
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(containerName);
			project.create(monitor);
			monitor.worked(1);
			monitor.setTaskName("Copying resources... ");
			// Unzip the JAR file to the project
			URL contentsEntry = Activator.getDefault().getBundle().getEntry("contents/example-project-contents.zip");
			// Converts the bundle entry URL into a local file URL so its path can be opened as a
			// java.io.File.
			String pathToJar = Platform.asLocalURL(contentsEntry).getPath();
			File sourceJar = new File(pathToJar);
			// Files are written straight to the project's location on disk, outside the workspace
			// API. The refreshLocal after open is what makes the workspace see them.
			JarUnpackerUtility.unpackJarToDirectory(sourceJar, new File(project.getLocation().toOSString()), true, monitor);
			monitor.worked(1);
			monitor.setTaskName("Opening project...");
			project.open(monitor);
			// The whole unpacked tree is picked up.
			project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			// Inject the new project name into the project descriptor
			updateProjectDescriptorWithNewProjectName(project);

			monitor.worked(1);
		} catch(CoreException e) {
			// Only the text of the original exception is kept; its status is not carried into the
			// new CoreException.
			throwCoreException("Caught exception while creating new project: " + e);
		} catch(IOException e) {
			e.printStackTrace();
			throwCoreException("Caught exception while unzipping folder archive: " + e);
		}
	}

	private void updateProjectDescriptorWithNewProjectName(IProject project) throws CoreException {
		IFile projectDescriptor = project.getFile(".project");
		String descriptorContents = loadContentsIntoString(projectDescriptor);
		// Matches the first <name> element directly after <projectDescription>, whose value holds
		// no tab, CR or LF. If nothing matches, the descriptor is left unchanged.
		Pattern pattern = Pattern.compile("<projectDescription>[\\s]*<name>[^\\n\\r\\t]*</name>", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(descriptorContents);
		if (matcher.find()) {
			String outputText = matcher.replaceAll(Matcher.quoteReplacement("<projectDescription>\n\t<name>" + project.getName() + "</name>"));
			// force=true writes even if the file is out of sync with disk; keepHistory=false keeps
			// no local history entry.
			projectDescriptor.setContents(new ByteArrayInputStream(outputText.getBytes()), true, false, null);
		}
	}

	private String loadContentsIntoString(IFile file) throws CoreException  {
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(file.getContents());
			StringBuffer buffer = new StringBuffer(1024);
			byte[] readBuffer = new byte[1024];
			int readCount = in.read(readBuffer);
			while(readCount > 0)  {
				buffer.append(new String(readBuffer, 0, readCount));
				readCount = in.read(readBuffer);
			}
			return buffer.toString();
		}
		catch(IOException e)  {
			// A read failure becomes a CoreException, as a failure to open the file already is.
			throwCoreException("Caught exception while reading " + file.getFullPath() + ": " + e);
			return null;
		}
		finally {
			try {
				if(in != null)
					in.close();
			} catch(IOException e) {
			}
		}
	}

	/**
	 * Wraps the message in an ERROR status so it can leave doFinish as a CoreException.
	 */
	private void throwCoreException(String message) throws CoreException {
		IStatus status =
			new Status(IStatus.ERROR, "Error", IStatus.OK, message, null);
		throw new CoreException(status);
	}

	/**
	 * We will accept the selection in the workbench to see if
	 * we can initialize from it.
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}
}
