package et.cqnl.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Static helpers for parsing, padding, splitting and entity unescaping; the entity table is filled
 * once when the class loads.
 */
public final class StringTools
{
	/** Shortest entity name. */
	private static final int MIN_ESCAPE = 2;

	/** Longest entity name. */
	private static final int MAX_ESCAPE = 6;

	/** Private hashtable for entity lookup. */
	private static final Hashtable lookupMap = new Hashtable();

	/**
	 * Keys are bare entity names without '&' and ';', and lookup is case-sensitive, so "Agrave"
	 * and "agrave" are distinct. Every name is 2 to 6 characters, matching MIN_ESCAPE and
	 * MAX_ESCAPE.
	 */
	static
	{
		// HTML 3.2 entities.
		// quotation mark
		lookupMap.put("quot", "\"");
		// ampersand
		lookupMap.put("amp", "&");
		// less-than
		lookupMap.put("lt", "<");
		// greater-than
		lookupMap.put("gt", ">");
		// non-breaking space
		lookupMap.put("nbsp", "\u00A0");
		// inverted exclamation mark
		lookupMap.put("iexcl", "\u00A1");
		// cent
		lookupMap.put("cent", "\u00A2");
		// pound sterling
		lookupMap.put("pound", "\u00A3");
		// general currency sign
		lookupMap.put("curren", "\u00A4");
		// yen sign
		lookupMap.put("yen", "\u00A5");
		// broken vertical bar
		lookupMap.put("brvbar", "\u00A6");
		// section sign
		lookupMap.put("sect", "\u00A7");
		// umlaut (dieresis)
		lookupMap.put("uml", "\u00A8");
		// copyright sign
		lookupMap.put("copy", "\u00A9");
		// ordinal indicator, feminine
		lookupMap.put("ordf", "\u00AA");
		// angle quotation mark, left
		lookupMap.put("laquo", "\u00AB");
		// not sign
		lookupMap.put("not", "\u00AC");
		// soft hyphen
		lookupMap.put("shy", "\u00AD");
		// registered sign
		lookupMap.put("reg", "\u00AE");
		// macron
		lookupMap.put("macr", "\u00AF");
		// degree sign
		lookupMap.put("deg", "\u00B0");
		// plus-or-minus sign
		lookupMap.put("plusmn", "\u00B1");
		// superscript two
		lookupMap.put("sup2", "\u00B2");
		// superscript three
		lookupMap.put("sup3", "\u00B3");
		// acute accent
		lookupMap.put("acute", "\u00B4");
		// micro sign
		lookupMap.put("micro", "\u00B5");
		// pilcrow (paragraph sign)
		lookupMap.put("para", "\u00B6");
		// middle dot
		lookupMap.put("middot", "\u00B7");
		// cedilla
		lookupMap.put("cedil", "\u00B8");
		// superscript one
		lookupMap.put("sup1", "\u00B9");
		// ordinal indicator, masculine
		lookupMap.put("ordm", "\u00BA");
		// angle quotation mark, right
		lookupMap.put("raquo", "\u00BB");
		// fraction one-quarter
		lookupMap.put("frac14", "\u00BC");
		// fraction one-half
		lookupMap.put("frac12", "\u00BD");
		// fraction three-quarters
		lookupMap.put("frac34", "\u00BE");
		// inverted question mark
		lookupMap.put("iquest", "\u00BF");
		// capital A, grave accent
		lookupMap.put("Agrave", "\u00C0");
		// capital A, acute accent
		lookupMap.put("Aacute", "\u00C1");
		// capital A, circumflex accent
		lookupMap.put("Acirc", "\u00C2");
		// capital A, tilde
		lookupMap.put("Atilde", "\u00C3");
		// capital A, dieresis or umlaut mark
		lookupMap.put("Auml", "\u00C4");
		// capital A, ring
		lookupMap.put("Aring", "\u00C5");
		// capital AE diphthong (ligature)
		lookupMap.put("AElig", "\u00C6");
		// capital C, cedilla
		lookupMap.put("Ccedil", "\u00C7");
		// capital E, grave accent
		lookupMap.put("Egrave", "\u00C8");
		// capital E, acute accent
		lookupMap.put("Eacute", "\u00C9");
		// capital E, circumflex accent
		lookupMap.put("Ecirc", "\u00CA");
		// capital E, dieresis or umlaut mark
		lookupMap.put("Euml", "\u00CB");
		// capital I, grave accent
		lookupMap.put("Igrave", "\u00CC");
		// capital I, acute accent
		lookupMap.put("Iacute", "\u00CD");
		// capital I, circumflex accent
		lookupMap.put("Icirc", "\u00CE");
		// capital I, dieresis or umlaut mark
		lookupMap.put("Iuml", "\u00CF");
		// capital Eth, Icelandic
		lookupMap.put("ETH", "\u00D0");
		// capital N, tilde
		lookupMap.put("Ntilde", "\u00D1");
		// capital O, grave accent
		lookupMap.put("Ograve", "\u00D2");
		// capital O, acute accent
		lookupMap.put("Oacute", "\u00D3");
		// capital O, circumflex accent
		lookupMap.put("Ocirc", "\u00D4");
		// capital O, tilde
		lookupMap.put("Otilde", "\u00D5");
		// capital O, dieresis or umlaut mark
		lookupMap.put("Ouml", "\u00D6");
		// multiply sign
		lookupMap.put("times", "\u00D7");
		// capital O, slash
		lookupMap.put("Oslash", "\u00D8");
		// capital U, grave accent
		lookupMap.put("Ugrave", "\u00D9");
		// capital U, acute accent
		lookupMap.put("Uacute", "\u00DA");
		// capital U, circumflex accent
		lookupMap.put("Ucirc", "\u00DB");
		// capital U, dieresis or umlaut mark
		lookupMap.put("Uuml", "\u00DC");
		// capital Y, acute accent
		lookupMap.put("Yacute", "\u00DD");
		// capital THORN, Icelandic
		lookupMap.put("THORN", "\u00DE");
		// small sharp s, German (sz ligature)
		lookupMap.put("szlig", "\u00DF");
		// small a, grave accent
		lookupMap.put("agrave", "\u00E0");
		// small a, acute accent
		lookupMap.put("aacute", "\u00E1");
		// small a, circumflex accent
		lookupMap.put("acirc", "\u00E2");
		// small a, tilde
		lookupMap.put("atilde", "\u00E3");
		// small a, dieresis or umlaut mark
		lookupMap.put("auml", "\u00E4");
		// small a, ring
		lookupMap.put("aring", "\u00E5");
		// small ae diphthong (ligature)
		lookupMap.put("aelig", "\u00E6");
		// small c, cedilla
		lookupMap.put("ccedil", "\u00E7");
		// small e, grave accent
		lookupMap.put("egrave", "\u00E8");
		// small e, acute accent
		lookupMap.put("eacute", "\u00E9");
		// small e, circumflex accent
		lookupMap.put("ecirc", "\u00EA");
		// small e, dieresis or umlaut mark
		lookupMap.put("euml", "\u00EB");
		// small i, grave accent
		lookupMap.put("igrave", "\u00EC");
		// small i, acute accent
		lookupMap.put("iacute", "\u00ED");
		// small i, circumflex accent
		lookupMap.put("icirc", "\u00EE");
		// small i, dieresis or umlaut mark
		lookupMap.put("iuml", "\u00EF");
		// small eth, Icelandic
		lookupMap.put("eth", "\u00F0");
		// small n, tilde
		lookupMap.put("ntilde", "\u00F1");
		// small o, grave accent
		lookupMap.put("ograve", "\u00F2");
		// small o, acute accent
		lookupMap.put("oacute", "\u00F3");
		// small o, circumflex accent
		lookupMap.put("ocirc", "\u00F4");
		// small o, tilde
		lookupMap.put("otilde", "\u00F5");
		// small o, dieresis or umlaut mark
		lookupMap.put("ouml", "\u00F6");
		// divide sign
		lookupMap.put("divide", "\u00F7");
		// small o, slash
		lookupMap.put("oslash", "\u00F8");
		// small u, grave accent
		lookupMap.put("ugrave", "\u00F9");
		// small u, acute accent
		lookupMap.put("uacute", "\u00FA");
		// small u, circumflex accent
		lookupMap.put("ucirc", "\u00FB");
		// small u, dieresis or umlaut mark
		lookupMap.put("uuml", "\u00FC");
		// small y, acute accent
		lookupMap.put("yacute", "\u00FD");
		// small thorn, Icelandic
		lookupMap.put("thorn", "\u00FE");
		// small y, dieresis or umlaut mark
		lookupMap.put("yuml", "\u00FF");
	}

