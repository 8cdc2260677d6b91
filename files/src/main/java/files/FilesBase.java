package files;

import java.io.InputStream;

public class FilesBase
{
	public static InputStream getResource(String path)
	{
		// Resources live in this class's package, so drop the leading "files/" directory
		if (path.startsWith("files/"))
		{
			path = path.substring("files/".length());
		}

		// Relative paths resolve inside the files package; a missing resource returns null rather
		// than throwing.
		return FilesBase.class.getResourceAsStream(path);
	}
}
