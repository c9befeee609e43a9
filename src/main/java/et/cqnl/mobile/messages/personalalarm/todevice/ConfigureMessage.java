/*
 * Defines a device-bound request that carries a temporary hash plus two configuration objects,
 * with its success and failure replies nested inside. handle passes the message to the
 * IDeviceHandler's ConfigureMessage overload and accepts the reply only when its getId equals this
 * message's. The success reply holds the temporary hash copied from the request and a second hash
 * that the handler has to set itself. serializeParameters writes the hash as a plain value and
 * passes each configuration through its own object factory.
 */
package et.cqnl.mobile.messages.personalalarm.todevice;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;
import et.cqnl.mobile.messages.personalalarm.CQ5Configuration;
import et.cqnl.mobile.messages.personalalarm.CQ5ConfigurationMessageObjectFactory;
import et.cqnl.mobile.messages.personalalarm.CQAlertConfiguration;
import et.cqnl.mobile.messages.personalalarm.CQAlertConfigurationMessageObjectFactory;

public class ConfigureMessage extends MessageBase
{

	private String 					temporaryHash  		 = "";
	/**
	 * Both configuration fields start as null, unlike the hash, so they reach the context's
	 * factory-based serialize as null unless they are set.
	 */
	private CQAlertConfiguration 	cQAlertConfiguration = null;
	private CQ5Configuration 		cQ5Configuration 	 = null;



	public ConfigureMessage()
	{
		this( new MessageContextBase() );
	}


	public ConfigureMessage( MessageContextBase pContext )
	{
		super( "2", "B", pContext, new Direction( Direction.TODEVICE ) );
	}



	/**
	 * Fills all three parameters at once on a fresh context; the four-argument form below does the
	 * same on a given context.
	 */
	public ConfigureMessage( String 				pTemporaryHash,
							 CQAlertConfiguration 	pCQAlertConfiguration,
							 CQ5Configuration 		pCQ5Configuration )
	{
		this( new MessageContextBase() );
		temporaryHash = pTemporaryHash;
		cQAlertConfiguration = pCQAlertConfiguration;
		cQ5Configuration = pCQ5Configuration;
	}


	public ConfigureMessage( MessageContextBase 	pContext, 
							 String 				pTemporaryHash,
							 CQAlertConfiguration 	pCQAlertConfiguration,
							 CQ5Configuration 		pCQ5Configuration )
	{
		this( pContext );
		temporaryHash = pTemporaryHash;
		cQAlertConfiguration = pCQAlertConfiguration;
		cQ5Configuration = pCQ5Configuration;
	}



	public void setTemporaryHash( String pTemporaryHash )
	{
		temporaryHash = pTemporaryHash;
	}


	public String getTemporaryHash()
	{
		return temporaryHash;
	}



	public void setCQAlertConfiguration( CQAlertConfiguration pCQAlertConfiguration )
	{
		cQAlertConfiguration = pCQAlertConfiguration;
	}


	public CQAlertConfiguration getCQAlertConfiguration()
	{
		return cQAlertConfiguration;
	}



	public void setCQ5Configuration( CQ5Configuration pCQ5Configuration )
	{
		cQ5Configuration = pCQ5Configuration;
	}


	public CQ5Configuration getCQ5Configuration()
	{
		return cQ5Configuration;
	}



	public static class OKResponse extends ResponseBase 
	{
		private String temporaryHash = "";
		/**
		 * Only the handler fills this; createOKResponse leaves it as the empty string.
		 */
		private String calculatedHash = "";

		public OKResponse( MessageContextBase pContext )
		{
			super( "2", "B.OKResponse", pContext, new Direction( Direction.TODEVICE ) );
		}

		public void setTemporaryHash( String pTemporaryHash )
		{
			temporaryHash = pTemporaryHash;
		}

		public String getTemporaryHash()
		{
			return temporaryHash;
		}

		public void setCalculatedHash( String pCalculatedHash )
		{
			calculatedHash = pCalculatedHash;
		}

		public String getCalculatedHash()
		{
			return calculatedHash;
		}

		public OKResponse( String pTemporaryHash, String pCalculatedHash )
		{
			this( new MessageContextBase() );
			temporaryHash = pTemporaryHash;
			calculatedHash = pCalculatedHash;
		}

		public OKResponse( MessageContextBase pContext, String pTemporaryHash, String pCalculatedHash )
		{
			this( pContext );
			temporaryHash = pTemporaryHash;
			calculatedHash = pCalculatedHash;
		}

		protected void serializeParameters( ISerializingBaseContext pContext )
		{
			// Keys a and b are distinct here, and each returned value replaces its field.
			temporaryHash = pContext.serialize( "a", temporaryHash );
			calculatedHash = pContext.serialize( "b", calculatedHash );
		}

		public String getMessageType()
		{
			return "PersonalAlarm.Configure.OKResponse";
		}
	}

	public static class ExceptionResponse extends AbstractExceptionResponseBase 
	{
		ExceptionResponse( MessageContextBase pContext, Exception pEx )
		{
			super( "2", "B", pContext, new Direction( Direction.TODEVICE ), pEx );
		}

		public ExceptionResponse( MessageContextBase pContext )
		{
			super( "2", "B", pContext, new Direction( Direction.TODEVICE ) );
		}

		public String getMessageType()
		{
			return "PersonalAlarm.Configure.ExceptionResponse";
		}
	}


	public ResponseBase handle( IDeviceHandler pHandler )
	{
		if (pHandler == null)
		{
			throw new IllegalArgumentException( "handler" );
		}

		ResponseBase oResponse = pHandler.handle( this );
		// Rejects a null reply, or one whose getId does not equal this message's, by throwing
		// RuntimeException.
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
		OKResponse oResponse = new OKResponse( context );
		// Only the temporary hash is copied, so the reply echoes it while calculatedHash stays
		// empty until the handler calls setCalculatedHash.
		oResponse.setTemporaryHash( temporaryHash );
		return oResponse;
	}

	public AbstractExceptionResponseBase createExceptionResponse( Exception pEx )
	{
		return new ExceptionResponse( context, pEx );
	}


	protected void serializeParameters( ISerializingBaseContext pContext )
	{
		// The request uses keys a, c and d; key b does not occur in this message.
		temporaryHash = pContext.serialize( "a", temporaryHash );
		// Each configuration goes through its own factory, and the result is cast back to the
		// field type. If the context returns an object of another class for key c or d, the cast
		// throws ClassCastException.
		CQAlertConfigurationMessageObjectFactory cCQAlertConfigurationObjFact = new CQAlertConfigurationMessageObjectFactory();
		cQAlertConfiguration = (CQAlertConfiguration)pContext.serialize( "c", cQAlertConfiguration, cCQAlertConfigurationObjFact );
		CQ5ConfigurationMessageObjectFactory cCQ5ConfigurationObjFact = new CQ5ConfigurationMessageObjectFactory();
		cQ5Configuration = (CQ5Configuration)pContext.serialize( "d", cQ5Configuration, cCQ5ConfigurationObjFact );
	}




	public String getMessageType()
	{
		return "PersonalAlarm.Configure";
	}


}