	/**
	 * Above this many pad characters, the char overload hands off to the String overload, which
	 * fills the padding in one loop.
	 */
	private static final int PAD_LIMIT = 8192;

	/**
	 * Null gives false, "0" and "1" are read as numbers, and anything else is true only if it
	 * equals "true" ignoring case; "TRUE" gives true, "yes" gives false.
	 */
	public static boolean parseBoolean(String inString)
	{
		if (inString == null)
		{
			return false;
		}
		else if (inString.equals("0"))
		{
			return false;
		} else if (inString.equals("1"))
		{
			return true;
		}
		else
		{
			return inString.toLowerCase().equals("true");
		}
	}

	/**
	 * Matches are replaced left to right without overlap, and the scan resumes after each match,
	 * so replacement text is never rescanned; replace("aaa", "aa", "b") gives "ba". The source
	 * must not be null.
	 */
	public static String replace(String source, String match, String replacement)
	{
		StringBuffer ret = new StringBuffer();
		int index = 0;
		int tempIndex = 0;

		while ((tempIndex = source.indexOf(match, index)) >= 0)
		{
			ret.append(source.substring(index, tempIndex)).append(replacement);
			index = tempIndex + match.length();
		}
		ret.append(source.substring(index));

		return ret.toString();
	}

	public static String fromIntArray(int[] codes)
	{
		return new String(StringTools.asCharArray(codes));
	}

