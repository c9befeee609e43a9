/*
 * Builds a request carrying a Vector of status elements. serializeParameters hands the Vector to
 * the serializing context under key "a" together with a new StatusElementMessageObjectFactory and
 * stores the returned Vector back. The OK, NotAuthorized and Exception replies carry no fields,
 * and each passes itself to an IServerHandler in handle.
 */
package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;
import et.cqnl.mobile.messages.personalalarm.StatusElementMessageObjectFactory;

import java.util.Vector;

/**
 * statusElements starts as an empty Vector, so a message built without elements still has a
 * non-null list to serialize.
 */
public class StatusMessage extends MessageBase
{

  /**  
   * StatusElements
   */
  private Vector statusElements =
      new Vector();

  public StatusMessage()
  {
    this(new MessageContextBase());
  }

  public StatusMessage(MessageContextBase context)
  {
    // The request and its NotAuthorized and Exception replies share "1" and "H"; the OK reply
    // passes "H.OKResponse".
    super("1", "H", context, new Direction(Direction.TOSERVER));
  }

  public StatusMessage(Vector statusElements)
  {
    this(new MessageContextBase());
    // Keeps the caller's Vector itself rather than a copy; a null argument replaces the empty
    // default with null.
    this.statusElements = statusElements;
  }

  public StatusMessage(MessageContextBase context, Vector statusElements)
  {
    this(context);
    this.statusElements = statusElements;
  }

  /**
   * Sets the statusElements property.
   * 
   * @param value the new value.
   */
  public void setStatusElements(Vector value)
  {
    this.statusElements = value;
  }

  /**
   * Gets the statusElements property.
   * 
   * @return the current value.
   */
  public Vector getStatusElements()
  {
    return statusElements;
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
    StatusElementMessageObjectFactory objectFactorystatusElements =
        new StatusElementMessageObjectFactory();

    // The Vector is untyped, so element types are not checked here; the Vector the context returns
    // replaces the field.
    statusElements =
        context.serialize("a", statusElements,
            objectFactorystatusElements);
  }

  @Override
  public String getMessageType()
  {
    return "PersonalAlarmServer.Status";
  }

  public static class NotAuthorizedResponse extends AbstractNotAuthorizedResponseBase
  {
    public NotAuthorizedResponse(MessageContextBase context)
    {
      super("1", "H", context, new Direction(Direction.TOSERVER));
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
      return "PersonalAlarmServer.Status.NotAuthorizedResponse";
    }

  }

  public static class ExceptionResponse extends AbstractExceptionResponseBase
  {    
    /**
     * Package-private, used by createExceptionResponse to attach the exception.
     */
    ExceptionResponse(MessageContextBase context, Exception exception)
    {
      super("1", "H", context, new Direction(Direction.TOSERVER), exception);
    }

    public ExceptionResponse(MessageContextBase context)
    {
      super("1", "H", context, new Direction(Direction.TOSERVER));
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
      return "PersonalAlarmServer.Status.ExceptionResponse";
    }
  }

  public static class OKResponse extends ResponseBase
  {
    public OKResponse(MessageContextBase context)
    {
      super("1", "H.OKResponse", context, new Direction(Direction.TOSERVER));
    }
    
    
    /**
     * The success reply has no fields to pass to the context.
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
      return "PersonalAlarmServer.Status.OKResponse";
    }
  }
}
