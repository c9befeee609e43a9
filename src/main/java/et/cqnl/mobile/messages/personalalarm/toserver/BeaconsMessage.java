/*
 * Carries a to-server report of the Bluetooth beacons detected for one alarm, with a reason string
 * and a time stamp, and defines the three responses that can answer it. serializeParameters moves
 * the four fields through an ISerializingBaseContext under short keys, using
 * BeaconMessageObjectFactory for the beacon elements. createOKResponse and createExceptionResponse
 * build their replies on this message's own context. Each response passes itself to an
 * IServerHandler through handle.
 */
package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;
import et.cqnl.mobile.messages.personalalarm.BeaconMessageObjectFactory;
import et.cqnl.mobile.messages.personalalarm.BeaconReason;

import java.util.Date;
import java.util.Vector;

/**
 * 
 * Report of detected Bluetooth beacons
 * 
 */
public class BeaconsMessage extends MessageBase
{
	/**
	 * Collection of Beacon(s)
	 */
	private Vector beaconElement = new Vector();
		
	/**
	 * Identifier of the Alarm the beacons belong to
	 */
	private String alarmId = "";
		
	/**
	 * Reason why the message was sent
	 */
	private String reason = "";
		
	/**
	 * Time from when this position information are applicable
	 */
	private Date timeStamp = new Date();
	
	/**
	 *
 	 * Default constructor
	 */
	public BeaconsMessage()
	{
		// Uses a new MessageContextBase, and the fields keep their defaults: an empty beacon
		// Vector, an empty alarm id and reason, and a time stamp equal to the moment of
		// construction.
		this(new MessageContextBase());
	}
	
	public BeaconsMessage(MessageContextBase context)
	{
		// Fixes the values "1" and "M" and the to-server direction; ExceptionResponse and
		// NotAuthorizedResponse pass the same "M", while OKResponse uses "M.OKResponse".
		super("1", "M", context, new Direction(Direction.TOSERVER));
	}
	
	public BeaconsMessage(Vector beaconElement, String alarmId, BeaconReason reason, Date timeStamp)
	{
		// Chaining first sets the context and protocol values, and only then are the defaults
		// overwritten with the given values.
		this(new MessageContextBase());
		
		// The caller's Vector is kept by reference, not copied, so later changes to it show up in
		// this message.
		this.beaconElement = beaconElement;
		this.alarmId = alarmId;
		// Only the toString form of the BeaconReason is stored; a null reason throws a
		// NullPointerException here.
		this.reason = reason.toString();
		this.timeStamp = timeStamp;
	}

	public BeaconsMessage(MessageContextBase context, Vector beaconElement, String alarmId, BeaconReason reason, Date timeStamp)
	{
		this(context);
		
		// As in the other constructor, the Vector and Date are stored by reference.
		this.beaconElement = beaconElement;
		this.alarmId = alarmId;
		this.reason = reason.toString();
		this.timeStamp = timeStamp;
	}
	
	public void setBeaconElement(Vector beaconElement)
	{
		this.beaconElement = beaconElement;
	}
	
	/**
	 * Returns the stored Vector itself, so adding or removing elements through it changes what
	 * this message serializes.
	 */
	public Vector getBeaconElement()
	{
		return this.beaconElement;
	}
	
	public void setAlarmId(String alarmId)
	{
		this.alarmId = alarmId;
	}
	
	public String getAlarmId()
	{
		return this.alarmId;
	}
	
	public void setReason(String reason)
	{
		// Takes a raw string, so unlike the constructors it is not limited to a BeaconReason's
		// toString form.
		this.reason = reason;
	}
	
	public String getReason()
	{
		return this.reason;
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
		// The reply is built on this message's context rather than a new MessageContextBase, and
		// its accepted flag starts false.
		return new OKResponse(this.context);
	}
	
	@Override
	public AbstractExceptionResponseBase createExceptionResponse(Exception messageException)
	{
		// The exception is wrapped together with this message's context, through the constructor
		// that only code in this package can call.
		return new ExceptionResponse(this.context, messageException);
	}
	
