/*
 * Builds the registration request a device sends to the server: an app version, a config hash,
 * serial numbers and Bluetooth MAC addresses for the device and its peripheral, a callback number
 * and a Vector of additional info elements. Callers fill the fields through the constructors or
 * the setters. serializeParameters then hands each field to the serializing context under its own
 * one-letter key and stores whatever the context returns back into that field. createOKResponse
 * and createExceptionResponse build replies on this message's context, and each of the three
 * nested reply types passes itself to an IServerHandler in handle.
 */
package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;
import et.cqnl.mobile.messages.personalalarm.AdditionalInfoElementMessageObjectFactory;
import et.cqnl.mobile.messages.personalalarm.RequiredActionType;

import java.util.Vector;

/**
 * All string fields default to empty and additionalInfo to an empty Vector, so an instance built
 * with the no-argument constructor has no null fields until a setter or constructor stores null.
 */
public class RegisterMessage extends MessageBase 
{
    /**
     * The application version
     */
    private String appVersion = "";
  
    
    /**
     * The hash of the config
     */
    private String configHash = "";
  

    private String peripheralSerialnummer =
        "";
  
    private String peripheralBluetoothMacAddress =
        "";
   
    
    private String serialNumber =
        "";
  
    private String bluetoothMacAddress =
        "";
  
    private String callBackNumber =
        "";

    /**
     * Serialized together with an AdditionalInfoElementMessageObjectFactory; the raw Vector has no
     * element type, so nothing here checks what a caller puts in it.
     */
    private Vector additionalInfo =
        new Vector();
  
  /**
   * Delegates with a freshly created MessageContextBase, so this message gets its own context
   * object.
   */
  public RegisterMessage()
  {
     this(new MessageContextBase());
  }
  
  public RegisterMessage(MessageContextBase context)
  {
    // NotAuthorizedResponse and ExceptionResponse below pass the same "1" and "F", while
    // OKResponse passes "F.OKResponse"; keep these in step if one of them changes.
    super("1", "F", context, new Direction(Direction.TOSERVER));
  }
  
  public RegisterMessage(String appVersion,     
        String configHash,         
        String peripheralSerialnummer,
        String peripheralBluetoothMacAddress,        
        String serialNumber,
        String bluetoothMacAddress,        
        String callBackNumber,
        Vector additionalInfo
  )
  {
     // Field initializers run inside the delegated constructor before this body, so the
     // assignments below replace the empty defaults instead of being reset by them; null arguments
     // are stored as given.
     this(new MessageContextBase());   
     this.appVersion = appVersion;    
         this.configHash = configHash;         
         this.peripheralSerialnummer = peripheralSerialnummer;
         this.peripheralBluetoothMacAddress = peripheralBluetoothMacAddress;        
         this.serialNumber = serialNumber;
         this.bluetoothMacAddress = bluetoothMacAddress;        
         this.callBackNumber = callBackNumber;
         // The caller's Vector itself is kept, not a copy, so later changes made through the
         // caller's reference show up when the message is serialized.
         this.additionalInfo = additionalInfo;

  }
  
    
  public RegisterMessage(MessageContextBase context,
      String appVersion,     
        String configHash,         
        String peripheralSerialnummer,
        String peripheralBluetoothMacAddress,        
        String serialNumber,
        String bluetoothMacAddress,        
        String callBackNumber,
        Vector additionalInfo
)
  {
     // Same assignments as the context-free constructor above, but the caller's context is passed
     // on to the base class.
     this(context);     
     this.appVersion = appVersion;  
     this.configHash = configHash;         
     this.peripheralSerialnummer = peripheralSerialnummer;
     this.peripheralBluetoothMacAddress = peripheralBluetoothMacAddress;        
     this.serialNumber = serialNumber;
     this.bluetoothMacAddress = bluetoothMacAddress;        
     this.callBackNumber = callBackNumber;
     this.additionalInfo = additionalInfo;

  }

  /**
     * Sets the appVersion property.
     * 
     * @param value the new value.
     */  
    public void setAppVersion(String value)
    {
        this.appVersion = value;
    }
    
    /**
     * Gets the appVersion property.
     * 
     * @return the current value.
     */ 
    public String getAppVersion()
    {
        return appVersion;
    }

    /**
     * Sets the configHash property.
     * 
     * @param value the new value.
     */  
    public void setConfigHash(String value)
    {
        this.configHash = value;
    }
    
    /**
     * Gets the configHash property.
     * 
     * @return the current value.
     */ 
    public String getConfigHash()
    {
        return configHash;
    }

  
  

  
  /**
     * Sets the peripheralSerialnummer property.
     * 
     * @param value the new value.
     */  
    public void setPeripheralSerialnummer(String value)
    {
        this.peripheralSerialnummer = value;
    }
    
    /**
     * Gets the peripheralSerialnummer property.
     * 
     * @return the current value.
     */ 
    public String getPeripheralSerialnummer()
    {
        return peripheralSerialnummer;
    }
  
  
  /**
     * Sets the peripheralBluetoothMacAddress property.
     * 
     * @param value the new value.
     */  
    public void setPeripheralBluetoothMacAddress(String value)
    {
        this.peripheralBluetoothMacAddress = value;
    }
    
    /**
     * Gets the peripheralBluetoothMacAddress property
     * 
     * @return the current value.
     */ 
    public String getPeripheralBluetoothMacAddress()
    {
        return peripheralBluetoothMacAddress;
    }
  
  
  /**
     * Sets the serialNumber property.
     * 
     * @param value the new value.
     */  
    public void setSerialNumber(String value)
    {
        this.serialNumber = value;
    }
    
    /**
     * Gets the serialNumber property
     * 
     * @return the current value.
     */ 
    public String getSerialNumber()
    {
        return serialNumber;
    }
  

