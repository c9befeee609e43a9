/*
 * Defines a device-bound request carrying a single location string, with nested success and
 * failure replies; the success reply carries no fields. handle dispatches to the IDeviceHandler's
 * UpgradeMessage overload and returns the reply only if its getId equals this message's, throwing
 * otherwise. Replies are built on this message's context through createOKResponse or
 * createExceptionResponse.
 */
package et.cqnl.mobile.messages.personalalarm.todevice;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;

public class UpgradeMessage extends MessageBase
{

	/**
	 * Empty rather than null by default, so serializing an unset message passes an empty string
	 * under key a.
	 */
	private String location = "";



	public UpgradeMessage()
	{
		this( new MessageContextBase() );
	}


	public UpgradeMessage( MessageContextBase pContext )
	{
		super( "2", "C", pContext, new Direction( Direction.TODEVICE ) );
	}



	public UpgradeMessage( String pLocation )
	{
		this( new MessageContextBase() );
		location = pLocation;
	}


	public UpgradeMessage( MessageContextBase pContext, 
						   String pLocation )
	{
		this( pContext );
		location = pLocation;
	}



	public void setLocation( String pLocation )
	{
		location = pLocation;
	}


	public String getLocation()
	{
		return location;
	}



	public static class OKResponse extends ResponseBase 
	{

		public OKResponse( MessageContextBase pContext )
		{
			super( "2", "C.OKResponse", pContext, new Direction( Direction.TODEVICE ) );
		}

		public String getMessageType()
		{
			return "PersonalAlarm.Upgrade.OKResponse";
		}

		protected void serializeParameters( ISerializingBaseContext pContext )
		{
		}

	}



	public static class ExceptionResponse extends AbstractExceptionResponseBase 
	{
		/**
		 * Package-private, so code outside the package gets this variant through
		 * createExceptionResponse; the public constructor below builds one without an exception.
		 */
		ExceptionResponse( MessageContextBase pContext, Exception pEx )
		{
			super( "2", "C", pContext, new Direction( Direction.TODEVICE ), pEx );
		}

		public ExceptionResponse( MessageContextBase pContext )
		{
			super( "2", "C", pContext, new Direction( Direction.TODEVICE ) );
		}

		public String getMessageType()
		{
			return "PersonalAlarm.Upgrade.ExceptionResponse";
		}
	}


	public ResponseBase handle( IDeviceHandler pHandler )
	{
		if (pHandler == null)
		{
			throw new IllegalArgumentException( "handler" );
		}

		ResponseBase oResponse = pHandler.handle( this );
		// A null reply, or one with a different getId, is refused with RuntimeException.
		if (oResponse != null && oResponse.getId().equals( getId() ))
		{
			return oResponse;
		}
		else
		{
			throw new RuntimeException( "The response is not a response on this message" );
		}
	}

	public OKResponse createOKResponse()
	{
		// The location is not echoed; the reply only shares the context.
		OKResponse oResponse = new OKResponse( context );
		return oResponse;
	}

	public AbstractExceptionResponseBase createExceptionResponse( Exception pEx )
	{
		return new ExceptionResponse( context, pEx );
	}


	protected void serializeParameters( ISerializingBaseContext pContext )
	{
		location = pContext.serialize( "a", location );
	}




	public String getMessageType()
	{
		return "PersonalAlarm.Upgrade";
	}


}
