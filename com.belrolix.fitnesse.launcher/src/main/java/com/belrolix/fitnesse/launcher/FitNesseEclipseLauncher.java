package com.belrolix.fitnesse.launcher;

import fitnesse.Arguments;
import fitnesse.FitNesse;
import fitnesse.FitNesseContext;
import fitnesse.updates.FileUpdate;
import fitnesseMain.FitNesseMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Runs a FitNesse server inside Eclipse's JVM.
 */
public class FitNesseEclipseLauncher {
	private static final String[] DEFAULT_PAGE_LISTS = { "Resources/updateList", "Resources/updateDoNotCopyOverList" };
	private static final String OPEN_DESCRIPTORS = "/proc/self/fd";
	private static final int F_SETFD = 2;
	private static final int FD_CLOEXEC = 1;
	
	/**
	 * The C library's fcntl, through JNA.
	 */
	private interface CLibrary extends Library {
		CLibrary INSTANCE = (CLibrary) Native.load("c", CLibrary.class);
		int fcntl(int descriptor, int command, int argument);
	}

	private FitNesse fitnesse;

	/**
	 * FitNesse's own start() only prints a busy port, so the port is tried first and a
	 * BindException reaches the caller. A new or empty root directory gets FitNesse's default
	 * pages before the server starts.
	 */
	public void start(Arguments arguments) throws Exception {
		new ServerSocket(arguments.getPort()).close();
		String[] children = new File(arguments.getRootPath(), arguments.getRootDirectory()).list();
		
		if(children == null || children.length == 0)
			installDefaultPages(arguments);
		
		// FitNesse's updater reads its pages with the system class loader, which doesn't see this
		// plug-in's jars.
		arguments.setOmitUpdates(true);
		List openBeforeStart = openDescriptors();
		FitNesseMain.launchFitNesse(arguments);
		fitnesse = FitNesseContext.globalContext.fitnesse;
		
		// Java doesn't mark its sockets close-on-exec, and the internal web browser's WebKit
		// processes would inherit the server's socket and hold the port after stop().
		List openedByStart = openDescriptors();
		openedByStart.removeAll(openBeforeStart);
		
		for(Iterator it = openedByStart.iterator(); it.hasNext();) {
			String descriptor = (String) it.next();
			CLibrary.INSTANCE.fcntl(Integer.parseInt(descriptor.substring(0, descriptor.indexOf(' '))), F_SETFD, FD_CLOEXEC);
		}
	}
	
	public void stop() throws IOException {
		if(fitnesse != null)
			fitnesse.stop();
	}
	
	public boolean isRunning() {
		return fitnesse != null && fitnesse.isRunning();
	}
	
	/**
	 * @return each open file descriptor of this process with what it points to, such as
	 * "12 socket:[345]".
	 */
	private List openDescriptors() {
		List descriptors = new ArrayList();
		File[] links = new File(OPEN_DESCRIPTORS).listFiles();
		
		for(int i = 0; i < links.length; i++) {
			try {
				descriptors.add(links[i].getName() + " " + Files.readSymbolicLink(links[i].toPath()));
			} catch (IOException e) {
				// The descriptor was closed after the listing.
			}
		}
		
		return descriptors;
	}
	
	/**
	 * Copies the pages that FitNesse's updater lists, reading them with FitNesse's own class loader.
	 */
	private void installDefaultPages(Arguments arguments) throws IOException {
		for(int i = 0; i < DEFAULT_PAGE_LISTS.length; i++) {
			BufferedReader pages = new BufferedReader(new InputStreamReader(FitNesse.class.getClassLoader().getResourceAsStream(DEFAULT_PAGE_LISTS[i])));
			
			for(String page = pages.readLine(); page != null; page = pages.readLine()) {
				String destination = new File(page.replaceFirst("^FitNesseRoot", arguments.getRootDirectory())).getParent();
				
				new FileUpdate(arguments.getRootPath(), "Resources/" + page, destination) {
					protected URL getResource(String resource) {
						return FitNesse.class.getClassLoader().getResource(resource);
					}
				}.doUpdate();
			}
			pages.close();
		}
	}
}
