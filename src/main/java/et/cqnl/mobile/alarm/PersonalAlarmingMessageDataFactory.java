/*
 * Builds outgoing personal-alarm messages for the server and hands received raw bytes to a data
 * interpreter. Each create method builds one typed message object from its arguments and passes
 * it, with the target device id, to serializeMessage. That method logs the message's interface,
 * direction, type, name and id and wraps everything in a PersonalAlarmingMessageData. The
 * interpreter given to the constructor is the only state the methods share: createMessages uses it
 * to parse received bytes, and it goes along with every outgoing message. The reported protocol
 * version comes from the personal alarm MessageFactory.
 */
package et.cqnl.mobile.alarm;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.connectivity.DataInterpreter;
import et.cqnl.mobile.connectivity.MessageData;
import et.cqnl.mobile.connectivity.MessageDataFactory;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messages.personalalarm.AlarmReason;
import et.cqnl.mobile.messages.personalalarm.AlarmResult;
import et.cqnl.mobile.messages.personalalarm.MessageFactory;
import et.cqnl.mobile.messages.personalalarm.toserver.AlarmMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.AlarmResetMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.BatteryStatusMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.ConversationEndedMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.ConversationStartedMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.LocationMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.LoggingChunkMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.PreAlarmMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.RegisterMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.StatusMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.UnRegisterMessage;

import java.util.Date;
import java.util.Vector;

/**
 *
 * This class is used to create messages
 */
public final class PersonalAlarmingMessageDataFactory extends MessageDataFactory {

	/**
	 * The same instance parses incoming bytes in createMessages and is attached to every outgoing
	 * message in serializeMessage, so both directions use one interpreter.
	 */
	private DataInterpreter interpreter;
	
	private static final String TAG = "PersonalAlarmingMessageDataFactory";
	
	public PersonalAlarmingMessageDataFactory(DataInterpreter interpreter) {
		this.interpreter = interpreter;
	}
	
	
	@Override
	protected final Vector createMessages(byte[] buffer, int size) {
		// Received bytes are passed unchanged to the interpreter; the factory adds no parsing,
		// filtering or logging of its own.
		return this.interpreter.createMessages(buffer, size);
	}

	@Override
	public MessageData createPreAlarmMessage(String deviceId, String alarmId, AlarmReason alarmReason) {
		PreAlarmMessage preAlarm = new PreAlarmMessage(alarmId, alarmReason);
		return serializeMessage(deviceId, preAlarm);
	}
	
	@Override
	public MessageData createAlarmMessage(String deviceId, String alarmId, AlarmReason alarmReason) {
		RuntimeController.getInstance().debugLog(TAG, String.format("Creating alarm message. AlarmId: %s", alarmId));
		// The last three fields of the alarm message are always sent as null from this factory;
		// only the alarm id and reason are filled in.
		AlarmMessage alarm = new AlarmMessage(alarmId, alarmReason, null,null,null);
		return serializeMessage(deviceId, alarm);
	}
	
	@Override
	public MessageData createRegisterMessage(String deviceId , String appVersion, String configHash, String peripheralSerialNumber, String peripheralBluetoothAddress, Vector additionalInfo) {
		// The three fields after the Bluetooth address are sent as empty strings, not null.
		RegisterMessage registerMessage = new RegisterMessage(appVersion, configHash, peripheralSerialNumber, peripheralBluetoothAddress, "", "", "", additionalInfo);
		return serializeMessage(deviceId, registerMessage);
	}
	
	@Override
	public MessageData createResetAlarmMessage(String deviceId, String alarmId, AlarmResult result) {
		AlarmResetMessage alarmReset = new AlarmResetMessage(alarmId, result);
		return serializeMessage(deviceId, alarmReset);
	}
	
	@Override
	public MessageData createLoggingChunkMessage(String deviceId, String taskId, String logName, int chunkNumber, int numberOfChunks, String payload) {
		// The chunk number and count let the server put a logging upload split over several
		// chunks back together.
		LoggingChunkMessage loggingChunk = new LoggingChunkMessage(taskId, logName, chunkNumber, numberOfChunks, payload);
		return serializeMessage(deviceId, loggingChunk);
	}

	@Override
	public MessageData createConversationStartedMessage(String deviceId, String conversationId, String callerId,
			String alarmId, Date start) {
		ConversationStartedMessage message = new ConversationStartedMessage(conversationId, callerId, alarmId, start);
		return serializeMessage(deviceId, message);
	}

	@Override
	public MessageData createConversationEndedMessage(String deviceId, String conversationId, String callerId,
			String alarmId, Date start, Date end) {
		ConversationEndedMessage message = new ConversationEndedMessage(conversationId, callerId, alarmId, start, end);
		return serializeMessage(deviceId, message);
	}

	@Override
	public MessageData createBatteryStatusMessage(String deviceId, boolean isPluggedIn, int batteryPercentage) {
		BatteryStatusMessage message = new BatteryStatusMessage(isPluggedIn, batteryPercentage);
		return serializeMessage(deviceId, message);
	}
	
	@Override
	public MessageData createStatusMessage(String deviceId, Vector statuses) {
		StatusMessage message = new StatusMessage(statuses);
		return serializeMessage(deviceId, message);
	}
	
	@Override
	public MessageData createUnRegisterMessage(String deviceId) {
		// The message carries no fields of its own; the device id given to serializeMessage
		// identifies which device unregisters.
		UnRegisterMessage message = new UnRegisterMessage();
		return serializeMessage(deviceId, message);
	}
	
	@Override
	public MessageData createLocationMessage(String deviceId, double latitude, double longitude, double accuracy, String alarmId) {
		// The timestamp is taken here with new Date(), so it records when this message object was
		// built, not when the position was measured.
		LocationMessage message = new LocationMessage(latitude, longitude, accuracy, alarmId, new Date());
		return serializeMessage(deviceId, message);
	}

	private MessageData serializeMessage(String deviceId, MessageBase messageObject) {
		// The log line reads its values from the message object itself, so every outgoing message
		// is traced the same way whatever its type.
		RuntimeController.getInstance().debugLog(TAG,String.format("Creating message. Interface: %s, Direction: %s, MessageType: %s, MessageName: %s, MessageId: %s", messageObject.getInterfaceName(), messageObject.getInterfaceDirection(), messageObject.getMessageType(), messageObject.getName(), messageObject.getId()));
		// Each outgoing message pairs the target device id with the message object and this
		// factory's interpreter.
		return new PersonalAlarmingMessageData(
				this.interpreter,
				deviceId,
				messageObject
		);
	}
	
    @Override
    public String getMessageProtocolVersion() {
            // The version string is not held by this class, so it changes only with the personal
            // alarm message definitions.
            return MessageFactory.protocolVersion();
    }
}
