/*
 * Defines a device-bound request naming a task, together with its success and failure replies.
 * handle dispatches to the IDeviceHandler's GetLogMessage overload and returns the reply only when
 * its getId equals this message's. The success reply carries the task identifier back plus a chunk
 * count that the handler supplies. createOKResponse fills in only the task identifier.
 */
package et.cqnl.mobile.messages.personalalarm.todevice;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;

public class GetLogMessage extends MessageBase
{

	/**
	 * Empty by default, so an unset task is serialized as an empty string under key a.
	 */
	private String taskId = "";



	public GetLogMessage()
	{
		this( new MessageContextBase() );
	}


	public GetLogMessage( MessageContextBase pContext )
	{
		super( "2", "E", pContext, new Direction( Direction.TODEVICE ) );
	}



	public GetLogMessage( String pTaskId )
	{
		this( new MessageContextBase() );
		taskId = pTaskId;
	}


	public GetLogMessage( MessageContextBase pContext, 
						  String pTaskId )
	{
		this( pContext );
		taskId = pTaskId;
	}



	public void setTaskId( String pTaskId )
	{
		taskId = pTaskId;
	}


	public String getTaskId()
	{
		return taskId;
	}



	public static class OKResponse extends ResponseBase 
	{
		private String taskId = "";
		/**
		 * Stays 0 unless the handler calls setNumberOfChunks or uses a constructor that takes the
		 * count.
		 */
		private int numberOfChunks = 0;

		public OKResponse( MessageContextBase pContext )
		{
			super( "2", "E.OKResponse", pContext, new Direction( Direction.TODEVICE ) );
		}

		public void setTaskId( String pTaskId )
		{
			taskId = pTaskId;
		}

		public String getTaskId()
		{
			return taskId;
		}

		public void setNumberOfChunks( int pNumberOfChunks )
		{
			numberOfChunks = pNumberOfChunks;
		}

		public int getNumberOfChunks()
		{
			return numberOfChunks;
		}

		public OKResponse( String pTaskId, int pNumberOfChunks )
		{
			this( new MessageContextBase() );
			taskId = pTaskId;
			numberOfChunks = pNumberOfChunks;
		}

		public OKResponse( MessageContextBase pContext, String pTaskId, int pNumberOfChunks )
		{
			this( pContext );
			taskId = pTaskId;
			numberOfChunks = pNumberOfChunks;
		}

		protected void serializeParameters( ISerializingBaseContext pContext )
		{
			taskId = pContext.serialize( "a", taskId );
			// The int form of serialize is used here, and its return value replaces the count.
			numberOfChunks = pContext.serialize( "b", numberOfChunks );
		}

		public String getMessageType()
		{
			return "PersonalAlarm.GetLog.OKResponse";
		}
	}

	public static class ExceptionResponse extends AbstractExceptionResponseBase 
	{
		ExceptionResponse( MessageContextBase pContext, Exception pEx )
		{
			super( "2", "E", pContext, new Direction( Direction.TODEVICE ), pEx );
		}

		public ExceptionResponse( MessageContextBase pContext )
		{
			super( "2", "E", pContext, new Direction( Direction.TODEVICE ) );
		}

		public String getMessageType()
		{
			return "PersonalAlarm.GetLog.ExceptionResponse";
		}
	}


	public ResponseBase handle( IDeviceHandler pHandler )
	{
		if (pHandler == null)
		{
			throw new IllegalArgumentException( "handler" );
		}

		ResponseBase oResponse = pHandler.handle( this );
		// A null reply, or one with a different getId, is turned into a RuntimeException.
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
		// The reply shares this message's context and gets a copy of taskId, so it names the same
		// task.
		OKResponse oResponse = new OKResponse( context );
		oResponse.setTaskId( taskId );
		return oResponse;
	}

	public AbstractExceptionResponseBase createExceptionResponse( Exception pEx )
	{
		return new ExceptionResponse( context, pEx );
	}


	protected void serializeParameters( ISerializingBaseContext pContext )
	{
		// Only the task identifier travels with the request.
		taskId = pContext.serialize( "a", taskId );
	}




	public String getMessageType()
	{
		return "PersonalAlarm.GetLog";
	}


}
