/*
 * Supplies default values for the launcher's six preferences. initializeDefaultPreferences first
 * calls grabProperties, which overlays the built-in fallback fields with any values found in
 * fitnesse.properties. It then registers the resulting values as defaults in the plug-in's
 * preference store under the PreferenceConstants keys. Values the user has already saved in the
 * store take precedence over these defaults.
 */
package com.belrolix.fitnesse.launcher.preferences;

import com.belrolix.fitnesse.launcher.Activator;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class used to initialize default preference values.
 */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * This is a relative name, so it is opened against the process working directory, not the
	 * workspace or plug-in folder.
	 */
	public static final String PROPERTIES_FILENAME = "fitnesse.properties";
	
	private static String PROPERTY_FOLDERPREFIX = "fitnesse.local.folderprefix";
	private static String PROPERTY_LOCAL_HOST = "fitnesse.local.host";
	private static String PROPERTY_LOCAL_PORT = "fitnesse.local.port";
	private static String PROPERTY_LOCAL_ROOT_PATH = "fitnesse.local.root.path";
	private static String PROPERTY_REMOTE_HOST = "fitnesse.remote.host";
	private static String PROPERTY_REMOTE_PORT = "fitnesse.remote.port";
	
	/**
	 * Static, so all instances share it; grabProperties replaces it on each call, and nothing else
	 * here reads it.
	 */
	private static Properties FitNesseProperties;
	
	/**
	 * Built-in fallbacks that grabProperties overwrites only for keys present in the file; e.g. a
	 * file holding only fitnesse.local.port=8080 yields localPort 8080 while remotePort stays 80.
	 */
	private String folderPrefix = "FitNesse";
	private String localhost = "localhost";
	private int localPort = 9083;
	private String localRootPath = ".";
	private String remoteHost = "fitnesse.org";
	private int remotePort = 80;
	
	public void initializeDefaultPreferences()
	{
		// Must run before the setDefault calls so that they register the values read from the file
		// rather than the built-in ones.
		grabProperties();
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setDefault(PreferenceConstants.P_DIRECTORY_PREFIX, folderPrefix);
		store.setDefault(PreferenceConstants.P_LOCAL_HOST, localhost);
		store.setDefault(PreferenceConstants.P_LOCAL_PORT, localPort);
		store.setDefault(PreferenceConstants.P_LOCAL_ROOT_DIRECTORY, localRootPath);
		store.setDefault(PreferenceConstants.P_REMOTE_HOST, remoteHost);
		store.setDefault(PreferenceConstants.P_REMOTE_PORT, remotePort);
	}
	
	/**
	 * Each call replaces the shared static Properties. If the file is missing or unreadable, the
	 * error is printed and the fields keep their prior values; so does each field whose key the
	 * file lacks.
	 */
	public void grabProperties()
	{
		FileInputStream propertiesStream = null;
		FitNesseProperties = new Properties();
		
		try{
			propertiesStream = new FileInputStream(PROPERTIES_FILENAME);
			FitNesseProperties.load(propertiesStream);
			folderPrefix = FitNesseProperties.getProperty(PROPERTY_FOLDERPREFIX, folderPrefix);
			localhost = FitNesseProperties.getProperty(PROPERTY_LOCAL_HOST, localhost);
			// The fallback is the current port rendered as text, so a missing key parses back to
			// the same number, e.g. "9083" becomes 9083.
			localPort = Integer.parseInt(FitNesseProperties.getProperty(PROPERTY_LOCAL_PORT, Integer.toString(localPort)));
			localRootPath = FitNesseProperties.getProperty(PROPERTY_LOCAL_ROOT_PATH, localRootPath);
			remoteHost = FitNesseProperties.getProperty(PROPERTY_REMOTE_HOST, remoteHost);
			remotePort = Integer.parseInt(FitNesseProperties.getProperty(PROPERTY_REMOTE_PORT, Integer.toString(remotePort)));			
		}
		catch (IOException e)
		{			
			e.printStackTrace();
		}
		finally
		{
			if (propertiesStream != null) {
				try {
					propertiesStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
