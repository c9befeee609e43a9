/*
 * Converts between bytes and Base64 text with java.util.Base64's basic encoder and decoder.
 */
package et.cqnl.util;

/**
 * Standard Base64 (RFC 4648) text for bytes, and back.
 */
public final class Base64
{
	public static String toBase64String(byte[] data)
	{
		return toBase64String(data, 0, data.length);
	}

	public static String toBase64String(byte[] data, int offset, int length)
	{
		// Encodes data[offset, offset + length); for example, offset 2 and length 3 encode bytes 2
		// to 4.
		return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(data, offset, offset + length));
	}

	public static byte[] decode(String text)
	{
		return java.util.Base64.getDecoder().decode(text);
	}
}
