/*
 * Defines a device-bound request that carries a list of safe beacons, with nested success and
 * failure replies; the success reply has no fields. handle dispatches to the IDeviceHandler's
 * UpdateSafeBeaconsMessage overload and returns the reply only when its getId equals this
 * message's. The beacon list is serialized under key a through a SafeBeaconMessageObjectFactory.
 */
package et.cqnl.mobile.messages.personalalarm.todevice;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;
import et.cqnl.mobile.messages.personalalarm.SafeBeaconMessageObjectFactory;

import java.util.Vector;

public class UpdateSafeBeaconsMessage extends MessageBase
{

	/**
	 * Starts as an empty raw Vector. The constructors and the setter store the caller's Vector
	 * reference itself, and getSafeBeacons returns that same reference, so changes made through
	 * either side are shared.
	 */
	private Vector safeBeacons = new Vector();



	public UpdateSafeBeaconsMessage()
	{
		this( new MessageContextBase() );
	}


	public UpdateSafeBeaconsMessage( MessageContextBase pContext )
	{
		super( "2", "F", pContext, new Direction( Direction.TODEVICE ) );
	}



	public UpdateSafeBeaconsMessage( Vector pSafeBeacons )
	{
		this( new MessageContextBase() );
		safeBeacons = pSafeBeacons;
	}


	public UpdateSafeBeaconsMessage( MessageContextBase pContext, 
									 Vector pSafeBeacons )
	{
		this( pContext );
		safeBeacons = pSafeBeacons;
	}



	public void setSafeBeacons( Vector pSafeBeacons )
	{
		safeBeacons = pSafeBeacons;
	}


	public Vector getSafeBeacons()
	{
		return safeBeacons;
	}



	public static class OKResponse extends ResponseBase 
	{

		public OKResponse( MessageContextBase pContext )
		{
			super( "2", "F.OKResponse", pContext, new Direction( Direction.TODEVICE ) );
		}

		public String getMessageType()
		{
			return "PersonalAlarm.UpdateSafeBeacons.OKResponse";
		}

		protected void serializeParameters( ISerializingBaseContext pContext )
		{
		}

	}



	public static class ExceptionResponse extends AbstractExceptionResponseBase 
	{
		ExceptionResponse( MessageContextBase pContext, Exception pEx )
		{
			super( "2", "F", pContext, new Direction( Direction.TODEVICE ), pEx );
		}

		public ExceptionResponse( MessageContextBase pContext )
		{
			super( "2", "F", pContext, new Direction( Direction.TODEVICE ) );
		}

		public String getMessageType()
		{
			return "PersonalAlarm.UpdateSafeBeacons.ExceptionResponse";
		}
	}


	public ResponseBase handle( IDeviceHandler pHandler )
	{
		if (pHandler == null)
		{
			throw new IllegalArgumentException( "handler" );
		}

		ResponseBase oResponse = pHandler.handle( this );
		// Rejects a null or mismatched reply with RuntimeException.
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
		// Nothing is copied from the request, because the reply has no fields.
		OKResponse oResponse = new OKResponse( context );
		return oResponse;
	}

	public AbstractExceptionResponseBase createExceptionResponse( Exception pEx )
	{
		return new ExceptionResponse( context, pEx );
	}


	protected void serializeParameters( ISerializingBaseContext pContext )
	{
		// A new factory is created on each call and handed to the context with the vector. The
		// returned Vector replaces the field, so after this call the field may refer to a
		// different Vector than the one the caller passed in.
		SafeBeaconMessageObjectFactory cSafeBeaconObjFact = new SafeBeaconMessageObjectFactory();
		safeBeacons = pContext.serialize( "a", safeBeacons, cSafeBeaconObjFact );
	}




	public String getMessageType()
	{
		return "PersonalAlarm.UpdateSafeBeacons";
	}


}