	@Override
	protected void serializeParameters(ISerializingBaseContext context)
	{
		// A new factory is made on every call; the context uses it for the elements of the beacon
		// Vector.
		BeaconMessageObjectFactory beaconElementFactory = new BeaconMessageObjectFactory();
		// Each field is replaced by what the context returns, so the context decides its value
		// after the call. Keys a, b, d and e name the fields in serialized form, and changing one
		// changes where that field is written or read; key c belongs to OKResponse.
		this.beaconElement = context.serialize("a", this.beaconElement, beaconElementFactory);
		this.alarmId = context.serialize("b", this.alarmId);
		this.reason = context.serialize("d", this.reason);
		this.timeStamp = context.serialize("e", this.timeStamp);
	}
	
	@Override
	public String getMessageType() 
	{
		return "PersonalAlarmServer.Beacons";
	}
	
///////////////////////////////////////////////////////////////////////////////////////////
// Responses
///////////////////////////////////////////////////////////////////////////////////////////


	public static class ExceptionResponse extends AbstractExceptionResponseBase
	{
		ExceptionResponse(MessageContextBase context, Exception messageException)
		{
			super("1", "M", context, new Direction(Direction.TOSERVER), messageException);
		}
		
		public ExceptionResponse(MessageContextBase context)
		{
			super("1", "M", context, new Direction(Direction.TOSERVER));
		}

		@Override
		public ResponseBase handle(IServerHandler handler)
		{
			// A null handler is rejected before dispatch; handler.handle(this) picks the overload
			// for this nested type, and the method always returns null.
			if(handler == null) throw new IllegalArgumentException("handler");
		
			handler.handle(this);
			
			return null;
		}
		
		@Override
		public String getMessageType() 
		{
			return "PersonalAlarmServer.Beacons.ExceptionResponse";
		}
	}

	public static class NotAuthorizedResponse extends AbstractNotAuthorizedResponseBase
	{
		public NotAuthorizedResponse(MessageContextBase context)
		{
			super("1", "M", context, new Direction(Direction.TOSERVER));
		}

		@Override
		public ResponseBase handle(IServerHandler handler)
		{
			// Same dispatch as ExceptionResponse.handle: null handler rejected, overload chosen by
			// this type, null returned.
			if(handler == null) throw new IllegalArgumentException("handler");
		
			handler.handle(this);
			
			return null;
		}
		
		@Override
		public String getMessageType() 
		{
			return "PersonalAlarmServer.Beacons.NotAuthorizedResponse";
		}
	}

	public static class OKResponse extends ResponseBase
	{
		/**
		 * Flag indicating whether the message was accepted or not
		 */
		private boolean accepted = false;
			
		public OKResponse(MessageContextBase context)
		{
			// The second value is "M.OKResponse", not the "M" used by the message and its other
			// responses.
			super("1", "M.OKResponse", context, new Direction(Direction.TOSERVER));
		}
		
		public void setAccepted(boolean accepted)
		{
			this.accepted = accepted;
		}
		
		public boolean getAccepted()
		{
			return this.accepted;
		}
		
		public OKResponse(boolean accepted)
		{
			// Chains to the context constructor with a new MessageContextBase, then sets the flag.
			this(new MessageContextBase());
			
			this.accepted = accepted;
		}

		public OKResponse(MessageContextBase context, boolean accepted)
		{
			this(context);
			
			this.accepted = accepted;
		}
		
		@Override
		protected void serializeParameters(ISerializingBaseContext context)
		{
			// The flag is the only value of this response and travels under key c, the key the
			// message leaves unused.
			this.accepted = context.serialize("c", this.accepted);
		}
		
		@Override
		public ResponseBase handle(IServerHandler handler)
		{
			if(handler == null) throw new IllegalArgumentException("handler");
		
			// Dispatches to the handler overload for OKResponse; a null handler throws before
			// this, and null is always returned.
			handler.handle(this);
			
			return null;
		}
		
		@Override
		public String getMessageType() 
		{
			return "PersonalAlarmServer.Beacons.OKResponse";
		}
	}
}
