/*
 * Builds the request that registers a device for push delivery: a device token, a UUID, a platform
 * and an application name, all as strings. serializeParameters passes the four fields to the
 * serializing context under keys "a" to "d" and stores each returned value back. createOKResponse
 * copies the device token into the success reply, which serializes it under its own key "a". The
 * NotAuthorized and Exception replies carry no fields, and every reply's handle passes the reply
 * itself to an IServerHandler.
 */
package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;

/**
 * Every field starts empty, so unset values reach the context as empty strings unless null was
 * stored explicitly.
 */
public class RegisterPushDeviceMessage extends MessageBase
{

    /**
     * DeviceToken
     */
    private String deviceToken = "";

    /**
     * UUID
     */
    private String uUID = "";

    /**
     * Platform
     */
    private String platform = "";

    /**
     * ApplicationName
     */
    private String applicationName = "";
  
    
    
    public RegisterPushDeviceMessage()
    {
        this(new MessageContextBase());
    }
    
    public RegisterPushDeviceMessage(MessageContextBase context)
    {
      // The request and its NotAuthorized and Exception replies all pass "1" and "N"; the OK reply
      // passes "N.OKResponse".
      super("1", "N", context, new Direction(Direction.TOSERVER));
    }
    
    public RegisterPushDeviceMessage(
            String deviceToken,         
            String uUID,
            String platform,
            String applicationName)
    {
       // The delegated constructor runs the field initializers first, so these assignments are not
       // overwritten; each argument, null included, is stored unchanged.
       this(new MessageContextBase());   
       this.deviceToken = deviceToken;    
       this.uUID = uUID;
       this.platform = platform;
       this.applicationName = applicationName;
    }
    
      
    public RegisterPushDeviceMessage(MessageContextBase context, 
            String deviceToken,
            String uUID,
            String platform,
            String applicationName
    )
    {
       // Same assignments as the context-free constructor, with the caller's context passed to the
       // base class.
       this(context);     
       this.deviceToken = deviceToken;  
       this.uUID = uUID;         
       this.platform = platform;
       this.applicationName = applicationName;

    }
    
      
    /**
       * Sets the deviceToken property.
       * 
       * @param value the new value.
       */  
      public void setDeviceToken(String value)
      {
          this.deviceToken = value;
      }
      
      /**
       * Gets the deviceToken property.
       * 
       * @return the current value.
       */ 
      public String getDeviceToken()
      {
          return deviceToken;
      }

      
      /**
       * Sets the uUID property.
       * 
       * @param value the new value.
       */  
      public void setUUID(String value)
      {
          this.uUID = value;
      }
      
      /**
       * Gets the uUID property.
       * 
       * @return the current value.
       */ 
      public String getUUID()
      {
          return uUID;
      }

      
      /**
       * Sets the platform property.
       * 
       * @param value the new value.
       */  
      public void setPlatform(String value)
      {
          this.platform = value;
      }
      
      /**
       * Gets the platform property.
       * 
       * @return the current value.
       */ 
      public String getPlatform()
      {
          return platform;
      }
   
      
      /**
       * Sets the applicationName property.
       * 
       * @param value the new value.
       */  
      public void setApplicationName(String value)
      {
          this.applicationName = value;
      }
      
      /**
       * Gets the applicationName property.
       * 
       * @return the current value.
       */ 
      public String getApplicationName()
      {
          return applicationName;
      }
          
   
    /**
     * Copies the token current at the time of the call into the reply's own field, so a later
     * setDeviceToken on this message does not change a reply already made.
     */
    public OKResponse createOKResponse()
  {
        OKResponse retVal = new OKResponse(context);
        retVal.setDeviceToken(deviceToken);
        return retVal;
    }

    @Override
  public AbstractExceptionResponseBase createExceptionResponse(Exception e)
  {
    return new ExceptionResponse(context, e);
  }
  
    @Override
  protected void serializeParameters(ISerializingBaseContext context)
  {
          // Each field is replaced by what the context returns for its key, in the order a, b, c,
          // d.
          deviceToken = context.serialize("a", deviceToken);
          uUID = context.serialize("b", uUID);    
          platform = context.serialize("c", platform);
          applicationName = context.serialize("d", applicationName);
      
  }
  
    @Override
  public String getMessageType()
  {
    return "PersonalAlarmServer.RegisterPushDevice";
  }
  
  public static class NotAuthorizedResponse extends AbstractNotAuthorizedResponseBase
  {
    public NotAuthorizedResponse(MessageContextBase context)
    {
      super("1", "N", context, new Direction(Direction.TOSERVER));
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
      return "PersonalAlarmServer.RegisterPushDevice.NotAuthorizedResponse";
    }
    
  }
  
    
  public static class ExceptionResponse extends AbstractExceptionResponseBase
  {    
    /**
     * Package-private, used by createExceptionResponse to attach the exception it was given.
     */
    ExceptionResponse(MessageContextBase context, Exception exception)
    {
      super("1", "N", context, new Direction(Direction.TOSERVER), exception);
    }
    
    public ExceptionResponse(MessageContextBase context)
    {
      super("1", "N", context, new Direction(Direction.TOSERVER));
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
      return "PersonalAlarmServer.RegisterPushDevice.ExceptionResponse";
    }
  }
  
  /**
   * Holds the device token, copied in by createOKResponse or set through the constructors and the
   * setter.
   */
  public static class OKResponse extends ResponseBase
  {

        /**
     * DeviceToken
     */
    private String deviceToken = "";
  
      /**
       * Leaves deviceToken empty; the token constructors below call this one first and then set
       * it.
       */
      public OKResponse(MessageContextBase context)
    {
      super("1", "N.OKResponse", context, new Direction(Direction.TOSERVER));
    }
    

      
        /**
       * Sets the deviceToken property.
       * 
       * @param value the new value.
       */  
      public void setDeviceToken(String value)
      {
          this.deviceToken = value;
      }
      
      /**
       * Gets the deviceToken property.
       * 
       * @return the current value.
       */ 
      public String getDeviceToken()
      {
          return deviceToken;
      }
      
      
    
      /**
       * Constructor without message context base, with the device token 
       * 
       */
      public OKResponse(String deviceToken)
      {
         this(new MessageContextBase());
         // Runs after the delegated constructor, so this token is not reset to the empty default.
         this.deviceToken = deviceToken;
    }
    
    /**
     * Constructor with message context base and the device token
     */
    public OKResponse(MessageContextBase context, String deviceToken)
    {
      this(context);
      this.deviceToken = deviceToken;
    }
        
    
    @Override
    protected void serializeParameters(ISerializingBaseContext context)
    {
      // Uses key "a" as the request does for its token; the value the context returns replaces
      // deviceToken.
      deviceToken = context.serialize("a", deviceToken);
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
      return "PersonalAlarmServer.RegisterPushDevice.OKResponse";
    }
  }
}
