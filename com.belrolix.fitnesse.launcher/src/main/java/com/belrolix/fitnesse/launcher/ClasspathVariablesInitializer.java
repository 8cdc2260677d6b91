package com.belrolix.fitnesse.launcher;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ClasspathVariableInitializer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Serves the plug-in's classpath variable to JDT. FITNESSE_JAR resolves to the FitNesse jar that
 * the plug-in ships: fixtures compile against its fit package and FitNesse runs them with it.
 */
public class ClasspathVariablesInitializer extends ClasspathVariableInitializer {
	public static final String FITNESSE_JAR = "FITNESSE_JAR";
	private static final String FITNESSE_JAR_ENTRY = "lib/fitnesse.jar";

	/**
	 * The jar is handed out as a real file: FileLocator extracts it when the plug-in is a jar.
	 */
	public void initialize(String variable) {
		try {
			URL jar = FileLocator.toFileURL(Activator.getDefault().getBundle().getEntry(FITNESSE_JAR_ENTRY));
			JavaCore.setClasspathVariable(variable, new Path(jar.getPath()), null);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return one variable entry for each variable this initializer serves.
	 */
	public static IClasspathEntry[] getEntries() {
		return new IClasspathEntry[] { JavaCore.newVariableEntry(new Path(FITNESSE_JAR), null, null) };
	}
}
