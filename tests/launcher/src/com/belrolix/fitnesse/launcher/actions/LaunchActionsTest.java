/*
 * Exercises the local and remote FitNesse toolbar buttons and the start-on-folder context action
 * end to end. Before each test, prepareRoot builds a fresh Java project with a FitNesseRoot, finds
 * a free port and points the preferences at them. Each test then starts FitNesse through the
 * workbench's own actions, reads pages over HTTP and checks the browser editor's URL, the toggled
 * icon, the classpath block written into the root page and the dialogs for bad settings. The
 * launcher is a static shared by all tests, so the @After method clicks the toolbar again if a
 * server is still running.
 */
package com.belrolix.fitnesse.launcher.actions;

import static com.belrolix.fitnesse.launcher.TestWorkbench.answer;
import static com.belrolix.fitnesse.launcher.TestWorkbench.popupAction;
import static com.belrolix.fitnesse.launcher.TestWorkbench.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrolix.fitnesse.launcher.Activator;
import com.belrolix.fitnesse.launcher.ClasspathVariablesInitializer;
import com.belrolix.fitnesse.launcher.TestWorkbench;
import com.belrolix.fitnesse.launcher.preferences.PreferenceConstants;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.browser.WebBrowserEditorInput;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LaunchActionsTest {
	private static final String ON_FOLDER = "com.belrolix.fitnesse.launcher.actions.FitnesseLocalLauncherOnSelectedFolderAction";
	private static final String OK = IDialogConstants.OK_LABEL;
	private static final ImageDescriptor START_ICON = Activator.getImageDescriptor("icons/fitnesse-local-start.gif");
	private static final ImageDescriptor STOP_ICON = Activator.getImageDescriptor("icons/fitnesse-local-stop.gif");
	/**
	 * This jar lies in the running Java installation, outside the workspace, so its absolute path
	 * must appear as a !path line.
	 */
	private static final IPath EXTERNAL_JAR = new Path(System.getProperty("java.home")).append("lib/jrt-fs.jar");
	/** A root page whose 'é' is split between FitNesse's two reads of 1024 bytes. */
	private static final String PAGE = "!contents\n" + "-".repeat(1013) + "\u00e9\n";
	/**
	 * Counts the projects created so far, so each test's project gets a name (Fixtures0,
	 * Fixtures1, ...) that no earlier test used.
	 */
	private static int projects;
	
	private IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
	private IAction toolbar = TestWorkbench.toolbarAction(FitnesseLocalLauncherAction.class.getName());
	private IProject project;
	private IFolder root;
	private int port;
	
	/**
	 * A FitNesse root in a Java project that uses the FitNesse classpath variable and a jar outside
	 * the workspace, and a free port.
	 */
	@Before
	public void prepareRoot() throws Exception {
		// The classpath has the FITNESSE_JAR variable entry and the external jar; javaProject sets
		// bin as the output folder.
		project = TestWorkbench.javaProject("Fixtures" + projects++, new IClasspathEntry[] { ClasspathVariablesInitializer.getEntries()[0],
			JavaCore.newLibraryEntry(EXTERNAL_JAR, null, null) }).getProject();
		root = project.getFolder("FitNesseRoot");
		root.create(true, true, null);
		root.getFile("content.txt").create(stream(PAGE), true, null);
		root.getFolder("FrontPage").create(true, true, null);
		root.getFile("FrontPage/content.txt").create(stream("Launched from Eclipse"), true, null);
		// Binding port 0 lets the system pick a free port; the socket is closed so that FitNesse
		// can bind that port itself.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		preferences.setValue(PreferenceConstants.P_LOCAL_PORT, port);
		preferences.setValue(PreferenceConstants.P_LOCAL_ROOT_DIRECTORY, root.getLocation().toOSString());
		preferences.setValue(PreferenceConstants.P_LOCAL_HOST, "127.0.0.1");
	}
	
	@After
	public void stopFitNesse() {
		// The toolbar button toggles, so clicking it stops the server and resets the icon; a
		// server left by a failed test would otherwise still be running in the next test.
		if(FitnesseLocalLauncherAction.fitNesseLauncher.isRunning())
			toolbar.run();
	}
	
	@Test
	public void toolbarStartsFitNesseWithTheProjectClasspathAndStopsIt() throws Exception {
		// The output folder is written before any build has made it.
		IWorkspaceDescription noBuild = project.getWorkspace().getDescription();
		// Auto-build is turned off so that deleting bin is not followed by a build that recreates
		// it.
		noBuild.setAutoBuilding(false);
		project.getWorkspace().setDescription(noBuild);
		project.getFolder("bin").delete(true, null);
		toolbar.run();
		assertTrue(frontPage().contains("Launched from Eclipse"));
		// The browser editor opens on the host and port taken from the preferences.
		assertEquals("http://127.0.0.1:" + port + "/", browserUrl());
		String content = TestWorkbench.read(root.getFile("content.txt"));
		// The page's own text must survive byte for byte. "!contents\n" is 10 bytes and the dashes
		// add 1013, so 1023 bytes come before the é. Its two UTF-8 bytes are bytes 1024 and 1025,
		// so the first ends the first 1024-byte read and the second starts the next read.
		assertTrue(content.startsWith(PAGE));
		// One !path line is written for each classpath entry: the external jar as is, the output
		// folder's location, and FITNESSE_JAR resolved to its jar path.
		assertTrue(content.contains("!path " + EXTERNAL_JAR + "\n"));
		assertTrue(content.contains("!path " + project.getFolder("bin").getLocation() + "\n"));
		assertTrue(content.contains("!path " + JavaCore.getClasspathVariable(ClasspathVariablesInitializer.FITNESSE_JAR) + "\n"));
		assertEquals(STOP_ICON, toolbar.getImageDescriptor());
		
		toolbar.run();
		// Binding the port again proves that stopping the server released it.
		new ServerSocket(port).close();
		assertEquals(START_ICON, toolbar.getImageDescriptor());
	}
	
	@Test
	public void folderActionStartsOnTheSelectedFolderOnce() throws Exception {
		// The preference is set to "." first, so the assertion below shows that the folder action
		// rewrote it to the selected folder's location.
		preferences.setValue(PreferenceConstants.P_LOCAL_ROOT_DIRECTORY, ".");
		IAction onFolder = popupAction(ON_FOLDER, new Object[] { root });
		onFolder.run();
		assertEquals(root.getLocation().toOSString(), preferences.getString(PreferenceConstants.P_LOCAL_ROOT_DIRECTORY));
		assertTrue(frontPage().contains("Launched from Eclipse"));
		assertEquals(STOP_ICON, toolbar.getImageDescriptor());
		
		// A second run while the server is up opens a dialog instead of starting another server;
		// answer presses OK and returns the dialog's text.
		assertTrue(answer(OK, onFolder).startsWith("A local FitNesse instance is already running."));
	}
	
	@Test
	public void aNewRootGetsFitNessesDefaultPagesAndTheClasspathBlock() throws Exception {
		IFolder newRoot = project.getFolder("NewRoot");
		preferences.setValue(PreferenceConstants.P_LOCAL_ROOT_DIRECTORY, newRoot.getLocation().toOSString());
		// A missing root triggers a question, and answering Yes creates the root and starts the
		// server on it.
		assertTrue(answer(IDialogConstants.YES_LABEL, toolbar).endsWith("Create and initialize a new FitNesse root directory in this location?"));
		// The front page comes from FitNesse's default pages, which are installed because the new
		// root starts out empty.
		assertTrue(frontPage().contains("Welcome to"));
		assertTrue(TestWorkbench.read(newRoot.getFile("content.txt")).contains("!path " + project.getFolder("bin").getLocation() + "\n"));
	}
	
	@Test
	public void badSettingsAndSelectionsStartNothing() throws Exception {
		// Port 0 is refused before anything starts.
		preferences.setValue(PreferenceConstants.P_LOCAL_PORT, 0);
		assertTrue(answer(OK, toolbar).startsWith("Invalid port specified"));
		preferences.setValue(PreferenceConstants.P_LOCAL_PORT, port);
		
		// A file given as the root directory is refused.
		preferences.setValue(PreferenceConstants.P_LOCAL_ROOT_DIRECTORY, root.getFile("content.txt").getLocation().toOSString());
		assertTrue(answer(OK, toolbar).startsWith("Invalid root directory specified"));
		
		preferences.setValue(PreferenceConstants.P_LOCAL_ROOT_DIRECTORY, root.getLocation().append("Missing").toOSString());
		// Answering No must leave the missing directory uncreated.
		assertTrue(answer(IDialogConstants.NO_LABEL, toolbar).endsWith("Create and initialize a new FitNesse root directory in this location?"));
		assertTrue(!new File(root.getLocation().toOSString(), "Missing").exists());
		
		preferences.setValue(PreferenceConstants.P_LOCAL_ROOT_DIRECTORY, root.getLocation().toOSString());
		// Holding the port makes the start fail, and the failure is reported with the port number.
		ServerSocket taken = new ServerSocket(port);
		assertEquals("Unable to start FitNesse: port " + port + " is already in use.", answer(OK, toolbar));
		taken.close();
		
		// The folder action rejects a selected file. After all these cases the icon still shows
		// start, so no server came up.
		assertEquals("Please select a valid FitNesse root directory and try again.", answer(OK, popupAction(ON_FOLDER, new Object[] { root.getFile("content.txt") })));
		assertEquals(START_ICON, toolbar.getImageDescriptor());
	}
	
	@Test
	public void remoteButtonOpensTheRemotePageAndClosesItOnTheNextClick() throws Exception {
		IAction remote = TestWorkbench.toolbarAction(FitnesseRemoteLauncherAction.class.getName());
		preferences.setValue(PreferenceConstants.P_REMOTE_PORT, 0);
		assertTrue(answer(OK, remote).startsWith("Invalid port specified"));
		remote.run();
		
		// The remote FitNesse is a server on this machine.
		ServerSocket server = new ServerSocket(0);
		// A plain socket on this machine stands in as the remote server; the test only checks
		// which URL the browser opens.
		preferences.setValue(PreferenceConstants.P_REMOTE_HOST, "localhost");
		preferences.setValue(PreferenceConstants.P_REMOTE_PORT, server.getLocalPort());
		remote.run();
		assertEquals("http://localhost:" + server.getLocalPort() + "/", browserUrl());
		// The second click closes the browser editor. The event loop is then drained so that the
		// close takes effect before the active editor is checked.
		remote.run();
		while(Display.getCurrent().readAndDispatch());
		assertNull(activeEditor());
		server.close();
	}
	
	@Test
	public void classpathBlockIsAppendedOnceThenReplaced() {
		String start = FitnesseLocalLauncherAction.CLASSPATH_START_BLOCK;
		String end = FitnesseLocalLauncherAction.CLASSPATH_END_BLOCK;
		// Worked case: "!contents" has no trailing newline, so a blank line is added, then the
		// start marker, the block, the end marker and a final newline.
		String page = FitnesseLocalLauncherAction.appendOrReplaceTextBlock(start, end, "!contents", "!path a\n");
		assertEquals("!contents\n\n" + start + "\n!path a\n" + end + "\n", page);
		// The input ends "end\nMore text", and the output ends "end\n\nMore text". Only the text
		// between the markers is replaced; the text after the end marker is kept.
		page = FitnesseLocalLauncherAction.appendOrReplaceTextBlock(start, end, page + "More text", "!path b\n");
		assertEquals("!contents\n\n" + start + "\n!path b\n" + end + "\n\nMore text", page);
	}
	
	private IEditorPart activeEditor() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
	}
	
	private String browserUrl() {
		// The cast fails if the active editor is not the internal web browser.
		return ((WebBrowserEditorInput) activeEditor().getEditorInput()).getURL().toString();
	}
	
	private String frontPage() throws Exception {
		// Fetches the server's root URL; the FrontPage text is expected in the response.
		return new String(new URL("http://localhost:" + port + "/").openStream().readAllBytes());
	}
}
