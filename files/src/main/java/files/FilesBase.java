package files;

import java.io.InputStream;

public class FilesBase
{
	static Class filesBaseClass;

	public static InputStream getResource(String path)
	{
		// Resources live in this class's package, so drop the leading "files/" directory
		if (path.startsWith("files/"))
		{
			path = path.substring("files/".length());
		}

		filesBaseClass = (filesBaseClass==null)? classForName("files.FilesBase") : filesBaseClass;
		// Relative paths resolve inside the files package; a missing resource returns null rather
		// than throwing.
		return filesBaseClass.getResourceAsStream(path);
	}

	static Class classForName(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch (ClassNotFoundException cnfe)
		{
			// Rethrown unchecked so callers need no catch.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
