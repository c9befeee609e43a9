/*
 * Builds the message a client sends to report its active operating mode, carrying that mode as one
 * string field. Every constructor ends in the context constructor, which fixes the message code
 * and the to-server direction; the enum constructors then store the mode's toString text.
 * serializeParameters hands the field to the serialization context. The create methods build the
 * nested reply types on this message's own context, and each nested type's handle method passes
 * itself to the matching IServerHandler overload.
 */
package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;
import et.cqnl.mobile.messages.personalalarm.Cq5OperatingMode;

public class ActiveOperatingModeMessage extends MessageBase
{

    /**
     * Kept as text rather than as Cq5OperatingMode, so the setter can hold any string; it starts
     * empty, so an unset message carries an empty string instead of null.
     */
    private String operatingMode = "";

    public ActiveOperatingModeMessage()
    {
        this(new MessageContextBase());
    }

    public ActiveOperatingModeMessage(MessageContextBase context)
    {
        super("1", "P", context, new Direction(Direction.TOSERVER));

    }

    public ActiveOperatingModeMessage(Cq5OperatingMode OperatingMode)
    {
        this(new MessageContextBase());
        // Calls toString on the enum, so a null mode throws NullPointerException before anything
        // is stored.
        this.operatingMode = OperatingMode.toString();
    }

    public ActiveOperatingModeMessage(MessageContextBase context, Cq5OperatingMode OperatingMode)
    {
        this(context);
        this.operatingMode = OperatingMode.toString();
    }


    public void setOperatingMode(String value)
    {
        this.operatingMode = value;
    }

    public String getOperatingMode()
    {
        return operatingMode;
    }


    public OKResponse createOKResponse()
    {
        // Passes this message's own context instance, so the reply is built on the same context as
        // the request.
        return new OKResponse(this.context);
    }

    public AbstractExceptionResponseBase createExceptionResponse(Exception ex)
    {
        return new ExceptionResponse(this.context, ex);
    }

    @Override
    protected void serializeParameters(ISerializingBaseContext serializingBaseContext)
    {
        // The context's return value is written back over the field, so after the call the field
        // holds whatever the context yields for key "a".
        this.operatingMode = serializingBaseContext.serialize("a", this.operatingMode);
    }

    @Override
    public String getMessageType()
    {
        return "PersonalAlarmServer.ActiveOperatingMode";
    }


    public static class NotAuthorizedResponse extends AbstractNotAuthorizedResponseBase
    {
        public NotAuthorizedResponse(MessageContextBase context)
        {
            super("1", "P", context, new Direction(Direction.TOSERVER));
        }

        @Override
        public ResponseBase handle(IServerHandler handler)
        {
            // Rejects a missing handler with IllegalArgumentException rather than failing later
            // with NullPointerException; the method always returns null, so handling this reply
            // produces no further response.
            if (handler == null)
                throw new IllegalArgumentException("handler");

            handler.handle(this);
            return null;
        }

        @Override
        public String getMessageType()
        {
            return "PersonalAlarmServer.ActiveOperatingMode.NotAuthorizedResponse";
        }
    }


    public static class ExceptionResponse extends AbstractExceptionResponseBase
    {
        /**
         * Package-private, so code outside this package can build the exception-carrying form only
         * through createExceptionResponse; the public constructor below carries no exception.
         */
        ExceptionResponse(MessageContextBase originalContext, Exception ex)
        {
            super("1", "P", originalContext, new Direction(Direction.TOSERVER), ex);
        }

        public ExceptionResponse(MessageContextBase originalContext)
        {
            super("1", "P", originalContext, new Direction(Direction.TOSERVER));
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
            return "PersonalAlarmServer.ActiveOperatingMode.ExceptionResponse";
        }
    }


    public static class OKResponse extends ResponseBase
    {
        public OKResponse(MessageContextBase context)
        {
            // The OK reply's code is the request's code with ".OKResponse" appended.
            super("1", "P.OKResponse", context, new Direction(Direction.TOSERVER));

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
            return "PersonalAlarmServer.ActiveOperatingMode.OKResponse";
        }

        @Override
        protected void serializeParameters(ISerializingBaseContext serializingBaseContext)
        {
        }
    }
}
