/*
 * Names the preference-store keys for the launcher's FitNesse settings; the initializer registers
 * defaults under them, and the preference page binds its field editors to the same keys.
 */
package com.belrolix.fitnesse.launcher.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

	public static final String P_REMOTE_HOST = "remoteHostPreference";
	public static final String P_LOCAL_HOST = "localHostPreference";	
	public static final String P_LOCAL_ROOT_DIRECTORY = "localRootDirectoryPreference";
	public static final String P_DIRECTORY_PREFIX = "directoryPrefixPreference";
	public static final String P_LOCAL_PORT = "localPortPreference";   
	public static final String P_REMOTE_PORT = "remotePortPreference";
}
