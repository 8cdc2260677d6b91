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

/**
 * Runs a FitNesse server inside Eclipse's JVM.
 */
public class FitNesseEclipseLauncher {
	private static final String[] DEFAULT_PAGE_LISTS = { "Resources/updateList", "Resources/updateDoNotCopyOverList" };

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
		FitNesseMain.launchFitNesse(arguments);
		fitnesse = FitNesseContext.globalContext.fitnesse;
	}
	
	public void stop() throws IOException {
		if(fitnesse != null)
			fitnesse.stop();
	}
	
	public boolean isRunning() {
		return fitnesse != null && fitnesse.isRunning();
	}
	
	/**
	 * Copies the pages that FitNesse's updater lists, reading them with FitNesse's own class loader.
	 */
	private void installDefaultPages(Arguments arguments) throws IOException {
		for(int i = 0; i < DEFAULT_PAGE_LISTS.length; i++) {
			BufferedReader pages = new BufferedReader(new InputStreamReader(FitNesse.class.getResourceAsStream("/" + DEFAULT_PAGE_LISTS[i])));
			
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
