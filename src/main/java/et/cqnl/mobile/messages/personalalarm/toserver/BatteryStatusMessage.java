/*
 * Builds the message a client sends with its battery state: whether it is charging and a battery
 * level held as an int. Constructors end in the context constructor, which fixes the message code
 * and the to-server direction, and the value constructors then set both fields.
 * serializeParameters passes the two fields to the serialization context. The create methods build
 * replies on this message's context; the OK reply carries no data, and each nested type dispatches
 * itself to an IServerHandler overload and returns null.
 */
package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;

public class BatteryStatusMessage extends MessageBase
{

    private boolean charging = false;
    /**
     * A plain int with no range check here, so whatever the caller gives, negative values
     * included, reaches the context unchanged.
     */
    private int batteryLevel = 0;

    public BatteryStatusMessage()
    {
        this(new MessageContextBase());
    }

    public BatteryStatusMessage(MessageContextBase context)
    {
        super("1", "I", context, new Direction(Direction.TOSERVER));

    }

    public BatteryStatusMessage(boolean Charging, int BatteryLevel)
    {
        this(new MessageContextBase());
        this.charging = Charging;
        this.batteryLevel = BatteryLevel;
    }

    public BatteryStatusMessage(MessageContextBase context, boolean Charging, int BatteryLevel)
    {
        this(context);
        this.charging = Charging;
        this.batteryLevel = BatteryLevel;
    }


    public void setCharging(boolean value)
    {
        this.charging = value;
    }

    public boolean getCharging()
    {
        return charging;
    }

    public void setBatteryLevel(int value)
    {
        this.batteryLevel = value;
    }

    public int getBatteryLevel()
    {
        return batteryLevel;
    }


    public OKResponse createOKResponse()
    {
        // Reuses this message's context instance; the reply has nothing to copy from the request.
        return new OKResponse(this.context);
    }

    public AbstractExceptionResponseBase createExceptionResponse(Exception ex)
    {
        // The exception goes to the package-private constructor, which passes it on to
        // AbstractExceptionResponseBase.
        return new ExceptionResponse(this.context, ex);
    }

    @Override
    protected void serializeParameters(ISerializingBaseContext serializingBaseContext)
    {
        // The boolean and int calls must return those types; each returned value overwrites its
        // field, charging under "a" and the level under "b".
        this.charging = serializingBaseContext.serialize("a", this.charging);
        this.batteryLevel = serializingBaseContext.serialize("b", this.batteryLevel);
    }

    @Override
    public String getMessageType()
    {
        return "PersonalAlarmServer.BatteryStatus";
    }


    public static class NotAuthorizedResponse extends AbstractNotAuthorizedResponseBase
    {
        public NotAuthorizedResponse(MessageContextBase context)
        {
            super("1", "I", context, new Direction(Direction.TOSERVER));
        }

        @Override
        public ResponseBase handle(IServerHandler handler)
        {
            // Rejects a missing handler with IllegalArgumentException; handling always ends with a
            // null result.
            if (handler == null)
                throw new IllegalArgumentException("handler");

            handler.handle(this);
            return null;
        }

        @Override
        public String getMessageType()
        {
            return "PersonalAlarmServer.BatteryStatus.NotAuthorizedResponse";
        }
    }


    public static class ExceptionResponse extends AbstractExceptionResponseBase
    {
        ExceptionResponse(MessageContextBase originalContext, Exception ex)
        {
            // Package-private, so from outside this package the exception-carrying form comes only
            // through createExceptionResponse.
            super("1", "I", originalContext, new Direction(Direction.TOSERVER), ex);
        }

        public ExceptionResponse(MessageContextBase originalContext)
        {
            super("1", "I", originalContext, new Direction(Direction.TOSERVER));
        }

        @Override
        public ResponseBase handle(IServerHandler handler)
        {
            if (handler == null)
                throw new IllegalArgumentException("handler");

            handler.handle(this);
            return null;
        }

        @Override
        public String getMessageType()
        {
            return "PersonalAlarmServer.BatteryStatus.ExceptionResponse";
        }
    }


    public static class OKResponse extends ResponseBase
    {
        public OKResponse(MessageContextBase context)
        {
            // The reply's code is the request's code with ".OKResponse" appended.
            super("1", "I.OKResponse", context, new Direction(Direction.TOSERVER));

        }

        @Override
        public ResponseBase handle(IServerHandler handler)
        {
            // Same null guard as the other replies; the reply is passed to the handler and null is
            // returned.
            if (handler == null)
                throw new IllegalArgumentException("handler");

            handler.handle(this);
            return null;
        }

        @Override
        public String getMessageType()
        {
            return "PersonalAlarmServer.BatteryStatus.OKResponse";
        }

        /**
         * The OK reply has no fields, so nothing is passed to the context.
         */
        @Override
        protected void serializeParameters(ISerializingBaseContext serializingBaseContext)
        {
        }
    }
}
