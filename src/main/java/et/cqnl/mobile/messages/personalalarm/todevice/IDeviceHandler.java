/*
 * Declares the device-side callbacks: one handle overload for each request type in this package,
 * each returning that request's success reply, plus a void overload for not-authorized replies.
 * Each request's handle method calls its matching overload.
 */
package et.cqnl.mobile.messages.personalalarm.todevice;

import et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase;
import et.cqnl.mobile.messagehandling.IHandler;

public interface IDeviceHandler extends IHandler
{

	public AlarmResetMessage.OKResponse handle( AlarmResetMessage pMessage );

	public ConfigureMessage.OKResponse handle( ConfigureMessage pMessage );

	public GetLogMessage.OKResponse handle( GetLogMessage pMessage );

	public GetStatusMessage.OKResponse handle( GetStatusMessage pMessage );

	public UpdateSafeBeaconsMessage.OKResponse handle( UpdateSafeBeaconsMessage pMessage );

	public UpgradeMessage.OKResponse handle( UpgradeMessage pMessage );



	public void handle(AbstractNotAuthorizedResponseBase pMessage );

}
