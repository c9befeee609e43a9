/*
 * Defines a parameterless request and its three possible replies: OK, not-authorized and
 * exception. Each reply is built with the request's context and passes itself to an IServerHandler
 * through the matching handle overload. The OK reply alone carries data: one GpsSatelliteData
 * object, which a GpsSatelliteDataMessageObjectFactory helps serialize under the key "a". The
 * request fills in no reply data itself; after createOKResponse, the caller must set the satellite
 * data.
 */
package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;

public class GetGpsSatelliteDataMessage extends et.cqnl.mobile.messagehandling.MessageBase
{
	
	public GetGpsSatelliteDataMessage()
	{
		// Chains to the context constructor with a fresh MessageContextBase, so a request built
		// this way shares no context with any other message.
		this(new et.cqnl.mobile.messagehandling.MessageContextBase());
	}
	
	public GetGpsSatelliteDataMessage(et.cqnl.mobile.messagehandling.MessageContextBase context)
	{
		super("1", "L", context, new Direction(Direction.TOSERVER));
	}
	
	/**
	* Represents the OK response for this request.
	*/
	public static class OKResponse extends et.cqnl.mobile.messagehandling.ResponseBase
	{
		public OKResponse(et.cqnl.mobile.messagehandling.MessageContextBase context)
		{
			super("1", "L.OKResponse", context, new Direction(Direction.TOSERVER));
		}
		
		
	
		
		/**
		 * Stays null until a setter or a data-taking constructor assigns it; createOKResponse
		 * leaves it null.
		 */
		private et.cqnl.mobile.messages.personalalarm.GpsSatelliteData gpsSatelliteData = null;
		
		/**
		* Sets the structural parameter GpsSatelliteData.
		* 
		* @param value An instance of GpsSatelliteData
		*/
		public void setGpsSatelliteData(et.cqnl.mobile.messages.personalalarm.GpsSatelliteData value)
		{
			gpsSatelliteData = value;
		}
	
		/**
		* Retrieves the structural parameter GpsSatelliteData.
		* 
		* @return An instance of GpsSatelliteData
		*/
		public et.cqnl.mobile.messages.personalalarm.GpsSatelliteData getGpsSatelliteData() {
			return gpsSatelliteData;
		}
			
		
		/**
	 	* The constructor with parameters sets all the parameters of the OKResponse
		*/
		public OKResponse(et.cqnl.mobile.messages.personalalarm.GpsSatelliteData gpsSatelliteData)
		{
			// Delegates first so the base fields are set before the payload is stored.
			this(new et.cqnl.mobile.messagehandling.MessageContextBase());
				
			this.gpsSatelliteData = gpsSatelliteData;
		}
		
		/**
	 	* The constructor with parameters sets all the parameters of the OKResponse
		*/
		public OKResponse(et.cqnl.mobile.messagehandling.MessageContextBase context, et.cqnl.mobile.messages.personalalarm.GpsSatelliteData gpsSatelliteData)
		{
			this(context);
				
			this.gpsSatelliteData = gpsSatelliteData;
		}
		
		@Override
		protected void serializeParameters(et.cqnl.mobile.messagehandling.ISerializingBaseContext serializingContext)
		{
			// A new factory is made on every serialize pass and handed to the context along with
			// the field.
			et.cqnl.mobile.messages.personalalarm.GpsSatelliteDataMessageObjectFactory objektFactory = new et.cqnl.mobile.messages.personalalarm.GpsSatelliteDataMessageObjectFactory();
			
			
	
			// The context's result is cast back and stored in the field, so whatever the context
			// returns replaces the current value.
			this.gpsSatelliteData = (et.cqnl.mobile.messages.personalalarm.GpsSatelliteData) serializingContext.serialize("a", this.gpsSatelliteData, objektFactory);
				}
		
		@Override
		public String getMessageType() {
			return "PersonalAlarmServer.GetGpsSatelliteData.OKResponse";
		}
	
		@Override
		public et.cqnl.mobile.messagehandling.ResponseBase handle(IServerHandler handler)
		{
			// Rejects a null handler before dispatch, with the parameter name as the exception
			// message.
			if (handler == null) { throw new IllegalArgumentException("handler"); }
	
			// Overload resolution uses the static type of this, so the OKResponse-specific handle
			// method is called.
			handler.handle(this);
			// Returns null because handling this reply produces no follow-up response.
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
			super("1", "L", context, new Direction(Direction.TOSERVER));
		}
	
		
		@Override
		public String getMessageType() {
			return "PersonalAlarmServer.GetGpsSatelliteData.NotAuthorizedResponse";
		}
		
		@Override
		public et.cqnl.mobile.messagehandling.ResponseBase handle(IServerHandler handler)
		{
			if (handler == null) { throw new IllegalArgumentException("handler"); }
	
			// IServerHandler has no overload for this nested class, so this call resolves to
			// handle(AbstractNotAuthorizedResponseBase).
			handler.handle(this);
			return null;
		}
	}
	
	/**
	* Represents the exception response for this request.
	*/
	public static class ExceptionResponse extends et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase
	{
		/**
		 * Package-private, so code outside this package gets an exception reply through
		 * createExceptionResponse.
		 */
		ExceptionResponse(et.cqnl.mobile.messagehandling.MessageContextBase context, java.lang.Exception e)
		{
			super("1", "L", context, new Direction(Direction.TOSERVER), e);
		}
	
		public ExceptionResponse(et.cqnl.mobile.messagehandling.MessageContextBase context)
		{
			super("1", "L", context, new Direction(Direction.TOSERVER));
		}
	
	
		@Override
		public String getMessageType() {
			return "PersonalAlarmServer.GetGpsSatelliteData.ExceptionResponse";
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
		return "PersonalAlarmServer.GetGpsSatelliteData";
	}

	
	/**
	 * The reply reuses this request's context; its satellite data is still null and must be set
	 * before it is sent.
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
	
	
	/**
	 * Writes no fields, so the request is identified only by what the base class serializes.
	 */
	@Override
	protected void serializeParameters(
			ISerializingBaseContext serializingContext) {
		// There is nothing to serialize, since GetGpsSatelliteDataMessage has no parameters
	}

	}
