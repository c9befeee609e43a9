package et.cqnl.io;

import java.io.Reader;

/**
 * Line reader of the HTTP senders: java.io.BufferedReader under the name they import.
 */
public class BufferedReader extends java.io.BufferedReader
{
	public BufferedReader(Reader in)
	{
		super(in);
	}
}
