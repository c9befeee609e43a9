package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messages.personalalarm.AlarmReason;

/**
 * Pre-alarm request with code "A". It is the only message here whose OK response echoes back the
 * alarmId.
 */
public class PreAlarmMessage extends et.cqnl.mobile.messagehandling.MessageBase
{
	
	public PreAlarmMessage()
	{
		this(new et.cqnl.mobile.messagehandling.MessageContextBase());
	}
	
	public PreAlarmMessage(et.cqnl.mobile.messagehandling.MessageContextBase context)
	{
		super("1", "A", context, new Direction(Direction.TOSERVER));
	}
	
	/**
	* Represents the OK response for this request.
	*/
	public static class OKResponse extends et.cqnl.mobile.messagehandling.ResponseBase
	{
		public OKResponse(et.cqnl.mobile.messagehandling.MessageContextBase context)
		{
			super("1", "A.OKResponse", context, new Direction(Direction.TOSERVER));
		}
		
	
		
		/**
		 * Serialized under key "a", the same key the request uses for its own alarmId.
		 */
		private String alarmId = "";
		
		/**
		* Sets the structural parameter AlarmId.
		* 
		* @param value The value for AlarmId
		*/
		public void setAlarmId(String value)
		{
			alarmId = value;
		}
	
		/**
		* Retrieves the structural parameter AlarmId.
		* 
		* @return The value for AlarmId
		*/
		public String getAlarmId() {
			return alarmId;
		}
			
		
		/**
	 	* The constructor with parameters sets all the parameters of the OKResponse
		*/
		public OKResponse(
				String alarmId
				)
		{
			this(new et.cqnl.mobile.messagehandling.MessageContextBase());
				
			this.alarmId = alarmId;
		}
		
		/**
	 	* The constructor with parameters sets all the parameters of the OKResponse
		*/
		public OKResponse(
				et.cqnl.mobile.messagehandling.MessageContextBase context,
				String alarmId
				)
		{
			this(context);
				
			this.alarmId = alarmId;
		}
		
		@Override
		protected void serializeParameters(et.cqnl.mobile.messagehandling.ISerializingBaseContext serializingContext)
		{
			
	
			this.alarmId = serializingContext.serialize("a", this.alarmId);
				}
		
		@Override
		public String getMessageType() {
			return "PersonalAlarmServer.PreAlarm.OKResponse";
		}
	
		@Override
		public et.cqnl.mobile.messagehandling.ResponseBase handle(IServerHandler handler)
		{
			// A null handler fails here with a named argument.
			if (handler == null) { throw new IllegalArgumentException("handler"); }
	
			handler.handle(this);
			return null;
		}
	}

	
	/**
	* Represents the not-authorized response to this message.
	*/
	public static class NotAuthorizedResponse extends et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase
	{
		public NotAuthorizedResponse(et.cqnl.mobile.messagehandling.MessageContextBase context)
		{
			super("1", "A", context, new Direction(Direction.TOSERVER));
		}
	
		
		@Override
		public String getMessageType() {
			return "PersonalAlarmServer.PreAlarm.NotAuthorizedResponse";
		}
		
		@Override
		public et.cqnl.mobile.messagehandling.ResponseBase handle(IServerHandler handler)
		{
			if (handler == null) { throw new IllegalArgumentException("handler"); }
	
			handler.handle(this);
			return null;
		}
	}
	
	/**
	* Represents the exception response for this request.
	*/
	public static class ExceptionResponse extends et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase
	{
		ExceptionResponse(et.cqnl.mobile.messagehandling.MessageContextBase context, java.lang.Exception e)
		{
			super("1", "A", context, new Direction(Direction.TOSERVER), e);
		}
	
		public ExceptionResponse(et.cqnl.mobile.messagehandling.MessageContextBase context)
		{
			super("1", "A", context, new Direction(Direction.TOSERVER));
		}
	
	
		@Override
		public String getMessageType() {
			return "PersonalAlarmServer.PreAlarm.ExceptionResponse";
		}
		
		@Override
		public et.cqnl.mobile.messagehandling.ResponseBase handle(IServerHandler handler)
		{
			if (handler == null) { throw new IllegalArgumentException("handler"); }
	
			handler.handle(this);
			return null;
		}
	}
	
	@Override
	public String getMessageType() {
		return "PersonalAlarmServer.PreAlarm";
	}
	
	private String alarmId = "";
	/**
	* Sets the parameter AlarmId.
	* 
	* @param value The value for AlarmId
	*/
	public void setAlarmId(String value)
	{
		alarmId = value;
	}
	/**
	* Retrieves the parameter AlarmId.
	* 
	* @return The value for AlarmId
	*/
	public String getAlarmId() {
		return alarmId;	
	}
	
	/**
	 * Kept as text. The constructors store AlarmReason.toString(), but the setter accepts any
	 * string, so the value is not limited to AlarmReason names.
	 */
	private String reason = "";
	/**
	* Sets the parameter Reason, the reason for the alarm.
	* 
	* @param value The value for Reason
	*/
	public void setReason(String value)
	{
		reason = value;
	}
	/**
	* Retrieves the parameter Reason, the reason for the alarm.
	* 
	* @return The value for Reason
	*/
	public String getReason() {
		return reason;	
	}
		
        
	
	/**
	 * The constructor with parameters sets all the parameters of the PreAlarm message
	 */
	public PreAlarmMessage(
			String alarmId,
			AlarmReason reason
			)
	{
		this(new et.cqnl.mobile.messagehandling.MessageContextBase());
		this.alarmId = alarmId;
		// A null reason throws NullPointerException here, during construction.
		this.reason = reason.toString();
	}

	/**
	 * The constructor with parameters sets all the parameters of the PreAlarm message
	 */
	public PreAlarmMessage(
			et.cqnl.mobile.messagehandling.MessageContextBase context,
			String alarmId,
			AlarmReason reason
			)
	{
		this(context);
		this.alarmId = alarmId;
		// A null reason throws NullPointerException here as well.
		this.reason = reason.toString();
	}

	@Override
	protected void serializeParameters(
			ISerializingBaseContext serializingContext) {
		this.alarmId = serializingContext.serialize("a", this.alarmId);
		// Keys "a" and "b" name the fields in the serialized form. Each field is replaced by the
		// context's return value.
		this.reason = serializingContext.serialize("b", this.reason);
	}

	
	public OKResponse createOKResponse()
	{
		// Copies alarmId into the reply so it names the same alarm. A later setAlarmId on this
		// request does not reach a response that already exists.
		OKResponse response = new OKResponse(this.context);
	
		
		response.setAlarmId(this.alarmId);
		return response;
	}
	
	@Override
	public AbstractExceptionResponseBase createExceptionResponse(java.lang.Exception e)
	{
		return new ExceptionResponse(this.context, e);
	}
	
	
	}
