/*
 * Forward-only cursor over a message string. expect, getStringTo and getStringOfLength consume
 * text and advance the index, while hasNextToken only looks ahead. Reading contexts share one
 * instance, so nested parts continue where the previous read stopped.
 */
package et.cqnl.mobile.messagehandling;

public class StringTokenizer
{
	private String      tokenString;
	private int         index;

	public StringTokenizer(String tokenString)
		throws IllegalArgumentException
	{
		if( tokenString == null )
			throw new IllegalArgumentException("message");

		this.tokenString = tokenString;
		this.index = 0;
	}

	public int getIndex()
	{
		return index;
	}

	public void expect(String t)
		throws IllegalArgumentException
	{
		if( !hasNextToken(t) )
			throw new IllegalArgumentException("Missing '" + t + "' token in message string");
		index += t.length();
	}

	public boolean hasNextToken(String t)
		throws IllegalArgumentException
	{
		if( t == null )
			throw new IllegalArgumentException("token");

		// The length check comes first so substring can't run past the end of the text.
		if( index + t.length() <=  tokenString.length()
				&& tokenString.substring(index, index + t.length()).equals(t) )
			return true;

		return false;
	}

	public String getStringTo(String delimiter)
		throws IllegalArgumentException, RuntimeException
	{
		if( delimiter == null )
			throw new IllegalArgumentException("delimiter");

		// The search starts at the cursor; for "ab|cd|" at index 0 the delimiter is at 2, "ab" is
		// returned and the index becomes 3.
		int delimiterIndex = tokenString.indexOf(delimiter, index);
		if(delimiterIndex == -1)
		  throw new RuntimeException("Unexpected end of message string encountered");
		
		String s = getStringOfLength(delimiterIndex - index);
		// Can't fail here, because the delimiter was just found at the new index.
		expect(delimiter);
		return s;
	}

	public String getStringOfLength(int length)
		throws IllegalArgumentException
	{
		if( length < 0 )
			throw new IllegalArgumentException("Illegal length");

		// Running past the end throws RuntimeException, not IllegalArgumentException.
		if( index + length > tokenString.length() )
		  throw new RuntimeException("Unexpected end of message string encountered");

		String s = tokenString.substring(index, index + length);
		index += length;
		return s;
	}
}
