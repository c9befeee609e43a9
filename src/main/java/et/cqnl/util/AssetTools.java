/*
 * Reads a whole asset file into a String through the asset manager of the application context that
 * RuntimeController holds.
 */
package et.cqnl.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import et.cqnl.cqmobile.util.RuntimeController;

/**
 * Reads files that ship in the app's assets.
 */
public final class AssetTools
{
	public static String readAssetTextFile(String fileName) throws IOException
	{
		InputStream in = RuntimeController.getInstance().getApplicationContext().getAssets().open(fileName);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Decoding only after the last block keeps UTF-8 characters that straddle two
			// 4096-byte reads whole.
			for (int read; (read = in.read(buffer)) != -1; )
				out.write(buffer, 0, read);
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}
}
