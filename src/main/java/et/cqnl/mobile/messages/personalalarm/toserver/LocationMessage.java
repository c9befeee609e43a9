package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;

/**
 * Server-bound location report with code "K". Its five fields are serialized under keys "a" to
 * "e".
 */
public class LocationMessage extends et.cqnl.mobile.messagehandling.MessageBase
{
	
	public LocationMessage()
	{
		this(new et.cqnl.mobile.messagehandling.MessageContextBase());
	}
	
	public LocationMessage(et.cqnl.mobile.messagehandling.MessageContextBase context)
	{
		super("1", "K", context, new Direction(Direction.TOSERVER));
	}
	
	/**
	* Represents the OK response for this request.
	*/
	public static class OKResponse extends et.cqnl.mobile.messagehandling.ResponseBase
	{
		public OKResponse(et.cqnl.mobile.messagehandling.MessageContextBase context)
		{
			super("1", "K.OKResponse", context, new Direction(Direction.TOSERVER));
		}
		
		@Override
		protected void serializeParameters(et.cqnl.mobile.messagehandling.ISerializingBaseContext serializingContext)
		{
			
		}
		
		@Override
		public String getMessageType() {
			return "PersonalAlarmServer.Location.OKResponse";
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
	* Represents the not-authorized response to this message.
	*/
	public static class NotAuthorizedResponse extends et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase
	{
		public NotAuthorizedResponse(et.cqnl.mobile.messagehandling.MessageContextBase context)
		{
			super("1", "K", context, new Direction(Direction.TOSERVER));
		}
	
		
		@Override
		public String getMessageType() {
			return "PersonalAlarmServer.Location.NotAuthorizedResponse";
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
			super("1", "K", context, new Direction(Direction.TOSERVER), e);
		}
	
		public ExceptionResponse(et.cqnl.mobile.messagehandling.MessageContextBase context)
		{
			super("1", "K", context, new Direction(Direction.TOSERVER));
		}
	
	
		@Override
		public String getMessageType() {
			return "PersonalAlarmServer.Location.ExceptionResponse";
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
		return "PersonalAlarmServer.Location";
	}
	
	/**
	 * A default of 0.0 cannot be told apart from a real zero, so a message whose position was
	 * never set reports 0, 0.
	 */
	private double latitude = 0.0;
	/**
	* Sets the parameter Latitude.
	* 
	* @param value The value for Latitude
	*/
	public void setLatitude(double value)
	{
		latitude = value;
	}
	/**
	* Retrieves the parameter Latitude.
	* 
	* @return The value for Latitude
	*/
	public double getLatitude() {
		return latitude;	
	}
	
	private double longitude = 0.0;
	/**
	* Sets the parameter Longitude.
	* 
	* @param value The value for Longitude
	*/
	public void setLongitude(double value)
	{
		longitude = value;
	}
	/**
	* Retrieves the parameter Longitude.
	* 
	* @return The value for Longitude
	*/
	public double getLongitude() {
		return longitude;	
	}
	
	/**
	 * No unit or range is enforced. Any double, including a negative value or NaN, is kept and
	 * sent as given.
	 */
	private double accuracy = 0.0;
	/**
	* Sets the parameter Accuracy.
	* 
	* @param value The value for Accuracy
	*/
	public void setAccuracy(double value)
	{
		accuracy = value;
	}
	/**
	* Retrieves the parameter Accuracy.
	* 
	* @return The value for Accuracy
	*/
	public double getAccuracy() {
		return accuracy;	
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
	 * Defaults to the moment this object is constructed, not the moment it is sent.
	 */
	private java.util.Date timeStamp = new java.util.Date();
	/**
	* Sets the parameter TimeStamp.
	* 
	* @param value The value for TimeStamp
	*/
	public void setTimeStamp(java.util.Date value)
	{
		// Keeps the caller's Date object itself, so later changes to it show up in this message.
		// Null is accepted.
		timeStamp = value;
	}
	/**
	* Retrieves the parameter TimeStamp.
	* 
	* @return The value for TimeStamp
	*/
	public java.util.Date getTimeStamp() {
		return timeStamp;	
	}
		
        
	
	/**
	 * The constructor with parameters sets all the parameters of the Location message
	 */
	public LocationMessage(
			double latitude,
			double longitude,
			double accuracy,
			String alarmId,
			java.util.Date timeStamp
			)
	{
		// The base constructor runs before these assignments, so it only ever sees the field
		// defaults.
		this(new et.cqnl.mobile.messagehandling.MessageContextBase());
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.alarmId = alarmId;
		this.timeStamp = timeStamp;
	}

	/**
	 * The constructor with parameters sets all the parameters of the Location message
	 */
	public LocationMessage(
			et.cqnl.mobile.messagehandling.MessageContextBase context,
			double latitude,
			double longitude,
			double accuracy,
			String alarmId,
			java.util.Date timeStamp
			)
	{
		this(context);
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.alarmId = alarmId;
		this.timeStamp = timeStamp;
	}

	@Override
	protected void serializeParameters(
			ISerializingBaseContext serializingContext) {
		// Each field takes whatever the context returns. The keys name the fields in the
		// serialized form, so changing one breaks agreement with the reading side.
		this.latitude = serializingContext.serialize("a", this.latitude);
		this.longitude = serializingContext.serialize("b", this.longitude);
		this.accuracy = serializingContext.serialize("c", this.accuracy);
		this.alarmId = serializingContext.serialize("d", this.alarmId);
		this.timeStamp = serializingContext.serialize("e", this.timeStamp);
	}

	
	/**
	 * This OK response carries no data of its own, only the shared context.
	 */
	public OKResponse createOKResponse()
	{
		return new OKResponse(this.context);
	}
	
	@Override
	public AbstractExceptionResponseBase createExceptionResponse(java.lang.Exception e)
	{
		return new ExceptionResponse(this.context, e);
	}
	
	
	}
