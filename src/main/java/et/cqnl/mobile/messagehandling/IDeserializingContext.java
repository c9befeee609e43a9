/*
 * Marker type for contexts that read a message; it adds nothing to the base contract.
 */
package et.cqnl.mobile.messagehandling;

public interface IDeserializingContext extends ISerializingBaseContext
{
}
