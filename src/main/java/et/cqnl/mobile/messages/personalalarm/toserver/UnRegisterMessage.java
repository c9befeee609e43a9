/*
 * Builds a request carrying a single reason string, which the enum constructors fill from
 * UnregisterReason.toString() and setReason sets to any string. serializeParameters passes it to
 * the serializing context under key "a" and stores the result back. The nested replies carry no
 * fields, and each one passes itself to an IServerHandler in handle.
 */
package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;
import et.cqnl.mobile.messages.personalalarm.UnregisterReason;

/**
 * reason defaults to empty, so a message built with the no-argument constructor serializes an
 * empty reason.
 */
public class UnRegisterMessage extends MessageBase
{

  /**  
   * UnregisterReason
   */
  private String reason =
      "";

  public UnRegisterMessage()
  {
    this(new MessageContextBase());
  }

  public UnRegisterMessage(MessageContextBase context)
  {
    // The request and its NotAuthorized and Exception replies share "1" and "G"; the OK reply
    // passes "G.OKResponse".
    super("1", "G", context, new Direction(Direction.TOSERVER));
  }

  public UnRegisterMessage(UnregisterReason reason)
  {
    this(new MessageContextBase());
    // reason.toString() throws NullPointerException when reason is null, after the base
    // constructor has already run.
    this.reason = reason.toString();
  }

  public UnRegisterMessage(MessageContextBase context, UnregisterReason reason)
  {
    this(context);
    // Same conversion as above, with the caller's context passed to the base class.
    this.reason = reason.toString();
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
    // The value the context returns replaces reason.
    reason = context.serialize("a", reason);
  }

  @Override
  public String getMessageType()
  {
    return "PersonalAlarmServer.UnRegister";
  }

  public static class NotAuthorizedResponse extends AbstractNotAuthorizedResponseBase
  {
    public NotAuthorizedResponse(MessageContextBase context)
    {
      super("1", "G", context, new Direction(Direction.TOSERVER));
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
      return "PersonalAlarmServer.UnRegister.NotAuthorizedResponse";
    }

  }

  public static class ExceptionResponse extends AbstractExceptionResponseBase
  {    
    /**
     * Package-private, used by createExceptionResponse to attach the exception.
     */
    ExceptionResponse(MessageContextBase context, Exception exception)
    {
      super("1", "G", context, new Direction(Direction.TOSERVER), exception);
    }

    public ExceptionResponse(MessageContextBase context)
    {
      super("1", "G", context, new Direction(Direction.TOSERVER));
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
      return "PersonalAlarmServer.UnRegister.ExceptionResponse";
    }
  }

  public static class OKResponse extends ResponseBase
  {
    public OKResponse(MessageContextBase context)
    {
      super("1", "G.OKResponse", context, new Direction(Direction.TOSERVER));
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
      return "PersonalAlarmServer.UnRegister.OKResponse";
    }
  }
}
