/*
 * Packs the files directly inside one directory into a flat zip archive, naming each entry by the
 * file's bare name. createZipFile first makes any missing parent directories and the zip file. It
 * then copies each file through a 1 KB buffer into its own entry and returns true. Any IOException
 * along the way is logged and turned into false.
 */
package et.cqnl.util;

import et.cqnl.cqmobile.util.RuntimeController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipTools
{
	private static final String TAG = "ZipTools";

	public static boolean createZipFile(String directoryforzip, String zipFileName)
	{
		try
		{
			RuntimeController.getInstance().debugLog(TAG,
					String.format("Creating zip file: %s, source directory: %s", zipFileName, directoryforzip));

			int BUFFER = 1024;
			byte[] dataBuff = new byte[BUFFER];

			File fileZip = new File(zipFileName);

			if (!fileZip.exists())
			{
				if (!fileZip.getParentFile().exists())
				{
					fileZip.getParentFile().mkdirs();
				}

				fileZip.createNewFile();
			}

			// Opening this stream truncates an existing file, so an old archive is replaced rather
			// than appended to.
			FileOutputStream dest = new FileOutputStream(zipFileName);
			ZipOutputStream out = new ZipOutputStream(dest);

			File sourceDirectory = new File(directoryforzip);
			File[] fileList = sourceDirectory.listFiles();
			// listFiles gives null when the directory is missing or can't be read.
			if (fileList == null)
			{
				throw new IOException(String.format("Cannot list source directory: %s", directoryforzip));
			}
			for (int i = 0; i < fileList.length; i++)
			{
				RuntimeController.getInstance().debugLog(TAG, String.format("Adding file: %s", fileList[i].getName()));
				FileInputStream inStream = new FileInputStream(fileList[i]);
				// putNextEntry must come before the writes and closeEntry after them, so each
				// file's bytes land in its own entry.
				out.putNextEntry(new ZipEntry(fileList[i].getName()));

				int count;
				while ((count = inStream.read(dataBuff)) > 0)
				{
					out.write(dataBuff, 0, count);
				}
				out.closeEntry();
				inStream.close();
			}

			// Closing writes the archive's central directory; without this step the zip cannot be
			// read.
			out.close();

			RuntimeController.getInstance().debugLog(TAG,
					String.format("Created zip file: %s, source directory: %s", zipFileName, directoryforzip));
			return true;
		}
		catch (IOException ex)
		{
			RuntimeController.getInstance().errorLog(TAG, "Error creating zip file", ex);
		}

		return false;
	}
}
