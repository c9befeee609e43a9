package et.cqnl.util;

/**
 * The translation plug-in's name for ISuccessCallback.
 */
public interface ICallback<S, F> extends ISuccessCallback<S, F>
{
}
