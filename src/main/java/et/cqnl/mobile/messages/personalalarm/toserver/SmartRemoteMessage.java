/*
 * Builds a request that reports a SmartRemoteStatus object together with a reason string and a
 * timestamp. The reason is kept as text: the constructors fill it from
 * SmartRemoteReason.toString(), while setReason accepts any string. serializeParameters passes the
 * status with a SmartRemoteStatusMessageObjectFactory under key "a", then the reason under "b" and
 * the timestamp under "c", storing each result back. The success reply carries no fields, and each
 * nested reply passes itself to an IServerHandler in handle.
 */
package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;
import et.cqnl.mobile.messages.personalalarm.SmartRemoteReason;
import et.cqnl.mobile.messages.personalalarm.SmartRemoteStatus;
import et.cqnl.mobile.messages.personalalarm.SmartRemoteStatusMessageObjectFactory;

import java.util.Date;

/**
 * smartRemoteStatus starts as null while reason starts empty; timeStamp defaults to a Date taken
 * when the object is created, so a message built without a timestamp carries its construction
 * time.
 */
public class SmartRemoteMessage extends MessageBase
{
  /**  
   * SmartRemoteStatus
   */
  private SmartRemoteStatus smartRemoteStatus =
      null;

  /**  
   * SmartRemoteReason
   */
  private String reason =
      "";

  /**  
   * TimeStamp
   */
  private Date timeStamp =
      new Date();

  public SmartRemoteMessage()
  {
    this(new MessageContextBase());
  }
  
  public SmartRemoteMessage(MessageContextBase context)
  {
    // The request and its NotAuthorized and Exception replies share "1" and "Q"; the OK reply
    // passes "Q.OKResponse".
    super("1", "Q", context, new Direction(Direction.TOSERVER));
  }
  
  public SmartRemoteMessage(SmartRemoteStatus smartRemoteStatus,
      SmartRemoteReason reason, Date timeStamp)
  {
    this(new MessageContextBase());
    this.smartRemoteStatus = smartRemoteStatus;
    // Calls reason.toString(), so a null reason throws NullPointerException, while a null status
    // or timestamp is stored as it is.
    this.reason = reason.toString();
    // The caller's Date object is kept, not a copy, so changing it later through the caller's
    // reference changes the timestamp that is serialized.
    this.timeStamp = timeStamp;
  }

  public SmartRemoteMessage(MessageContextBase context,
      SmartRemoteStatus smartRemoteStatus, SmartRemoteReason reason,
      Date timeStamp)
  {
    this(context);
    this.smartRemoteStatus = smartRemoteStatus;
    // Same as the constructor above but with the supplied context; the same null rules apply.
    this.reason = reason.toString();
    this.timeStamp = timeStamp;
  }

  /**
   * Sets the smartRemoteStatus property.
   * 
   * @param value the new value.
   */
  public void setSmartRemoteStatus(SmartRemoteStatus value)
  {
    this.smartRemoteStatus = value;
  }

  /**
   * Gets the smartRemoteStatus property.
   * 
   * @return the current value.
   */
  public SmartRemoteStatus getSmartRemoteStatus()
  {
    return smartRemoteStatus;
  }

  /**
   * Sets the reason property.
   * 
   * @param value the new value.
   */
  public void setReason(String value)
  {
    this.reason = value;
  }

  /**
   * Gets the reason property.
   * 
   * @return the current value.
   */
  public String getReason()
  {
    return reason;
  }

  /**
   * Sets the timeStamp property.
   * 
   * @param value the new value.
   */
  public void setTimeStamp(Date value)
  {
    this.timeStamp = value;
  }

  /**
   * Gets the timeStamp property.
   * 
   * @return the current value.
   */
  public Date getTimeStamp()
  {
    return timeStamp;
  }

  public OKResponse createOKResponse()
  {
    return new OKResponse(context);
  }
  
  @Override
  public AbstractExceptionResponseBase createExceptionResponse(Exception e)
  {
    return new ExceptionResponse(context, e);
  }
  
  @Override
  protected void serializeParameters(ISerializingBaseContext context)
  {
        SmartRemoteStatusMessageObjectFactory objectFactorySmartRemoteStatus =
            new SmartRemoteStatusMessageObjectFactory();

        // The context's result is cast back to SmartRemoteStatus, so a returned object of another
        // type throws ClassCastException here.
        smartRemoteStatus =
            (SmartRemoteStatus) context.serialize("a",
                smartRemoteStatus, objectFactorySmartRemoteStatus);
 
      reason = context.serialize("b", reason);
      
      
          // The returned Date replaces the field, so after serialization timeStamp refers to
          // whatever object the context returned.
          timeStamp = context.serialize("c", timeStamp);

  }

  @Override
  public String getMessageType()
  {
    return "PersonalAlarmServer.SmartRemote";
  }
  
  public static class NotAuthorizedResponse extends AbstractNotAuthorizedResponseBase
  {
    public NotAuthorizedResponse(MessageContextBase context)
    {
      super("1", "Q", context, new Direction(Direction.TOSERVER));
    }
            
    @Override
    public ResponseBase handle(IServerHandler handler)
    {
      // A null handler raises IllegalArgumentException; otherwise the reply passes itself to the
      // handler and returns null.
      if(handler == null)
      {
        throw (new IllegalArgumentException("handler"));
      }
      
      handler.handle(this);
      
      return null;
    }
        
    @Override
    public String getMessageType()
    {
      return "PersonalAlarmServer.SmartRemote.NotAuthorizedResponse";
    }
    
  }
  
  public static class ExceptionResponse extends AbstractExceptionResponseBase
  {    
    /**
     * Package-private, used by createExceptionResponse to attach the exception.
     */
    ExceptionResponse(MessageContextBase context, Exception exception)
    {
      super("1", "Q", context, new Direction(Direction.TOSERVER), exception);
    }
    
    public ExceptionResponse(MessageContextBase context)
    {
      super("1", "Q", context, new Direction(Direction.TOSERVER));
    }
    
    @Override
    public ResponseBase handle(IServerHandler handler)
    {
      if(handler == null)
      {
        throw (new IllegalArgumentException("handler"));
      }
      
      handler.handle(this);
      
      return null;
    }
        
    @Override
    public String getMessageType()
    {
      return "PersonalAlarmServer.SmartRemote.ExceptionResponse";
    }
  }
  
  public static class OKResponse extends ResponseBase
  {
    public OKResponse(MessageContextBase context)
    {
      super("1", "Q.OKResponse", context, new Direction(Direction.TOSERVER));
    }
    
    
    /**
     * The success reply has no fields, so nothing is passed to the context.
     */
    @Override
    protected void serializeParameters(ISerializingBaseContext context)
    {
    }
    
    @Override
    public ResponseBase handle(IServerHandler handler)
    {
      if(handler == null)
      {
        throw (new IllegalArgumentException("handler"));
      }
      
      handler.handle(this);
      
      return null;
    }
        
    @Override
    public String getMessageType()
    {
      return "PersonalAlarmServer.SmartRemote.OKResponse";
    }
  }
}