	public static String fromByteArray(byte[] bytes)
	{
		return new String(StringTools.asCharArray(bytes));
	}

	public static char[] asCharArray(byte[] bytes)
	{
		char[] dataChar = new char[bytes.length];
		for (int i = 0; i != dataChar.length; i++)
		{
			dataChar[i] = (char)(bytes[i] & 0xFF);
		}
		return dataChar;
	}

	public static char[] asCharArray(int[] codes)
	{
		char[] dataChar = new char[codes.length];
		for (int i = 0; i != dataChar.length; i++)
		{
			// Only the low 16 bits survive the cast; 0x10041 becomes 'A'.
			dataChar[i] = (char)codes[i];
		}

		return dataChar;
	}

	public static String leftPad(String str, int size)
	{
		return leftPad(str, size, ' ');
	}

	/**
	 * Null stays null, and a string already at least size long is returned unchanged; leftPad("7",
	 * 3, '0') gives "007".
	 */
	public static String leftPad(String str, int size, char padChar)
	{
		if (str == null)
		{
			return null;
		}
		int pads = size - str.length();
		if (pads <= 0)
		{
			return str;
		}
		if (pads > PAD_LIMIT)
		{
			return leftPad(str, size, String.valueOf(padChar));
		}
		return padding(pads, padChar).concat(str);
	}

	/**
	 * A null or empty pad string falls back to a space. The pad string repeats from its start and
	 * is cut to fit; leftPad("5", 4, "ab") gives "aba5".
	 */
	public static String leftPad(String str, int size, String padStr)
	{
		if (str == null) {
			return null;
		}
		if (isEmpty(padStr)) {
			padStr = " ";
		}
		int padLen = padStr.length();
		int strLen = str.length();
		int pads = size - strLen;
		if (pads <= 0) {
			return str; // returns original String when possible
		}
		// The pads <= PAD_LIMIT test stops the two overloads from calling each other forever on
		// long one-character padding.
		if (padLen == 1 && pads <= PAD_LIMIT) {
			return leftPad(str, size, padStr.charAt(0));
		}

		if (pads == padLen) {
			return padStr.concat(str);
		} else if (pads < padLen) {
			// Only a prefix of the pad string is used; leftPad("x", 2, "abc") gives "ax".
			return padStr.substring(0, pads).concat(str);
		} else {
			char[] padding = new char[pads];
			char[] padChars = padStr.toCharArray();
			for (int i = 0; i < pads; i++) {
				padding[i] = padChars[i % padLen];
			}
			return new String(padding).concat(str);
		}
	}

	/**
	 * Returns padding using the specified delimiter repeated
	 * to a given length.</p>
	 * 
	 * <pre>
	 * padding(0, 'e')  = ""  
	 * padding(3, 'e')  = "eee"
	 * padding(-2, 'e') = IndexOutOfBoundsException
	 * </pre>
	 *
	 * @param repeat  number of times to repeat delim
	 * @param padChar  character to repeat
	 * @return String with repeated character
	 * @exception IndexOutOfBoundsException if <code>repeat &lt; 0</code>
	 */
	private static String padding(int repeat, char padChar) throws IndexOutOfBoundsException
	{
		if (repeat < 0)
		{
			throw new IndexOutOfBoundsException("Cannot pad a negative amount: " + repeat);
		}
		final char[] buf = new char[repeat];
		for (int i = 0; i < buf.length; i++)
		{
			buf[i] = padChar;
		}
		return new String(buf);
	}

