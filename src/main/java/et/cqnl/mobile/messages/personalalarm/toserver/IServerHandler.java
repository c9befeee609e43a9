/*
 * Receives every kind of reply to messages bound for the server. There is one handle overload for
 * each concrete reply type, and each reply's handle method calls handler.handle(this). Java
 * chooses the overload at compile time from the reply's static type. Seventeen message classes
 * each get an OK and an exception overload, and all not-authorized replies share a single
 * overload, so an implementer must supply all thirty-five.
 */
package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase;
import et.cqnl.mobile.messagehandling.IHandler;

public interface IServerHandler extends IHandler
{
	
	public void handle(RegisterMessage.OKResponse response);
	public void handle(RegisterMessage.ExceptionResponse response);
	
	public void handle(UnRegisterMessage.OKResponse response);
	public void handle(UnRegisterMessage.ExceptionResponse response);
	
	public void handle(AlarmMessage.OKResponse response);
	public void handle(AlarmMessage.ExceptionResponse response);
	
	public void handle(PreAlarmMessage.OKResponse response);
	public void handle(PreAlarmMessage.ExceptionResponse response);
	
	public void handle(CellTowersMessage.OKResponse response);
	public void handle(CellTowersMessage.ExceptionResponse response);
	
	public void handle(BeaconsMessage.OKResponse response);
	public void handle(BeaconsMessage.ExceptionResponse response);
	
	public void handle(StatusMessage.OKResponse response);
	public void handle(StatusMessage.ExceptionResponse response);
	
	public void handle(AlarmResetMessage.OKResponse response);
	public void handle(AlarmResetMessage.ExceptionResponse response);
	
	public void handle(LocationMessage.OKResponse response);
	public void handle(LocationMessage.ExceptionResponse response);
	
	public void handle(ActiveOperatingModeMessage.OKResponse response);
	public void handle(ActiveOperatingModeMessage.ExceptionResponse response);
	
	public void handle(ConversationEndedMessage.OKResponse response);
	public void handle(ConversationEndedMessage.ExceptionResponse response);
	
	public void handle(ConversationStartedMessage.OKResponse response);
	public void handle(ConversationStartedMessage.ExceptionResponse response);
	
	public void handle(BatteryStatusMessage.OKResponse response);
	public void handle(BatteryStatusMessage.ExceptionResponse response);
	
	public void handle(RegisterPushDeviceMessage.OKResponse response);
	public void handle(RegisterPushDeviceMessage.ExceptionResponse response);
	
	public void handle(SmartRemoteMessage.OKResponse response);
	public void handle(SmartRemoteMessage.ExceptionResponse response);
	
	/**
	 * A new message type needs its own pair of overloads here, or its replies'
	 * handler.handle(this) calls will not compile.
	 */
	public void handle(GetGpsSatelliteDataMessage.OKResponse response);
	public void handle(GetGpsSatelliteDataMessage.ExceptionResponse response);
	
	public void handle(LoggingChunkMessage.OKResponse response);
	public void handle(LoggingChunkMessage.ExceptionResponse response);
	
	/**
	 * Every message's NotAuthorizedResponse lands here. To tell them apart, use getMessageType,
	 * which each of those classes overrides.
	 */
	public void handle(AbstractNotAuthorizedResponseBase response);
	
}
