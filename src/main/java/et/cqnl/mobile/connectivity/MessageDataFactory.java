package et.cqnl.mobile.connectivity;

import et.cqnl.mobile.messages.personalalarm.AlarmReason;
import et.cqnl.mobile.messages.personalalarm.AlarmResult;

import java.util.Date;
import java.util.Vector;

public abstract class MessageDataFactory
{
	public abstract MessageData createStatusMessage(String id, Vector statuses);
	
	public abstract MessageData createRegisterMessage(String id, String name, String fingerprint, String appId, String appVersion, Vector parameters);
	
	public abstract MessageData createUnRegisterMessage(String id);
	
	public abstract MessageData createLoggingChunkMessage(String id, String appId, String fingerprint, int totalChunks, int chunk, String data);

	public abstract MessageData createPreAlarmMessage(String id, String pinNr, AlarmReason reason);

	public abstract MessageData createAlarmMessage(String id, String pinNr, AlarmReason reason);

	public abstract MessageData createResetAlarmMessage(String id, String pinNr, AlarmResult result);

    public abstract MessageData createLocationMessage(String id, double latitude, double longitude, double accuracy, String debugInfo);

    public abstract MessageData createBatteryStatusMessage(String id, boolean charging, int percentage);
	
	public abstract MessageData createConversationStartedMessage(String id, String fingerprint, String appPackage, String sessionId, Date start);
	
	public abstract MessageData createConversationEndedMessage(String id, String fingerprint, String appPackage, String sessionId, Date start, Date end);

	/**
	 * Session calls this only with a non-null buffer and a length above zero, and casts every
	 * element of the result to MessageData, so nothing else may be added.
	 */
	protected abstract Vector createMessages(byte[] data, int length);
	
	public abstract String getMessageProtocolVersion();
}
