/*
 * Carries a to-server report of the cell towers seen by the device for one alarm, with country and
 * network codes, radio type, carrier name and a time stamp, and defines the responses that answer
 * it. serializeParameters moves the seven fields through an ISerializingBaseContext under keys a
 * to g, using CellTowerMessageObjectFactory for the tower Vector. The OK response returns a
 * GeoLocation under key h, built through GeoLocationMessageObjectFactory. Replies made by
 * createOKResponse and createExceptionResponse reuse the message's context, and each response
 * passes itself to an IServerHandler through handle.
 */
package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;
import et.cqnl.mobile.messages.personalalarm.CellTowerMessageObjectFactory;
import et.cqnl.mobile.messages.personalalarm.GeoLocation;
import et.cqnl.mobile.messages.personalalarm.GeoLocationMessageObjectFactory;
import et.cqnl.mobile.messages.personalalarm.RadioType;

import java.util.Date;
import java.util.Vector;

/**
 * 
 * Report of the Cell Towers the device is connected to, used for device location
 * 
 */
public class CellTowersMessage extends MessageBase
{
	/**
	 * Identifier of the Alarm the Cell Towers belong to
	 */
	private String alarmId = "";
		
	/**
	 * The Mobile Country Code, used to identify the mobile network used
	 */
	private int mobileCountryCode = 0;
		
	/**
	 * Mobile Network Code, used to identify the mobile network used in combination with the mobileCountryCode
	 */
	private int mobileNetworkCode = 0;
		
	/**
	 * The type of mobile network in use
	 */
	private String radioType = "";
		
	/**
	 * Mobile Network Carrier Name
	 */
	private String carrier = "";
		
	/**
	 * Collection of Cell Towers
	 */
	private Vector cellTower = new Vector();
		
	/**
	 * Time from when this position information are applicable
	 */
	private Date timeStamp = new Date();
	
	/**
	 *
 	 * Default constructor
	 */
	public CellTowersMessage()
	{
		// Uses a new MessageContextBase and leaves the defaults: both codes 0, empty alarm id,
		// radio type and carrier, an empty tower Vector, and a time stamp equal to the moment of
		// construction.
		this(new MessageContextBase());
	}
	
	public CellTowersMessage(MessageContextBase context)
	{
		// Fixes the values "1" and "O" and the to-server direction; the nested responses repeat
		// "O", and OKResponse uses "O.OKResponse".
		super("1", "O", context, new Direction(Direction.TOSERVER));
	}
	
	public CellTowersMessage(String alarmId, int mobileCountryCode, int mobileNetworkCode, RadioType radioType, String carrier, Vector cellTower, Date timeStamp)
	{
		// Chaining first sets the context and protocol values; the assignments below then replace
		// every default.
		this(new MessageContextBase());
		
		this.alarmId = alarmId;
		this.mobileCountryCode = mobileCountryCode;
		this.mobileNetworkCode = mobileNetworkCode;
		// Only the toString form of the RadioType is kept; a null radioType throws a
		// NullPointerException here.
		this.radioType = radioType.toString();
		this.carrier = carrier;
		// The tower Vector and the Date are kept by reference, not copied, so the caller's later
		// changes to them show up in this message.
		this.cellTower = cellTower;
		this.timeStamp = timeStamp;
	}

	public CellTowersMessage(MessageContextBase context, String alarmId, int mobileCountryCode, int mobileNetworkCode, RadioType radioType, String carrier, Vector cellTower, Date timeStamp)
	{
		this(context);
		
		this.alarmId = alarmId;
		this.mobileCountryCode = mobileCountryCode;
		this.mobileNetworkCode = mobileNetworkCode;
		// Same conversion as the other constructor: the enum becomes its string form, and null
		// fails with a NullPointerException.
		this.radioType = radioType.toString();
		this.carrier = carrier;
		this.cellTower = cellTower;
		this.timeStamp = timeStamp;
	}
	
	public void setAlarmId(String alarmId)
	{
		this.alarmId = alarmId;
	}
	
	public String getAlarmId()
	{
		return this.alarmId;
	}
	
	public void setMobileCountryCode(int mobileCountryCode)
	{
		this.mobileCountryCode = mobileCountryCode;
	}
	
	public int getMobileCountryCode()
	{
		return this.mobileCountryCode;
	}
	
	public void setMobileNetworkCode(int mobileNetworkCode)
	{
		this.mobileNetworkCode = mobileNetworkCode;
	}
	
	public int getMobileNetworkCode()
	{
		return this.mobileNetworkCode;
	}
	
	public void setRadioType(String radioType)
	{
		// Accepts any string, so a value set here need not match a RadioType's toString form.
		this.radioType = radioType;
	}
	
	public String getRadioType()
	{
		return this.radioType;
	}
	
	public void setCarrier(String carrier)
	{
		this.carrier = carrier;
	}
	
	public String getCarrier()
	{
		return this.carrier;
	}
	
