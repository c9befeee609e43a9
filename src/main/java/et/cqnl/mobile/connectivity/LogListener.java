/*
 * Logging sink with three levels; Session uses a no-op one until another is registered.
 */
package et.cqnl.mobile.connectivity;

public interface LogListener
{
	void info(String message);

	void debug(String message);

	void error(String message);

	void error(String message, Exception e);
}
