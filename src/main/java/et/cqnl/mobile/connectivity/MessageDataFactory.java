/*
 * Declares the protocol-specific builders that turn call data into outgoing MessageData, one
 * method per message kind, plus the parser for received bytes. A Session holds one factory. Its
 * signalDataAvailable passes each received buffer to createMessages, casts every element of the
 * returned Vector to MessageData and hands it to the listener.
 */
package et.cqnl.mobile.connectivity;

import et.cqnl.mobile.messages.personalalarm.AlarmReason;
import et.cqnl.mobile.messages.personalalarm.AlarmResult;

import java.util.Date;
import java.util.Vector;

public abstract class MessageDataFactory
{
	public abstract MessageData createStatusMessage(String deviceId, Vector statuses);
	
	public abstract MessageData createRegisterMessage(String deviceId, String appVersion, String configHash, String peripheralSerialNumber, String peripheralBluetoothAddress, Vector additionalInfo);
	
	public abstract MessageData createUnRegisterMessage(String deviceId);
	
	public abstract MessageData createLoggingChunkMessage(String deviceId, String taskId, String logName, int chunkNumber, int numberOfChunks, String payload);

	public abstract MessageData createPreAlarmMessage(String deviceId, String alarmId, AlarmReason reason);

	public abstract MessageData createAlarmMessage(String deviceId, String alarmId, AlarmReason reason);

	public abstract MessageData createResetAlarmMessage(String deviceId, String alarmId, AlarmResult result);

    public abstract MessageData createLocationMessage(String deviceId, double latitude, double longitude, double accuracy, String alarmId);

    public abstract MessageData createBatteryStatusMessage(String deviceId, boolean charging, int percentage);
	
	public abstract MessageData createConversationStartedMessage(String deviceId, String conversationId, String callerId, String alarmId, Date start);
	
	public abstract MessageData createConversationEndedMessage(String deviceId, String conversationId, String callerId, String alarmId, Date start, Date end);

	/**
	 * Session calls this with the buffer and its count of valid bytes, and only when the buffer is
	 * non-null and the count is positive. Every returned element must be a MessageData, because
	 * Session casts each one.
	 */
	protected abstract Vector createMessages(byte[] data, int length);
	
	public abstract String getMessageProtocolVersion();
}
