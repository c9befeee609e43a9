package et.cqnl.mobile.messagehandling;

/**
 * Marker for contexts that write values out.
 */
public interface ISerializingContext extends ISerializingBaseContext
{
}
