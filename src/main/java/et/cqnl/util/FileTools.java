package et.cqnl.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.List;

/**
 * File helpers of the logging: deleting a directory tree and overwriting a text file.
 */
public final class FileTools
{
	/**
	 * Deletes what the directory holds, and with deleteSelf the directory itself. True when all
	 * of it is gone.
	 */
	public static boolean deleteRecursive(File directory, boolean deleteSelf)
	{
		return deleteRecursive(directory, Collections.<File>emptyList(), deleteSelf);
	}

	/**
	 * As above, but the excluded files, and the directories that hold them, stay. True when
	 * everything else is gone.
	 */
	public static boolean deleteRecursive(File directory, List<File> exclude, boolean deleteSelf)
	{
		if (!directory.exists())
			return true;

		boolean success = true;
		File[] children = directory.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				if (exclude.contains(child))
					continue;
				if (child.isDirectory())
					success &= deleteRecursive(child, exclude, true);
				else
					success &= child.delete();
			}
		}

		if (deleteSelf && !holdsExcluded(directory, exclude))
			success &= directory.delete();

		return success;
	}

	private static boolean holdsExcluded(File directory, List<File> exclude)
	{
		for (File file : exclude)
		{
			for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile())
			{
				if (parent.equals(directory))
					return true;
			}
		}
		return false;
	}

	public static void writeFileContents(File file, String contents) throws IOException
	{
		Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
		try
		{
			writer.write(contents);
		}
		finally
		{
			writer.close();
		}
	}
}
