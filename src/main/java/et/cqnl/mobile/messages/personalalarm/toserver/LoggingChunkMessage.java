package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;

/**
 * One piece of a log split over several messages. It is identified by taskId and logName plus its
 * chunkNumber out of numberOfChunks. The response code is "J".
 */
public class LoggingChunkMessage extends et.cqnl.mobile.messagehandling.MessageBase
{
	
	public LoggingChunkMessage()
	{
		this(new et.cqnl.mobile.messagehandling.MessageContextBase());
	}
	
	public LoggingChunkMessage(et.cqnl.mobile.messagehandling.MessageContextBase context)
	{
		super("1", "J", context, new Direction(Direction.TOSERVER));
	}
	
	/**
	* Represents the OK response for this request.
	*/
	public static class OKResponse extends et.cqnl.mobile.messagehandling.ResponseBase
	{
		public OKResponse(et.cqnl.mobile.messagehandling.MessageContextBase context)
		{
			super("1", "J.OKResponse", context, new Direction(Direction.TOSERVER));
		}
		
		@Override
		protected void serializeParameters(et.cqnl.mobile.messagehandling.ISerializingBaseContext serializingContext)
		{
			
		}
		
		@Override
		public String getMessageType() {
			return "PersonalAlarmServer.LoggingChunk.OKResponse";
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
			super("1", "J", context, new Direction(Direction.TOSERVER));
		}
	
		
		@Override
		public String getMessageType() {
			return "PersonalAlarmServer.LoggingChunk.NotAuthorizedResponse";
		}
		
		@Override
		public et.cqnl.mobile.messagehandling.ResponseBase handle(IServerHandler handler)
		{
			// This resolves to the shared handle(AbstractNotAuthorizedResponseBase) overload,
			// since IServerHandler has none for this class.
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
			super("1", "J", context, new Direction(Direction.TOSERVER), e);
		}
	
		public ExceptionResponse(et.cqnl.mobile.messagehandling.MessageContextBase context)
		{
			super("1", "J", context, new Direction(Direction.TOSERVER));
		}
	
	
		@Override
		public String getMessageType() {
			return "PersonalAlarmServer.LoggingChunk.ExceptionResponse";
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
		return "PersonalAlarmServer.LoggingChunk";
	}
	
	private String taskId = "";
	/**
	* Sets the parameter TaskId.
	* 
	* @param value The value for TaskId
	*/
	public void setTaskId(String value)
	{
		taskId = value;
	}
	/**
	* Retrieves the parameter TaskId.
	* 
	* @return The value for TaskId
	*/
	public String getTaskId() {
		return taskId;	
	}
	
	private String logName = "";
	/**
	* Sets the parameter LogName.
	* 
	* @param value The value for LogName
	*/
	public void setLogName(String value)
	{
		logName = value;
	}
	/**
	* Retrieves the parameter LogName.
	* 
	* @return The value for LogName
	*/
	public String getLogName() {
		return logName;	
	}
	
	/**
	 * Neither the setters nor the constructors check that chunkNumber lies within numberOfChunks
	 * or that either is non-negative. Values are stored as given.
	 */
	private int chunkNumber = 0;
	/**
	* Sets the parameter ChunkNumber.
	* 
	* @param value The value for ChunkNumber
	*/
	public void setChunkNumber(int value)
	{
		chunkNumber = value;
	}
	/**
	* Retrieves the parameter ChunkNumber.
	* 
	* @return The value for ChunkNumber
	*/
	public int getChunkNumber() {
		return chunkNumber;	
	}
	
	private int numberOfChunks = 0;
	/**
	* Sets the parameter NumberOfChunks.
	* 
	* @param value The value for NumberOfChunks
	*/
	public void setNumberOfChunks(int value)
	{
		numberOfChunks = value;
	}
	/**
	* Retrieves the parameter NumberOfChunks.
	* 
	* @return The value for NumberOfChunks
	*/
	public int getNumberOfChunks() {
		return numberOfChunks;	
	}
	
	/**
	 * Held as a String, not bytes. It goes to the context through its own call rather than under a
	 * key.
	 */
	private String binaryPayload = "";
	/**
	* Sets the parameter BinaryPayload.
	* 
	* @param value The value for BinaryPayload
	*/
	public void setBinaryPayload(String value)
	{
		binaryPayload = value;
	}
	/**
	* Retrieves the parameter BinaryPayload.
	* 
	* @return The value for BinaryPayload
	*/
	public String getBinaryPayload() {
		return binaryPayload;	
	}
		
        
	
	/**
	 * The constructor with parameters sets all the parameters of the LoggingChunk message
	 */
	public LoggingChunkMessage(
			String taskId,
			String logName,
			int chunkNumber,
			int numberOfChunks,
			String binaryPayload
			)
	{
		// The base constructor runs before these assignments, so it only sees the defaults.
		this(new et.cqnl.mobile.messagehandling.MessageContextBase());
		this.taskId = taskId;
		this.logName = logName;
		this.chunkNumber = chunkNumber;
		this.numberOfChunks = numberOfChunks;
		this.binaryPayload = binaryPayload;
	}

	/**
	 * The constructor with parameters sets all the parameters of the LoggingChunk message
	 */
	public LoggingChunkMessage(
			et.cqnl.mobile.messagehandling.MessageContextBase context,
			String taskId,
			String logName,
			int chunkNumber,
			int numberOfChunks,
			String binaryPayload
			)
	{
		this(context);
		this.taskId = taskId;
		this.logName = logName;
		this.chunkNumber = chunkNumber;
		this.numberOfChunks = numberOfChunks;
		this.binaryPayload = binaryPayload;
	}

	@Override
	protected void serializeParameters(
			ISerializingBaseContext serializingContext) {
		// Keys "a" to "d" name the keyed fields. Each field is replaced by what the context
		// returns, so the keys must match the reading side.
		this.taskId = serializingContext.serialize("a", this.taskId);
		this.logName = serializingContext.serialize("b", this.logName);
		this.chunkNumber = serializingContext.serialize("c", this.chunkNumber);
		this.numberOfChunks = serializingContext.serialize("d", this.numberOfChunks);
		// The payload is the only field serialized without a key, through serializeBinaryPayload.
		// It is not one of the keyed entries.
		this.binaryPayload = serializingContext.serializeBinaryPayload(this.binaryPayload);
	}

	
	/**
	 * This OK response carries no fields, only the shared context.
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
