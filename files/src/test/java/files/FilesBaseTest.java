/*
 * Checks that FilesBase.getResource finds a class file in the files package and returns null for a
 * missing file.
 */
package files;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FilesBaseTest {
	
	@Test
	public void givesTheFilesPackageResourcesAndNullForOthers() {
		assertNotNull(FilesBase.getResource("files/FilesBase.class"));
		assertNull(FilesBase.getResource("files/missing.txt"));
	}
}
