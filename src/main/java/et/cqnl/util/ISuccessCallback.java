package et.cqnl.util;

/**
 * The outcome of an asynchronous operation: success with its result, or failure with what is known.
 */
public interface ISuccessCallback<S, F>
{
	void success(S data);

	void failed(F data);
}
