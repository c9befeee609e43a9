/*
 * Builds a 36-character, dash-separated identifier from two clock fields and random hex digits.
 * randomUUID is synchronized because it assembles the result in one shared static buffer;
 * ensureLength and createGuidSection only supply the pieces.
 */
package et.cqnl.util;

import java.util.Calendar;
import java.util.Random;

public final class UUID
{
	/**
	 * Reset at the start of each call, so two callers appending at once would mix their output.
	 */
	private static StringBuffer ret = new StringBuffer(36);

	private UUID()
	{

	}

	public static synchronized String randomUUID()
	{
		Calendar cal = Calendar.getInstance();
		int nanoseconds = cal.get(Calendar.MILLISECOND);
		// Example: 250 ms gives 250000000, which is hex ee6b280; ensureLength cuts this to ee6b2.
		nanoseconds *= 1000000;
		int seconds = cal.get(Calendar.SECOND);

		ret.setLength(0);
		ret.append(ensureLength(Integer.toHexString(nanoseconds), 5));
		ret.append(createGuidSection(3));
		ret.append('-');
		ret.append(createGuidSection(4));
		ret.append('-');
		ret.append(createGuidSection(4));
		ret.append('-');
		ret.append(createGuidSection(4));
		ret.append('-');
		ret.append(ensureLength(Integer.toHexString(seconds), 6));
		ret.append(createGuidSection(6));

		return ret.toString();
	}

	/**
	 * Cuts the input to its first desiredLength characters, or pads zeros on the right: second 7
	 * becomes 700000.
	 */
	private static String ensureLength(String input, int desiredLength)
	{
		String resp = input;
		int diff = resp.length() - desiredLength;

		if (diff > 0)
		{
			resp = resp.substring(0, desiredLength);
		}
		else if (diff < 0)
		{
			StringBuffer buffer = new StringBuffer(resp);
			diff = -diff;
			
			while (diff-- > 0)
			{
				buffer.append("0");
			}
			
			resp = buffer.toString();
		}

		return resp;
	}

	private static String createGuidSection(int length)
	{
		StringBuffer resp = new StringBuffer();
		Random rnd = new Random();
		for (int i = 0; i < length; i++)
		{
			// Each digit comes from nextInt(15), so it is 0 through e.
			resp.append(Integer.toHexString(rnd.nextInt(15)));
		}
		return resp.toString();
	}
}
