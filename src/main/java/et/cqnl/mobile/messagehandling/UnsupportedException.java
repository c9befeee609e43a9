/*
 * Checked exception that carries only a message.
 */
package et.cqnl.mobile.messagehandling;

public class UnsupportedException extends Exception
{
	public UnsupportedException(String message)
	{
		super(message);
	}
}
