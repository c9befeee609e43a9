/*
 * Defines a device-bound status request that carries no parameters, with nested success and
 * failure replies that carry none either. handle sends the message to the IDeviceHandler's
 * GetStatusMessage overload and passes the reply back only if its getId equals this message's;
 * otherwise it throws. createOKResponse and createExceptionResponse build replies on this
 * message's context.
 */
package et.cqnl.mobile.messages.personalalarm.todevice;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;

public class GetStatusMessage extends MessageBase
{

	public GetStatusMessage()
	{
		this( new MessageContextBase() );
	}


	public GetStatusMessage( MessageContextBase pContext )
	{
		super( "2", "D", pContext, new Direction( Direction.TODEVICE ) );
	}




	public static class OKResponse extends ResponseBase 
	{

		public OKResponse( MessageContextBase pContext )
		{
			super( "2", "D.OKResponse", pContext, new Direction( Direction.TODEVICE ) );
		}

		public String getMessageType()
		{
			return "PersonalAlarm.GetStatus.OKResponse";
		}

		/**
		 * Empty because the success reply has no fields to write or read.
		 */
		protected void serializeParameters( ISerializingBaseContext pContext )
		{
		}

	}



	public static class ExceptionResponse extends AbstractExceptionResponseBase 
	{
		ExceptionResponse( MessageContextBase pContext, Exception pEx )
		{
			super( "2", "D", pContext, new Direction( Direction.TODEVICE ), pEx );
		}

		public ExceptionResponse( MessageContextBase pContext )
		{
			super( "2", "D", pContext, new Direction( Direction.TODEVICE ) );
		}

		public String getMessageType()
		{
			return "PersonalAlarm.GetStatus.ExceptionResponse";
		}
	}


	public ResponseBase handle( IDeviceHandler pHandler )
	{
		if (pHandler == null)
		{
			throw new IllegalArgumentException( "handler" );
		}

		ResponseBase oResponse = pHandler.handle( this );
		// A null reply or a mismatched getId raises RuntimeException, so callers get either a
		// matching reply or an exception.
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
		// There are no fields to copy; the reply only shares this message's context.
		OKResponse oResponse = new OKResponse( context );
		return oResponse;
	}

	public AbstractExceptionResponseBase createExceptionResponse( Exception pEx )
	{
		return new ExceptionResponse( context, pEx );
	}


	/**
	 * There is nothing to serialize, as the request has no fields.
	 */
	protected void serializeParameters( ISerializingBaseContext pContext )
	{
	}




	public String getMessageType()
	{
		return "PersonalAlarm.GetStatus";
	}


}
