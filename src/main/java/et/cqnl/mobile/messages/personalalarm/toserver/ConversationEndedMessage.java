/*
 * Tells the server that a conversation belonging to an alarm has ended, carrying the conversation,
 * caller and alarm identifiers with its start and end times, and defines the responses that answer
 * it. serializeParameters moves the five fields through an ISerializingBaseContext under keys a to
 * e. createOKResponse and createExceptionResponse build their replies on the message's own
 * context; the OK response has no fields. Each response passes itself to an IServerHandler through
 * handle.
 */
package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;

import java.util.Date;

/**
 * 
 * Message sent to inform the server that the conversation is ended
 * 
 */
public class ConversationEndedMessage extends MessageBase
{
	/**
	 * Identifier for the conversation
	 */
	private String conversationId = "";
		
	/**
	 * Identifier used to identify the caller
	 */
	private String callerId = "";
		
	/**
	 * Identifier of the Alarm the conversation belongs to
	 */
	private String alarmId = "";
		
	/**
	 * Time from when the conversation was started
	 */
	private Date startTimeStamp = new Date();
		
	/**
	 * Time from when the conversation ended
	 */
	private Date endTimestamp = new Date();
	
	/**
	 *
 	 * Default constructor
	 */
	public ConversationEndedMessage()
	{
		// Uses a new MessageContextBase and leaves the defaults: empty identifiers, with both
		// start and end set when the object is created, so a message sent without setting them
		// reports nearly equal times.
		this(new MessageContextBase());
	}
	
	public ConversationEndedMessage(MessageContextBase context)
	{
		// Fixes the values "1" and "E" and the to-server direction; the nested responses repeat
		// "E", and OKResponse uses "E.OKResponse".
		super("1", "E", context, new Direction(Direction.TOSERVER));
	}
	
	public ConversationEndedMessage(String conversationId, String callerId, String alarmId, Date startTimeStamp, Date endTimestamp)
	{
		// Chaining first sets the context and protocol values; the assignments then overwrite
		// every default.
		this(new MessageContextBase());
		
		this.conversationId = conversationId;
		this.callerId = callerId;
		this.alarmId = alarmId;
		// Both Date objects are kept by reference, so changing the caller's Date afterwards
		// changes this message.
		this.startTimeStamp = startTimeStamp;
		this.endTimestamp = endTimestamp;
	}

	public ConversationEndedMessage(MessageContextBase context, String conversationId, String callerId, String alarmId, Date startTimeStamp, Date endTimestamp)
	{
		// Same as the other constructor, but with the caller's context instead of a new one.
		this(context);
		
		this.conversationId = conversationId;
		this.callerId = callerId;
		this.alarmId = alarmId;
		this.startTimeStamp = startTimeStamp;
		this.endTimestamp = endTimestamp;
	}
	
	public void setConversationId(String conversationId)
	{
		this.conversationId = conversationId;
	}
	
	public String getConversationId()
	{
		return this.conversationId;
	}
	
	public void setCallerId(String callerId)
	{
		this.callerId = callerId;
	}
	
	public String getCallerId()
	{
		return this.callerId;
	}
	
	public void setAlarmId(String alarmId)
	{
		this.alarmId = alarmId;
	}
	
	public String getAlarmId()
	{
		return this.alarmId;
	}
	
	public void setStartTimeStamp(Date startTimeStamp)
	{
		this.startTimeStamp = startTimeStamp;
	}
	
	public Date getStartTimeStamp()
	{
		// Returns the stored Date itself, not a copy; changing it changes what gets serialized.
		return this.startTimeStamp;
	}
	
	public void setEndTimestamp(Date endTimestamp)
	{
		this.endTimestamp = endTimestamp;
	}
	
	public Date getEndTimestamp()
	{
		return this.endTimestamp;
	}
	
	public OKResponse createOKResponse()
	{
		// The reply shares this message's context and has no values to fill in.
		return new OKResponse(this.context);
	}
	
	@Override
	public AbstractExceptionResponseBase createExceptionResponse(Exception messageException)
	{
		// Wraps the exception with this message's context through the package-access constructor
		// of ExceptionResponse.
		return new ExceptionResponse(this.context, messageException);
	}
	
	@Override
	protected void serializeParameters(ISerializingBaseContext context)
	{
		// Each field takes the value the context returns, so after the call it holds whatever the
		// context decided. Keys a to e name the fields in serialized form; changing a key changes
		// where that field is written or read.
		this.conversationId = context.serialize("a", this.conversationId);
		this.callerId = context.serialize("b", this.callerId);
		this.alarmId = context.serialize("c", this.alarmId);
		this.startTimeStamp = context.serialize("d", this.startTimeStamp);
		this.endTimestamp = context.serialize("e", this.endTimestamp);
	}
	
	@Override
	public String getMessageType() 
	{
		return "PersonalAlarmServer.ConversationEnded";
	}
	
///////////////////////////////////////////////////////////////////////////////////////////
// Responses
///////////////////////////////////////////////////////////////////////////////////////////


	public static class ExceptionResponse extends AbstractExceptionResponseBase
	{
		/**
		 * Package access: outside this package this response is made through
		 * createExceptionResponse.
		 */
		ExceptionResponse(MessageContextBase context, Exception messageException)
		{
			super("1", "E", context, new Direction(Direction.TOSERVER), messageException);
		}
		
		public ExceptionResponse(MessageContextBase context)
		{
			super("1", "E", context, new Direction(Direction.TOSERVER));
		}

		@Override
		public ResponseBase handle(IServerHandler handler)
		{
			// A null handler is rejected first; handler.handle(this) selects the overload for this
			// nested type, and the method always returns null.
			if(handler == null) throw new IllegalArgumentException("handler");
		
			handler.handle(this);
			
			return null;
		}
		
		@Override
		public String getMessageType() 
		{
			return "PersonalAlarmServer.ConversationEnded.ExceptionResponse";
		}
	}

	public static class NotAuthorizedResponse extends AbstractNotAuthorizedResponseBase
	{
		public NotAuthorizedResponse(MessageContextBase context)
		{
			super("1", "E", context, new Direction(Direction.TOSERVER));
		}

		@Override
		public ResponseBase handle(IServerHandler handler)
		{
			// Same dispatch as ExceptionResponse.handle, using the overload for
			// NotAuthorizedResponse.
			if(handler == null) throw new IllegalArgumentException("handler");
		
			handler.handle(this);
			
			return null;
		}
		
		@Override
		public String getMessageType() 
		{
			return "PersonalAlarmServer.ConversationEnded.NotAuthorizedResponse";
		}
	}

	public static class OKResponse extends ResponseBase
	{
		public OKResponse(MessageContextBase context)
		{
			// Uses "E.OKResponse" where the message and its other responses use "E".
			super("1", "E.OKResponse", context, new Direction(Direction.TOSERVER));
		}

		/**
		 * Left empty because this response carries no values of its own.
		 */
		@Override
		protected void serializeParameters(ISerializingBaseContext context)
		{
		}

		@Override
		public ResponseBase handle(IServerHandler handler)
		{
			// Dispatches to the handler overload for OKResponse after the null check; always
			// returns null.
			if(handler == null) throw new IllegalArgumentException("handler");
		
			handler.handle(this);
			
			return null;
		}
		
		@Override
		public String getMessageType() 
		{
			return "PersonalAlarmServer.ConversationEnded.OKResponse";
		}
	}
}
