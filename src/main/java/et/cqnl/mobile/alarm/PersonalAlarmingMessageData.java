/*
 * Wraps one alarm-protocol message as session data in either direction. Incoming data holds raw
 * bytes and is turned into a message by process, which dispatches it to the server or device
 * handler according to its direction and wraps any response for sending back. Outgoing data is
 * built from a message object that is serialized to text and then transformed by the interpreter
 * with the protocol version and device id.
 */
package et.cqnl.mobile.alarm;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.connectivity.DataInterpreter;
import et.cqnl.mobile.connectivity.MessageData;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageCreateException;
import et.cqnl.mobile.messagehandling.MessageDeserializeException;
import et.cqnl.mobile.messagehandling.ResponseBase;
import et.cqnl.mobile.messagehandling.ResponseDeserializeException;
import et.cqnl.mobile.messagehandling.TextSerializingContext;
import et.cqnl.mobile.messagehandling.UnsupportedException;
import et.cqnl.mobile.messages.personalalarm.MessageFactory;

import java.io.UnsupportedEncodingException;

public final class PersonalAlarmingMessageData extends MessageData 
{
	// - Private fields	------------------------------------------------------------------------
	private String deviceId; // Only used for outgoing messages
	private static final String TAG = "PersonalAlarmingMessageData";

	
	// - Construction and initialization ----------------------------------------------------------
	
	PersonalAlarmingMessageData(String deviceId, byte[] messageData)
    {
		super(null, messageData, false); // isRequest==false because all incoming messages are indications
        this.deviceId = deviceId;
    }

    /**
     * The payload is the interpreter's transform of the message's text form, given the factory's
     * protocol version and the supplied device id.
     */
    PersonalAlarmingMessageData(DataInterpreter interpreter, String deviceId, MessageBase message)
    {
            super(message.getId(), null, !(message instanceof ResponseBase)); // message's isRequest == !isRespose
            
            // Serialize the message to its text representation
            StringBuffer sb = new StringBuffer();
            message.serialize(new TextSerializingContext(sb));
    		messageData = interpreter.transform(MessageFactory.protocolVersion(), deviceId, sb.toString());
    }

	// - Public methods	------------------------------------------------------------------------
	public MessageData process(DataInterpreter dataInterpreter)
    {
		// Returns null when the bytes cannot be decoded or parsed, when handling throws one of the
		// caught exceptions, or when the handler gives no response. The id field is set from the
		// parsed message before handling, so the caller can return it even when no response
		// results.
		MessageBase messageBase = null;
    	ResponseBase responseBase = null;
    	try
    	{
    		// create the message
    		final MessageFactory factory = new MessageFactory();
    		String data;
			// Decodes the raw bytes as UTF-8 before parsing.
			data = new String(messageData, "UTF8");		
			messageBase = factory.createMessage(data);
			
            RuntimeController.getInstance().debugLog(TAG, String.format("Processing message. Interface: %s, Direction: %s, MessageType: %s, MessageName: %s, MessageId: %s", 
					messageBase.getInterfaceName(), messageBase.getInterfaceDirection(), messageBase.getMessageType(), messageBase.getName(), messageBase.getId()));
			
	    	// set message id
	    	id = messageBase.getId();
			
			// create the response object
			if (messageBase != null){
				// Messages marked as going to the server go to the server handler; all others go
				// to PersonalAlarmingDeviceHandler.
				if (messageBase.getInterfaceDirection().equals(new Direction(Direction.TOSERVER))){
					// handle with the server handler
					responseBase = messageBase.handle(new PersonalAlarmingServerHandler());
				}
				else{
					// handle with the device handler
					responseBase = messageBase.handle(new PersonalAlarmingDeviceHandler());
				}
			}
			
		} catch (MessageCreateException e) {
			responseBase = null;
		} catch (ResponseDeserializeException e) {
			responseBase = null;
		} catch (MessageDeserializeException e) {
			responseBase = null;
		} catch (UnsupportedException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		
		// send response if applicable
		MessageData returnData = null;
		if (responseBase != null){
			// The reply reuses this data's device id and is encoded with the interpreter passed to
			// process.
			returnData = new PersonalAlarmingMessageData(dataInterpreter, deviceId, responseBase);	
		}
		return returnData;
    }
}
