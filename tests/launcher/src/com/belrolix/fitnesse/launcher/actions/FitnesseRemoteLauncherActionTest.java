package com.belrolix.fitnesse.launcher.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrolix.fitnesse.launcher.Activator;
import com.belrolix.fitnesse.launcher.TestWorkbench;
import com.belrolix.fitnesse.launcher.preferences.PreferenceConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class FitnesseRemoteLauncherActionTest {
	private IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
	private IAction remote = TestWorkbench.toolbarAction(FitnesseRemoteLauncherAction.class.getName());
	
	/**
	 * The remote FitNesse is a server on this machine that answers one request.
	 */
	@Test
	public void opensTheRemotePageAndClosesItOnTheNextClick() throws Exception {
		preferences.setValue(PreferenceConstants.P_REMOTE_PORT, 0);
		assertTrue(TestWorkbench.answer(IDialogConstants.OK_LABEL, remote).startsWith("Invalid port specified"));
		remote.run();
		
		final ServerSocket server = new ServerSocket(0);
		final StringBuffer request = new StringBuffer();
		new Thread() {
			public void run() {
				try {
					Socket browser = server.accept();
					request.append(new BufferedReader(new InputStreamReader(browser.getInputStream())).readLine());
					browser.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nRemote FitNesse".getBytes());
					browser.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		preferences.setValue(PreferenceConstants.P_REMOTE_HOST, "localhost");
		preferences.setValue(PreferenceConstants.P_REMOTE_PORT, server.getLocalPort());
		remote.run();
		
		Display display = Display.getCurrent();
		for(long end = System.currentTimeMillis() + 30000; request.length() == 0 && System.currentTimeMillis() < end;) {
			if(!display.readAndDispatch())
				Thread.sleep(20);
		}
		assertEquals("GET / HTTP/1.1", request.toString());
		assertEquals(1, remoteBrowsers());
		
		remote.run();
		while(display.readAndDispatch());
		assertEquals(0, remoteBrowsers());
		server.close();
	}
	
	private int remoteBrowsers() {
		IEditorReference[] editors = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences();
		int count = 0;
		
		for(int i = 0; i < editors.length; i++) {
			if("FitNesse-Remote".equals(editors[i].getTitle()))
				count++;
		}
		
		return count;
	}
}
