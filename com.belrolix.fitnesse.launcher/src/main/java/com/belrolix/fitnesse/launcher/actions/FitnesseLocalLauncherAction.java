/*
 * Starts and stops an embedded FitNesse server from the workbench toolbar, configured through the
 * plugin preferences. run toggles between start and stop. start checks the port and root
 * directory, launches the server, writes the owning Java project's classpath as "!path" lines into
 * a delimited block of the root page's content.txt, and then opens the browser on the server. The
 * launcher, the browser handle and the toolbar action are static, so every instance, including the
 * selected-folder subclass, drives the same server and the same toolbar icon. The lock guards only
 * the lazy creation of those shared objects.
 */
package com.belrolix.fitnesse.launcher.actions;

import com.belrolix.fitnesse.launcher.Activator;
import com.belrolix.fitnesse.launcher.FitNesseEclipseLauncher;
import com.belrolix.fitnesse.launcher.preferences.PreferenceConstants;

import fitnesse.Arguments;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.ToolBarContributionItem;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.internal.PluginActionCoolBarContributionItem;
import org.eclipse.ui.internal.WorkbenchWindow;

/**
 * This Action starts and stops a configured FitNesse instance.
 *
 */
public class FitnesseLocalLauncherAction 
extends AbstractStartStopLauncherAction {
	private static final String START_GIF = "icons/fitnesse-local-start.gif";
	private static final String STOP_GIF = "icons/fitnesse-local-stop.gif";
	private static final String BROWSER_LABEL = "FitNesse-Local";
	protected static final String BROWSER_ID = "fitnesseLocalBrowser";
	
	public static final String ROOT_CLASSPATH_FILE = "/content.txt";
	public static final String CLASSPATH_START_BLOCK = "'''START Auto-generated Eclipse Classpath'''";
	public static final String CLASSPATH_END_BLOCK = "'''END Auto-generated Eclipse Classpath'''";
	public static final String CLASSPATH_EMPTY_STRING = "No entries.";
	public static final String CLASSPATH_DISABLED = "Eclipse classpath synchronization is disabled.";
	
	protected static IWebBrowser browserWindow;
	
	/**
	 * One server controller shared by all instances, created by the first constructor that runs;
	 * isInstanceRunning and stop act on it wherever the click comes from.
	 */
	protected static FitNesseEclipseLauncher fitNesseLauncher;
	
	private static final Object lock = new Object();
	/**
	 * The toolbar button's own action. Caching it lets a run started from another action, such as
	 * a context menu, still switch the toolbar icon.
	 */
	private static IAction cachedActionObject;
	
	public FitnesseLocalLauncherAction() {
		synchronized(lock) {
			startImage = Activator.getImageDescriptor(START_GIF);
			stopImage = Activator.getImageDescriptor(STOP_GIF); 
			
			if(fitNesseLauncher == null)
				fitNesseLauncher = new FitNesseEclipseLauncher();
		}
	}
	
	/**
	 * Caches the toolbar ActionObject so we can manipulate its icon directly.
	 */
	public void init(IWorkbenchWindow window) {
		// The window is stored first, because cacheActionObject reads it to walk the coolbar.
		super.init(window);
		
		synchronized(lock) {
			
			// Done once per class; if the search fails the field stays null and the next
			// instance's init tries again.
			if(cachedActionObject == null)
				cacheActionObject();
		}
	}
	
	public void run(IAction action) {
		if(isInstanceRunning()) {
			stop();

		} else {
			start();
		}
		
		updateToolbarImage(action);
	}
	
	/**
	 * Finds the toolbar group whose id is "org.eclipse.debug.ui.launchActionSet" and, inside it,
	 * the button whose id is this class's fully qualified name. This depends on workbench
	 * internals, so a failed cast or a linkage failure is caught, printed and leaves the cache
	 * empty.
	 */
	private void cacheActionObject() {
		try {	
			WorkbenchWindow workbenchWindow = (WorkbenchWindow) window;
			ICoolBarManager coolbarManager = workbenchWindow.getCoolBarManager2();
			
			IContributionItem[] slots = coolbarManager.getItems();
			
			for(int i = 0; i < slots.length; i++) {
				
				if("org.eclipse.debug.ui.launchActionSet".equals(slots[i].getId())) {
					ToolBarContributionItem toolbar = (ToolBarContributionItem) slots[i];
					
					IContributionItem[] buttons = toolbar.getToolBarManager().getItems();
					
					for(int j = 0; j < buttons.length; j++) {
						if(FitnesseLocalLauncherAction.class.getName().equals(buttons[j].getId())) {

							PluginActionCoolBarContributionItem action = (PluginActionCoolBarContributionItem) buttons[j];
							cachedActionObject = action.getAction(); 
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		} catch (Error ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Falls back to the action that was passed in when no toolbar button was found.
	 */
	protected void updateToolbarImage(IAction action) {
		if(cachedActionObject != null)
			action = cachedActionObject;
		
		super.updateToolbarImage(action);
	}
	
	/**
	 * Each check either shows a dialog and returns or lets the start go on. A missing directory or
	 * an empty one needs the user's confirmation. A path that is a file is rejected, and an
	 * existing directory that is not empty is used as it is.
	 */
	protected void start() {
		IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
		int port = preferenceStore.getInt(PreferenceConstants.P_LOCAL_PORT);
		String rootDirectoryPath = preferenceStore.getString(PreferenceConstants.P_LOCAL_ROOT_DIRECTORY);
  
		if(port <= 0) {
			printBadPortMessage(port);
			return;
		}
		
		if((rootDirectoryPath == null) || (rootDirectoryPath.length() == 0)) {
			printBadRootPathMessage(rootDirectoryPath);
			return;
		}
		
		File rootDirectory = new File(rootDirectoryPath);
		
		if(!rootDirectory.exists()) {
			if(!promptForNewDirectoryConfirmation(rootDirectoryPath))
				return;
		} else if(rootDirectory.isFile()) {
			printBadRootPathMessage(rootDirectoryPath);
			return;
		} else {
			String[] children = rootDirectory.list();
			
			if(children.length == 0) {
				if(!promptForInitializationConfirmation(rootDirectoryPath))
					return;
			}
				
		}
		
		/*
		 * The root directory from the preferences is a full path; FitNesse expects
		 * the parent directory and the directory name separately.
		 */
		String parentDirectoryPath = rootDirectory.getParent();
		
		if(parentDirectoryPath == null)
			parentDirectoryPath = ".";
		
		Arguments fitnesseArguments = new Arguments();
		fitnesseArguments.setPort(Integer.toString(port));
		fitnesseArguments.setRootPath(parentDirectoryPath); 
		fitnesseArguments.setRootDirectory(rootDirectory.getName());
		
		try {
			fitNesseLauncher.start(fitnesseArguments);
		} catch (BindException be) {
			printPortAlreadyInUseMessage(fitnesseArguments.getPort());
			return;
		} catch (Exception e) {
			printException(e);
			return;
		}
		
		// Runs only after a successful start, so a failed launch leaves content.txt untouched.
		updateFitNesseFixtureClasspath(rootDirectoryPath);
		
		// The host only names the browser target; the server itself is configured by port and
		// directory alone.
		String host = preferenceStore.getString(PreferenceConstants.P_LOCAL_HOST);
		
		launchBrowserWindow(BROWSER_ID, host, fitnesseArguments.getPort(), BROWSER_LABEL);
	}
	
	/**
	 * The browser is closed even when stopping the server throws, so the UI never keeps a browser
	 * open on a server it has tried to stop.
	 */
	protected void stop() {
		try {
			fitNesseLauncher.stop();
		} catch (Exception e) {
			printException(e);
		}
		
		closeBrowserWindow();
	}
	
	/**
	 * A CoreException while reading the project gives an empty list, so the page then shows the
	 * "No entries." text. A root directory outside the workspace has no IFile, and then nothing is
	 * written.
	 */
	private void updateFitNesseFixtureClasspath(String rootDirectory) {
		ArrayList projectClasspath = null;
		
		try {
			projectClasspath = calculateAbsoluteClasspathEntriesForResource(rootDirectory);
		} catch (CoreException ce) {
			System.out.println("Caught exception while calculating project classpath: "+ce);
			ce.printStackTrace();
			projectClasspath = new ArrayList(1);
		}
		
		IWorkspaceRoot root= ResourcesPlugin.getWorkspace().getRoot();
		IFile file = root.getFileForLocation(new Path(rootDirectory + ROOT_CLASSPATH_FILE));
		
		if(file != null) {
			writeClasspathEntriesToFitNessePage(file, projectClasspath);
		}
	}
	
	/**
	 * @return the absolute paths of all the classpath entries for the project containing the given resource.
	 */
	private ArrayList calculateAbsoluteClasspathEntriesForResource(String rootDirectory) throws CoreException {
		ArrayList results = null;
		IWorkspaceRoot root= ResourcesPlugin.getWorkspace().getRoot();
		IContainer container = root.getContainerForLocation(new Path(rootDirectory));
	
		if(container != null) {
			IProject project = container.getProject();
			IJavaProject javaProject = (IJavaProject) project.getNature(JavaCore.NATURE_ID);
			
			if(javaProject != null) {
				// -> use the configured classpath to get all folders...
				IClasspathEntry[] entries = javaProject.getRawClasspath();
				
				/* Keep only the distinct paths: there is overlap. */
				Set distinctAbsoluteClasspathLocations = new HashSet(entries.length*2+1);
				
				// An output folder that no build has made yet is no member, but its handle has the location.
				IResource output = root.findMember(javaProject.getOutputLocation());
				
				if(output == null)
					output = root.getFolder(javaProject.getOutputLocation());
				
				distinctAbsoluteClasspathLocations.add(output.getRawLocation());
				
				for(int i = 0; i < entries.length; i++) {
					IClasspathEntry entry = entries[i];
					IPath path = null;

					if(IClasspathEntry.CPE_SOURCE == entry.getEntryKind()) {
						// Null for a source folder that uses the default output; that folder is
						// already in the set from the project output location.
						path = entry.getOutputLocation();
						
					} else if (IClasspathEntry.CPE_VARIABLE == entry.getEntryKind()) {
						path = JavaCore.getResolvedVariablePath(entry.getPath());
						
					} else if (IClasspathEntry.CPE_LIBRARY == entry.getEntryKind()) {
						path = entry.getPath();
						
						// A jar outside the workspace keeps its own file-system path.
						if(path != null && root.findMember(path) != null) {
							path = root.findMember(path).getRawLocation();
						}
						
					} else if (IClasspathEntry.CPE_PROJECT == entry.getEntryKind()) {
						System.out.println("FitnesseLocalLauncher: ERROR: project classpath entries currently not supported");
					} else if (IClasspathEntry.CPE_CONTAINER == entry.getEntryKind()) {
						System.out.println("FitnesseLocalLauncher: ERROR: container classpath entries currently not supported");
					} else {
						System.out.println("FitnesseLocalLauncher: ERROR: Ignoring unknown classpath entry: "+entry);
					}
					
					if(path != null) {
						// makeAbsolute adds a leading separator where one is missing, so a
						// relative variable path and its absolute form land in the set as the same
						// IPath.
						distinctAbsoluteClasspathLocations.add(path.makeAbsolute());
					}
				}
				
				// Built from a HashSet, so the order of the !path lines can differ from one start
				// to the next.
				results = new ArrayList(distinctAbsoluteClasspathLocations);
			}
		}
		
		return results;
	}
	
	/**
	 * Both null and an empty list produce the single "No entries." line. The file is read in full,
	 * its delimited block is replaced or a new one appended, and the whole text is written back.
	 */
	private void writeClasspathEntriesToFitNessePage(IFile file, ArrayList entries) {
		StringBuffer buffer = new StringBuffer();
		
		if((entries == null) || (entries.size() == 0)) {
			buffer.append(CLASSPATH_EMPTY_STRING).append("\n");
			
		} else {
			for(Iterator it = entries.iterator(); it.hasNext();) {
				buffer.append("!path ").append(it.next()).append("\n");
			}
		}
		
		String originalText = loadFileIntoString(file);
		
		if(originalText == null)
			originalText = "";
		
		String newText = appendOrReplaceTextBlock(CLASSPATH_START_BLOCK, CLASSPATH_END_BLOCK, originalText, buffer.toString());
		
		try {
			// The server has just created files on disk outside the workspace API; refreshing lets
			// exists() below, and the write, see the file's real on-disk state.
			file.getParent().refreshLocal(IResource.DEPTH_INFINITE, null);
			file.refreshLocal(IResource.DEPTH_ONE, null);
			// getBytes uses the platform default charset, the same one loadFileIntoString uses in
			// bytes.toString, so the round trip keeps text written by this method intact.
			ByteArrayInputStream contents = new ByteArrayInputStream(newText.getBytes());
			
			// A new root directory has FitNesse's default pages, which hold no content.txt of its own.
			if(file.exists())
				file.setContents(contents, true, true, null);
			else
				file.create(contents, true, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Public and static, so it can be used without an instance. The new block is trimmed and
	 * wrapped in the delimiter lines.
	 */
	public static String appendOrReplaceTextBlock(String startDelim, String endDelim, String originalText, String newTextBlock) {
		String results = null;
		
		newTextBlock = startDelim + "\n" +
			newTextBlock.trim() + "\n" +
			endDelim + "\n";
		
		// The delimiters go into the pattern as given. DOTALL lets ".*" cross line breaks, and
		// being greedy it spans from the first start delimiter to the last end delimiter, so
		// several old blocks collapse into one.
		String delimRegex = startDelim + ".*" + endDelim;
		Pattern pattern = Pattern.compile(delimRegex, Pattern.DOTALL);
		Matcher matcher = pattern.matcher(originalText);
		
		if(matcher.find()) { // replace existing block
			// quoteReplacement is needed because Windows paths contain backslashes and paths may
			// contain "$", which replaceAll would otherwise read as escapes and group references.
			results = matcher.replaceAll(Matcher.quoteReplacement(newTextBlock));
		} else { // append new block
			// With empty original text the result starts with two blank lines and then the block.
			results = originalText + "\n\n" + newTextBlock;
		}
		
		return results;
	}
	
	/**
	 * @return Returns the contents of the given file in String form or null if could not be loaded as a file (does not exist).
	 */
	private String loadFileIntoString(IFile file) {
		BufferedInputStream input = null;
		
		try {
			// read into bytes, decoded at the end so that no character is split between two reads
			input = new BufferedInputStream(file.getContents());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
			int count = 0;
			final byte[] buffer = new byte[1024];
	
			// A read count of 0 or less ends the loop, which covers the -1 at end of stream.
			for(count = input.read(buffer); count > 0; count = input.read(buffer)) {
				bytes.write(buffer, 0, count);
			}
	
			return bytes.toString();
		} catch (Exception e) {
			// Any failure, including a missing file, gives null, and the caller turns that into
			// empty text.
			return null;
		} finally {
			try {
				if(input != null)
					input.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Comes from the shared launcher, so every instance reports the same state.
	 */
	protected boolean isInstanceRunning() {
		return fitNesseLauncher.isRunning();
	}
	
	private void printPortAlreadyInUseMessage(int port) {
		MessageDialog.openError(window.getShell(), "FitNesse Launcher",
			"Unable to start FitNesse: port "+port+" is already in use.");
	}
	
	private void printException(Exception e) {
		MessageDialog.openError(window.getShell(), "FitNesse Launcher",
			"Caught exception: "+e);
	}
	
	private void printBadRootPathMessage(String rootPath) {
		MessageDialog.openError(window.getShell(), "FitNesse Launcher",
		"Invalid root directory specified in the FitNesseLauncher preferences.  Please fix and try again.");
	}
	
	private boolean promptForNewDirectoryConfirmation(String rootPath) {
		return MessageDialog.openQuestion(window.getShell(), "FitNesse Launcher",
		"The specified FitNesse root directory does not exist or is empty:\n\n"+rootPath+"\n\n" +
		"Create and initialize a new FitNesse root directory in this location?");
	}
	
	private boolean promptForInitializationConfirmation(String rootPath) {
		return MessageDialog.openQuestion(window.getShell(), "FitNesse Launcher",
		"The specified FitNesse root directory is empty:\n\n"+rootPath+"\n\n" +
		"Initialize a new FitNesse root directory in this location?");
	}
	
	protected IWebBrowser getBrowserWindow() {
		return browserWindow;
	}
	
	protected void setBrowserWindow(IWebBrowser browserWindow) {
		// Assigns the static field, so the browser is shared by all local launcher instances and
		// is closed by whichever one stops the server.
		this.browserWindow = browserWindow;
	}
	
	protected void clearBrowserWindow() {
	}
}