  /**
     * Sets the bluetoothMacAddress property.
     * 
     * @param value the new value.
     */  
    public void setBluetoothMacAddress(String value)
    {
        this.bluetoothMacAddress = value;
    }
    
    /**
     * Gets the bluetoothMacAddress property
     * 
     * @return the current value.
     */ 
    public String getBluetoothMacAddress()
    {
        return bluetoothMacAddress;
    }
  
  
  /**
     * Sets the callBackNumber property.
     * 
     * @param value the new value.
     */  
    public void setCallBackNumber(String value)
    {
        this.callBackNumber = value;
    }
    
    /**
     * Gets the callBackNumber property
     * 
     * @return the current value.
     */ 
    public String getCallBackNumber()
    {
        return callBackNumber;
    }
  
 
   /**
     * Sets the additionalInfo property.
     * 
     * @param value the new value.
     */  
    public void setAdditionalInfo(Vector value)
    {
        this.additionalInfo = value;
    }
    
    /**
     * Gets the additionalInfo property.
     * 
     * @return the current value.
     */ 
    public Vector getAdditionalInfo()
    {
        return additionalInfo;
    }
  
   
   
  /**
   * The reply uses this message's context; its requiredAction stays empty until it is set.
   */
  public OKResponse createOKResponse()
  {
    return new OKResponse(context);
  }
  
  @Override
  public AbstractExceptionResponseBase createExceptionResponse(Exception e)
  {
    // Uses the package-private two-argument ExceptionResponse constructor, so the exception is
    // attached to the reply.
    return new ExceptionResponse(context, e);
  }
  
  @Override
  protected void serializeParameters(ISerializingBaseContext context)
  {
      
          // Each call passes a key and the current value and assigns the result back, so after
          // this method each field holds what the context returned; the keys "a" to "h" are
          // distinct within this message.
          appVersion = context.serialize("a", appVersion);
          configHash = context.serialize("b", configHash);    
      
      
          peripheralSerialnummer =
              context.serialize("c", peripheralSerialnummer);
      
          peripheralBluetoothMacAddress =
              context.serialize("d", peripheralBluetoothMacAddress);
      
      
          serialNumber = context.serialize("e", serialNumber);
           bluetoothMacAddress = context.serialize("f", bluetoothMacAddress);
          callBackNumber = context.serialize("g", callBackNumber);
            
      
          // A new factory is created on each call and passed along with the Vector; the Vector the
          // context returns replaces the field.
          AdditionalInfoElementMessageObjectFactory objectFactoryAdditionalInfo =
              new AdditionalInfoElementMessageObjectFactory();
          additionalInfo =
              context.serialize("h", additionalInfo,
                  objectFactoryAdditionalInfo);
 
      
    

  }
  
  @Override
  public String getMessageType()
  {
    return "PersonalAlarmServer.Register";
  }
  
  /**
   * Built with the same "1" and "F" arguments as the request itself, and it has no fields of its
   * own.
   */
  public static class NotAuthorizedResponse extends AbstractNotAuthorizedResponseBase
  {
    public NotAuthorizedResponse(MessageContextBase context)
    {
      super("1", "F", context, new Direction(Direction.TOSERVER));
    }
            
    /**
     * A null handler raises IllegalArgumentException; otherwise the reply passes itself to the
     * handler and returns null instead of a further response.
     */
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
      return "PersonalAlarmServer.Register.NotAuthorizedResponse";
    }
    
  }
  
  /**
   * Only code in this package can attach an exception through the two-argument constructor; the
   * public one-argument constructor leaves the exception out.
   */
  public static class ExceptionResponse extends AbstractExceptionResponseBase
  {    
    ExceptionResponse(MessageContextBase context, Exception exception)
    {
      super("1", "F", context, new Direction(Direction.TOSERVER), exception);
    }
    
    public ExceptionResponse(MessageContextBase context)
    {
      super("1", "F", context, new Direction(Direction.TOSERVER));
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
      return "PersonalAlarmServer.Register.ExceptionResponse";
    }
  }
  
  /**
   * The only reply here with a field of its own; its second base argument is "F.OKResponse" rather
   * than the request's "F".
   */
  public static class OKResponse extends ResponseBase
  {
    
        /**
     * RequiredAction
     */
    private String requiredAction = "";
  

    
    /**
     * Leaves requiredAction empty; the two RequiredActionType constructors call this one first and
     * then fill it.
     */
    public OKResponse(MessageContextBase context)
    {
      super("1", "F.OKResponse", context, new Direction(Direction.TOSERVER));
    }
    

    /**
     * Sets the requiredAction property.
     * 
     * @param value the new value.
     */  
    public void setRequiredAction(String value)
    {
        this.requiredAction = value;
    }
    
    /**
     * Gets the requiredAction property.
     * 
     * @return the current value.
     */ 
    public String getRequiredAction()
    {
        return requiredAction;
    }
    
   
    /**
     * Constructor without message context base, with the required action 
     * 
     */
    public OKResponse(RequiredActionType requiredAction)
    {
       this(new MessageContextBase());
       // Stores the enum's toString() text; a null requiredAction throws NullPointerException
       // here, after the base constructor has already run.
       this.requiredAction = requiredAction.toString();
      
    }
    
    /**
     * Constructor with message context base and the required action
     */
    public OKResponse(MessageContextBase context, RequiredActionType requiredAction)
    {
      this(context);
      this.requiredAction = requiredAction.toString();
      
    }
        
   
    
    @Override
    protected void serializeParameters(ISerializingBaseContext context)
    {
      // Key "i" is this reply's only key; the value the context returns replaces requiredAction.
      requiredAction = context.serialize("i", requiredAction);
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
      return "PersonalAlarmServer.Register.OKResponse";
    }
  }
}
