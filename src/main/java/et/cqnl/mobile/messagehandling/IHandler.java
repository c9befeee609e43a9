/*
 * Empty marker interface; it declares no methods.
 */
package et.cqnl.mobile.messagehandling;

public interface IHandler
{
}