	public void setCellTower(Vector cellTower)
	{
		this.cellTower = cellTower;
	}
	
	public Vector getCellTower()
	{
		// Returns the stored Vector itself; changing it changes what serializeParameters writes.
		return this.cellTower;
	}
	
	public void setTimeStamp(Date timeStamp)
	{
		this.timeStamp = timeStamp;
	}
	
	public Date getTimeStamp()
	{
		return this.timeStamp;
	}
	
	public OKResponse createOKResponse()
	{
		// The reply shares this message's context, and its location is null until setLocation is
		// called.
		return new OKResponse(this.context);
	}
	
	@Override
	public AbstractExceptionResponseBase createExceptionResponse(Exception messageException)
	{
		// The exception is wrapped with this message's context through the package-access
		// constructor of ExceptionResponse.
		return new ExceptionResponse(this.context, messageException);
	}
	
	@Override
	protected void serializeParameters(ISerializingBaseContext context)
	{
		// Every field is replaced by the value the context returns, so after the call each holds
		// what the context decided. Keys a to g name the fields in serialized form; changing a key
		// changes where that field is written or read.
		this.alarmId = context.serialize("a", this.alarmId);
		this.mobileCountryCode = context.serialize("b", this.mobileCountryCode);
		this.mobileNetworkCode = context.serialize("c", this.mobileNetworkCode);
		this.radioType = context.serialize("d", this.radioType);
		this.carrier = context.serialize("e", this.carrier);
		// A fresh factory on each call lets the context handle the elements of the tower Vector.
		CellTowerMessageObjectFactory cellTowerFactory = new CellTowerMessageObjectFactory();
		this.cellTower = context.serialize("f", this.cellTower, cellTowerFactory);
		this.timeStamp = context.serialize("g", this.timeStamp);
	}
	
	@Override
	public String getMessageType() 
	{
		return "PersonalAlarmServer.CellTowers";
	}
	
///////////////////////////////////////////////////////////////////////////////////////////
// Responses
///////////////////////////////////////////////////////////////////////////////////////////


	public static class ExceptionResponse extends AbstractExceptionResponseBase
	{
		/**
		 * Package access: code outside this package gets this response through
		 * createExceptionResponse.
		 */
		ExceptionResponse(MessageContextBase context, Exception messageException)
		{
			super("1", "O", context, new Direction(Direction.TOSERVER), messageException);
		}
		
		public ExceptionResponse(MessageContextBase context)
		{
			super("1", "O", context, new Direction(Direction.TOSERVER));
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
			return "PersonalAlarmServer.CellTowers.ExceptionResponse";
		}
	}

	public static class NotAuthorizedResponse extends AbstractNotAuthorizedResponseBase
	{
		public NotAuthorizedResponse(MessageContextBase context)
		{
			super("1", "O", context, new Direction(Direction.TOSERVER));
		}

		@Override
		public ResponseBase handle(IServerHandler handler)
		{
			// Same dispatch pattern as ExceptionResponse.handle, with the overload for
			// NotAuthorizedResponse.
			if(handler == null) throw new IllegalArgumentException("handler");
		
			handler.handle(this);
			
			return null;
		}
		
		@Override
		public String getMessageType() 
		{
			return "PersonalAlarmServer.CellTowers.NotAuthorizedResponse";
		}
	}

	public static class OKResponse extends ResponseBase
	{
		/**
		 * The estimated location for the current device
		 */
		private GeoLocation location = null;
			
		public OKResponse(MessageContextBase context)
		{
			// Uses "O.OKResponse" where the message and its other responses use "O".
			super("1", "O.OKResponse", context, new Direction(Direction.TOSERVER));
		}
		
		public void setLocation(GeoLocation location)
		{
			this.location = location;
		}
		
		public GeoLocation getLocation()
		{
			return this.location;
		}
		
		public OKResponse(GeoLocation location)
		{
			// Chains to the context constructor with a new MessageContextBase, then stores the
			// location as given, which may be null.
			this(new MessageContextBase());
			
			this.location = location;
		}

		public OKResponse(MessageContextBase context, GeoLocation location)
		{
			this(context);
			
			this.location = location;
		}
		
		@Override
		protected void serializeParameters(ISerializingBaseContext context)
		{
			GeoLocationMessageObjectFactory locationFactory = new GeoLocationMessageObjectFactory();
			// The cast narrows what the factory-based serialize call returns to GeoLocation; key h
			// is not used by the request, which stops at g.
			this.location = (GeoLocation)context.serialize("h", this.location, locationFactory);
		}
		
		@Override
		public ResponseBase handle(IServerHandler handler)
		{
			if(handler == null) throw new IllegalArgumentException("handler");
		
			// Dispatches to the handler overload for OKResponse after the null check; always
			// returns null.
			handler.handle(this);
			
			return null;
		}
		
		@Override
		public String getMessageType() 
		{
			return "PersonalAlarmServer.CellTowers.OKResponse";
		}
	}
}
