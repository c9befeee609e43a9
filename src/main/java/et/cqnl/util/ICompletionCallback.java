package et.cqnl.util;

/**
 * Told once when an asynchronous operation ends, with its result (which may be null).
 */
public interface ICompletionCallback<T>
{
	void done(T result);
}
