/*
 * Defines a device-bound request that carries one alarm identifier, with its success reply and its
 * failure reply as nested types. A caller builds the message and passes an IDeviceHandler to
 * handle, which dispatches to the handler's AlarmResetMessage overload and returns the reply only
 * if its id matches this message's. Handlers build replies through createOKResponse or
 * createExceptionResponse, both of which reuse this message's context. The success reply echoes
 * the alarm identifier back.
 */
package et.cqnl.mobile.messages.personalalarm.todevice;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;

public class AlarmResetMessage extends MessageBase
{

	/**
	 * Starts as an empty string rather than null, so serializing an unset message passes an empty
	 * value under key a.
	 */
	private String alarmId = "";



	public AlarmResetMessage()
	{
		this( new MessageContextBase() );
	}


	public AlarmResetMessage( MessageContextBase pContext )
	{
		// Every other constructor ends up here; ExceptionResponse passes the same codes "2" and
		// "A", while OKResponse uses "A.OKResponse".
		super( "2", "A", pContext, new Direction( Direction.TODEVICE ) );
	}



	public AlarmResetMessage( String pAlarmId )
	{
		this( new MessageContextBase() );
		alarmId = pAlarmId;
	}


	public AlarmResetMessage( MessageContextBase pContext, 
							  String pAlarmId )
	{
		this( pContext );
		alarmId = pAlarmId;
	}



	public void setAlarmId( String pAlarmId )
	{
		alarmId = pAlarmId;
	}


	public String getAlarmId()
	{
		return alarmId;
	}



	public static class OKResponse extends ResponseBase 
	{
		private String alarmId = "";

		public OKResponse( MessageContextBase pContext )
		{
			super( "2", "A.OKResponse", pContext, new Direction( Direction.TODEVICE ) );
		}

		public void setAlarmId( String pAlarmId )
		{
			alarmId = pAlarmId;
		}

		public String getAlarmId()
		{
			return alarmId;
		}

		public OKResponse( String pAlarmId )
		{
			this( new MessageContextBase() );
			alarmId = pAlarmId;
		}

		public OKResponse( MessageContextBase pContext, String pAlarmId )
		{
			this( pContext );
			alarmId = pAlarmId;
		}

		protected void serializeParameters( ISerializingBaseContext pContext )
		{
			alarmId = pContext.serialize( "a", alarmId );
		}

		public String getMessageType()
		{
			return "PersonalAlarm.AlarmReset.OKResponse";
		}
	}

	public static class ExceptionResponse extends AbstractExceptionResponseBase 
	{
		ExceptionResponse( MessageContextBase pContext, Exception pEx )
		{
			super( "2", "A", pContext, new Direction( Direction.TODEVICE ), pEx );
		}

		public ExceptionResponse( MessageContextBase pContext )
		{
			super( "2", "A", pContext, new Direction( Direction.TODEVICE ) );
		}

		public String getMessageType()
		{
			return "PersonalAlarm.AlarmReset.ExceptionResponse";
		}
	}


	public ResponseBase handle( IDeviceHandler pHandler )
	{
		if (pHandler == null)
		{
			throw new IllegalArgumentException( "handler" );
		}

		// Overload resolution picks handle(AlarmResetMessage) at compile time, because this has
		// that static type.
		ResponseBase oResponse = pHandler.handle( this );
		// A null reply, or one whose getId differs from this message's, is rejected with a
		// RuntimeException instead of being returned.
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
		// Passing this message's context and copying alarmId makes the reply carry the same alarm
		// it answers.
		OKResponse oResponse = new OKResponse( context );
		oResponse.setAlarmId( alarmId );
		return oResponse;
	}

	public AbstractExceptionResponseBase createExceptionResponse( Exception pEx )
	{
		return new ExceptionResponse( context, pEx );
	}


	protected void serializeParameters( ISerializingBaseContext pContext )
	{
		alarmId = pContext.serialize( "a", alarmId );
	}




	public String getMessageType()
	{
		return "PersonalAlarm.AlarmReset";
	}


}
