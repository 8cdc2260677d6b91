/*
 * Checks the context-menu action that puts the plug-in's classpath variables on selected projects,
 * and checks that FITNESSE_JAR resolves to a jar holding FitNesse's fit package. The selection
 * mixes an IProject with Java nature, an IJavaProject and a project without Java nature, so the
 * action has to handle each form.
 */
package com.belrolix.fitnesse.launcher.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.belrolix.fitnesse.launcher.ClasspathVariablesInitializer;
import com.belrolix.fitnesse.launcher.TestWorkbench;

import java.util.Arrays;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.IAction;
import org.junit.Test;

public class AddClasspathVariablesToSelectedProjectActionTest {
	
	@Test
	public void eachSelectedJavaProjectGainsTheVariablesOnce() throws Exception {
		IClasspathEntry source = JavaCore.newSourceEntry(new Path("/First/src"));
		IJavaProject first = TestWorkbench.javaProject("First", new IClasspathEntry[] { source });
		IJavaProject second = TestWorkbench.javaProject("Second", new IClasspathEntry[0]);
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("Plain");
		plain.create(null);
		plain.open(null);
		// TestWorkbench.popupAction builds the action the way the workbench does and feeds it this
		// three-item selection.
		IAction action = TestWorkbench.popupAction("com.belrolix.fitnesse.launcher.actions.AddClasspathVariablesToSelectedProjectAction", new Object[] { first.getProject(), second, plain });
		
		// Running the action twice checks that an entry already on the classpath is not added
		// again.
		action.run();
		action.run();
		IClasspathEntry[] entries = ClasspathVariablesInitializer.getEntries();
		// The existing source entry stays first, and the variable entry is appended after it.
		assertEquals(Arrays.asList(new Object[] { source, entries[0] }), Arrays.asList(first.getRawClasspath()));
		assertEquals(Arrays.asList(entries), Arrays.asList(second.getRawClasspath()));
		// A project without Java nature is skipped, so no .classpath file is written for it.
		assertFalse(plain.getFile(".classpath").exists());
	}
	
	@Test
	public void theVariableResolvesToTheShippedFitNesseJar() throws Exception {
		ZipFile jar = new ZipFile(JavaCore.getClasspathVariable(ClasspathVariablesInitializer.FITNESSE_JAR).toFile());
		// The resolved path must open as a zip that contains FitNesse's fit/Fixture class.
		assertNotNull(jar.getEntry("fit/Fixture.class"));
		jar.close();
	}
}