	/**
	 * <p>Checks if a String is empty ("") or null.</p>
	 * 
	 * <pre>
	 * StringTools.isEmpty(null)      = true
	 * StringTools.isEmpty("")        = true
	 * StringTools.isEmpty(" ")       = false
	 * StringTools.isEmpty("bob")     = false
	 * StringTools.isEmpty("  bob  ") = false
	 * </pre>
	 *
	 * <p>The String is not trimmed.</p>
	 *
	 * @param str  the String to check, may be null
	 * @return <code>true</code> if the String is empty or null
	 */
	public static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}

	/**
	 * Pieces before each delimiter are trimmed; the piece after the last delimiter, and the whole
	 * source when no delimiter occurs, are kept untrimmed. Only a delimiter at position 0 is
	 * skipped, so split("a,,b", ",") gives "a", "", "b", and a trailing delimiter adds nothing.
	 */
	public static Vector split(String source, String delimiter)
	{
		Vector ret = new Vector();
		int index = source.indexOf(delimiter);

		if (index < 0)
		{
			ret.addElement(source);
		}
		else
		{
			int prevIndex = 0;

			while (index >= 0)
			{
				if (index > 0)
				{
					ret.addElement(source.substring(prevIndex, index).trim());
				}

				prevIndex = index + delimiter.length();
				index = source.indexOf(delimiter, prevIndex);
			}

			if (prevIndex < source.length())
			{
				ret.addElement(source.substring(prevIndex));
			}
		}

		return ret;
	}

	/**
	 * Unescape a string containing entity escapes to a string
	 * containing the actual characters.
	 * Numeric entities above 0xFFFF are dropped.
	 *
	 * @param   str   The input string
	 * @return	String with Unicode chars replacing the entities
	 */
	public static final String unescapeHtml3(String str)
	{
		if (str != null && str.length() != 0)
		{
			// Unescaping always shortens the string so we allocate the max
			// possible size right away to avoid multiple copies.
			final int len = str.length();
			StringBuffer buf = null;
			int from, to, lastnonentity;
			// The ';' may sit at most 6 characters after the name start; "&frac14;" has '&' at 0
			// and ';' at 7 = from + 6. Longer candidates are rejected.
			final int maxLookAhead = MAX_ESCAPE + 1;

			// from is the index just after a candidate '&', so it starts at 1 to test the first
			// character.
			from = 1;
			lastnonentity = 0; // top of the last segment not part of an entity

lookahead:
			while (from < len)
			{
				if (str.charAt(from - 1) != '&')
				{
					from++;

					continue;
				}

				// decode following entity ..
				to = from;
				int stop = Math.min(len, to + maxLookAhead);

				for (;to < stop; to++)
				{
					if (str.charAt(to) == ';')
					{
						break;
					}
				}

				if (to == len)
				{
					break; // no ';' before the end, so no further entity can be decoded
				}

				// "&lt;" passes with from = 1 and to = 3; "&a;" and "&;" are too short.
				if (to < from + MIN_ESCAPE || to == from + maxLookAhead)
				{
					from++; // & and ; are too short or far apart

					continue;
				}

				if (str.charAt(from) == '#') // &#xxx; &#xNN; style numeric entity
				{
					int index = from + 1;
					int radix = 10;
					// Safe to read: the length check above guarantees at least two characters
					// between '&' and ';'.
					char ch = str.charAt(index);

					if (ch == 'x' || ch == 'X') // radix 16
					{
						radix = 16;
						index++;
					}

					int unicode;

					try
					{
						// An empty digit run such as "&#x;" throws, and the text is kept
						// literally.
						unicode = Integer.parseInt(str.substring(index, to), radix);
					}
					catch (NumberFormatException e)
					{
						// bogus # entity
						from++;

						continue;
					}

					// we have a &#123; style Unicode entity!
					if (buf == null)
					{
						// The buffer is created only once an entity decodes, so input without
						// entities returns the same instance.
						buf = new StringBuffer(len);
					}

					// Ending at from - 1 drops the '&' itself.
					buf.append(str.substring(lastnonentity, from - 1)); // copy non-entity chars

					// Within the 6-character limit, "&#99999;" parses but is dropped because it
					// exceeds 0xFFFF.
					if (unicode <= 0xFFFF)
					{
						buf.append((char)unicode);
					}

					// continue right after the ';' and start a new non-entity segment there
					to++;
					lastnonentity = from = to;

					continue lookahead;
				}

				// try to decode text entity
				String ref = (String)lookupMap.get(str.substring(from, to));

				if (ref == null)
				{
					// not recognized - not a real entity
					from++;

					continue;
				}

				// we got an entity reference
				if (buf == null)
				{
					buf = new StringBuffer(len);
				}

				buf.append(str.substring(lastnonentity, from - 1)).append(ref);
				to++;
				lastnonentity = from = to;
			}

			if (buf != null)
			{
				return buf.append(str.substring(lastnonentity, len)).toString();
			}

			return str;
		}

		return str;
	}
}
