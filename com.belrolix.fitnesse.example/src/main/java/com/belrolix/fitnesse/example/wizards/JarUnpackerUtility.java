package com.belrolix.fitnesse.example.wizards;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Extracts the contents of a Jar or Zip file to a specified target directory. This
 * utility is necessary for bundling the FitNesse example project contents.zip file 
 * into the Eclipse plugin JAR itself and "restoring"/"preloading" it as resources in
 * the Eclipse workspace when a new folder is created (and these precanned, unpacked
 * resources can be copied into it to prepopulate it).
 */

public class JarUnpackerUtility {
	public static final String MANIFEST_FILE_NAME = "META-INF/MANIFEST.MF";

	/**
	 * Unpacks the given JAR file contents into the specified Eclipse workspace project.
	 * Optionally specify that a JAR's manifest file should be skipped when unpacking its
	 * contents.
	 * 
	 * @param sourceJar
	 *            JAR File object to be unpacked
	 * @param targetProject
	 *            Eclipse workspace project Object to unpack into
	 * @param workspaceRoot
	 *            Eclipse workspace into which this unpacking is being done
	 * @param skipManifest
	 *            Flag to skip over unpacking of the JAR's manifest file.
	 * @param monitor
	 *            Installable Eclipse Progress Monitor if unpacking is being
	 *            invoked and tracked via a progress dialog.
	 */
	public static void unpackJarToProject(File sourceJar, IProject targetProject,  IWorkspaceRoot workspaceRoot, boolean skipManifest, IProgressMonitor monitor) throws IOException,
			CoreException {

		// The archive is opened before the null and existence check, so a null or missing file
		// fails here with the constructor's exception.
		ZipFile zf = new ZipFile(sourceJar);
		Enumeration entries = zf.entries();

		if (sourceJar != null && sourceJar.exists()) {
			if (monitor != null) {
				monitor.subTask("Extracting project contents...");
			}
			try {
				while (entries.hasMoreElements()) {
					ZipEntry ze = (ZipEntry) entries.nextElement();
					String zipEntryName = ze.getName();
					if (monitor != null) {
						monitor.setTaskName("Extracting file " + zipEntryName);
					}
					
					// Upper-casing makes the match case-insensitive, e.g. "meta-inf/manifest.mf" is
					// skipped too. Only the entry at the archive root matches.
					if (skipManifest && MANIFEST_FILE_NAME.equals(zipEntryName.toUpperCase())){
						continue;
					}
					if (ze.isDirectory()) {
						IFolder folder = targetProject.getFolder(zipEntryName);
						// IFolder.create fails when its parent is missing, so ancestors are made
						// first.
						createParentFoldersIfNeccessary(folder, workspaceRoot, monitor);
						folder.create(true, true, null);
					} else {
						InputStream zis = zf.getInputStream(ze);
						IFile file = targetProject.getFile(zipEntryName);

						// An existing file is overwritten; a new one needs its parent folders first.
						if (file.exists()) {
							file.setContents(zis, true, true, null);
						} else {
							createParentFoldersIfNeccessary(file, workspaceRoot, monitor);
							file.create(zis, true, monitor);	
						}
					}
				}
			} finally {
				zf.close();
			}
		} else {
			throw new FileNotFoundException(
					"JarUnpackerUtility unable to open zip file for unpacking");
		}
	}


	/**
	 * Ensures necessary parents (ancestor) folders for a given file/project/folder is created
	 * so that when the resource itself or child resources attempt to save/persist the parent
	 * chain exists to contain/hold it.
	 * 
	 * @param candidate Resource whose parent's need ensuring.
	 * @throws CoreException Should the workspace root be unable to make a
	 * folder in the workspace root
	 */
	private static void createParentFoldersIfNeccessary(IResource candidate,
			IWorkspaceRoot workspaceRoot, IProgressMonitor monitor) throws CoreException {
		// Recursion stops at an existing resource or at the root, whose parent is null.
		if (candidate.exists()){
			return;
		}
		IContainer parent = candidate.getParent();
		if (parent == null) {
			return;
		} else if (parent.exists()) {
			return;
		} else {
			// Recursing before creating builds ancestors top-down. For "a/b/c.txt" with neither a
			// nor b present, a is created, then b.
			createParentFoldersIfNeccessary(parent, workspaceRoot, monitor);
			workspaceRoot.getFolder(parent.getFullPath()).create(true, true, monitor);
		}
	}

	/**
	 * Unpacks the given JAR file contents into the specified directory.
	 * Optionally specify that a JAR's manifest file should be skipped when unpacking its contents.
	 * 
	 * @param sourceJar JAR File object to be unpacked
	 * @param targetDirectory File object representing a folder (not a file).
	 * @param skipManifest Flag to skip over unpacking of the JAR's manifest file.
	 * @param monitor Installable Eclipse Progress Monitor if unpacking is being
	 * 		  invoked and tracked via a progress dialog.
	 * 
	 */
	public static void unpackJarToDirectory(File sourceJar, File targetDirectory, boolean skipManifest, IProgressMonitor monitor)
			throws IOException, CoreException {
	
		ZipFile zf = new ZipFile(sourceJar);
		Enumeration entries = zf.entries();

		if (sourceJar != null && sourceJar.exists()) {
			try {
				while (entries.hasMoreElements()) {
					ZipEntry ze = (ZipEntry) entries.nextElement();
					String zipEntryName = ze.getName();
					if (monitor != null) {
						monitor.subTask(zipEntryName);
					}
					
					if (skipManifest && MANIFEST_FILE_NAME.equals(zipEntryName.toUpperCase())){
						continue;
					}
					
					if (ze.isDirectory()) {
						File newFolder = new File(targetDirectory,zipEntryName);
						// mkdirs makes every missing level; its boolean result is not checked.
						newFolder.mkdirs();
					} else {
						File newFile = new File(targetDirectory,zipEntryName);
						// Parents are made here as well, because a file entry can come before its
						// directory entry or have none at all.
						File newFilesParent = newFile.getParentFile();
						if (!newFilesParent.exists()){
							newFilesParent.mkdirs();
						}
						// writeContentsToFile closes the entry stream it is given.
						writeContentsToFile(zf.getInputStream(ze), newFile);
					}
				}
			} finally {
				zf.close();
			}
		} else {
			throw new FileNotFoundException(
					"JarUnpackerUtility unable to open zip file for unpacking");
		}
	}

	/**
	 * Overwrites any existing file. Both streams are closed, also when reading or writing fails.
	 */
	private static void writeContentsToFile(InputStream in, File file) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);                
			byte[] buffer = new byte[1024];
			int len;
			len = in.read(buffer);
			// read returns -1 at end of stream. With a non-empty buffer it never returns 0, so the
			// loop ends only at end of data.
			while (len > 0) {
			    out.write(buffer, 0, len);
			    len = in.read(buffer);
			}
			
			out.flush();
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}
	
	
}
