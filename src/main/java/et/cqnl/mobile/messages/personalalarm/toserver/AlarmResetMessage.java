/*
 * Builds the message a client sends when an alarm is reset: the alarm id and the outcome as text
 * taken from AlarmResult. Constructors end in the context constructor, which fixes the message
 * code and the to-server direction. serializeParameters passes both strings to the serialization
 * context. createOKResponse builds a reply on this message's context and echoes the alarm id, and
 * each nested reply type dispatches itself to an IServerHandler overload and returns null.
 */
package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;
import et.cqnl.mobile.messages.personalalarm.AlarmResult;

public class AlarmResetMessage extends MessageBase
{

    private String alarmId = "";
    /**
     * Holds the AlarmResult as its toString text; the setter below accepts any string, not only
     * enum names.
     */
    private String result = "";

    public AlarmResetMessage()
    {
        this(new MessageContextBase());
    }

    public AlarmResetMessage(MessageContextBase context)
    {
        super("1", "C", context, new Direction(Direction.TOSERVER));

    }

    public AlarmResetMessage(String AlarmId, AlarmResult Result)
    {
        this(new MessageContextBase());
        this.alarmId = AlarmId;
        // A null Result throws NullPointerException here; a null AlarmId is stored as given.
        this.result = Result.toString();
    }

    public AlarmResetMessage(MessageContextBase context, String AlarmId, AlarmResult Result)
    {
        this(context);
        this.alarmId = AlarmId;
        this.result = Result.toString();
    }


    public void setAlarmId(String value)
    {
        this.alarmId = value;
    }

    public String getAlarmId()
    {
        return alarmId;
    }

    public void setResult(String value)
    {
        this.result = value;
    }

    public String getResult()
    {
        return result;
    }


    public OKResponse createOKResponse()
    {
        // Reuses the request's context and copies the alarm id, so the reply names the same alarm;
        // the reply carries no other data.
        OKResponse okResponse = new OKResponse(this.context);
        okResponse.setAlarmId(this.alarmId);
        return okResponse;
    }

    public AbstractExceptionResponseBase createExceptionResponse(Exception ex)
    {
        return new ExceptionResponse(this.context, ex);
    }

    @Override
    protected void serializeParameters(ISerializingBaseContext serializingBaseContext)
    {
        // Id under key "a", result under key "b"; each returned value replaces the field passed
        // in.
        this.alarmId = serializingBaseContext.serialize("a", this.alarmId);
        this.result = serializingBaseContext.serialize("b", this.result);
    }

    @Override
    public String getMessageType()
    {
        return "PersonalAlarmServer.AlarmReset";
    }


    public static class NotAuthorizedResponse extends AbstractNotAuthorizedResponseBase
    {
        public NotAuthorizedResponse(MessageContextBase context)
        {
            super("1", "C", context, new Direction(Direction.TOSERVER));
        }

        @Override
        public ResponseBase handle(IServerHandler handler)
        {
            // Rejects a missing handler with IllegalArgumentException; always returns null, so no
            // further response follows.
            if (handler == null)
                throw new IllegalArgumentException("handler");

            handler.handle(this);
            return null;
        }

        @Override
        public String getMessageType()
        {
            return "PersonalAlarmServer.AlarmReset.NotAuthorizedResponse";
        }
    }


    public static class ExceptionResponse extends AbstractExceptionResponseBase
    {
        /**
         * Package-private, so code outside this package gets the exception-carrying form only via
         * createExceptionResponse.
         */
        ExceptionResponse(MessageContextBase originalContext, Exception ex)
        {
            super("1", "C", originalContext, new Direction(Direction.TOSERVER), ex);
        }

        public ExceptionResponse(MessageContextBase originalContext)
        {
            super("1", "C", originalContext, new Direction(Direction.TOSERVER));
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
            return "PersonalAlarmServer.AlarmReset.ExceptionResponse";
        }
    }


    public static class OKResponse extends ResponseBase
    {
        public OKResponse(MessageContextBase context)
        {
            // The reply's code is the request's code with ".OKResponse" appended.
            super("1", "C.OKResponse", context, new Direction(Direction.TOSERVER));

        }

        /**
         * The alarm id is the reply's only field, defaulting to an empty string until set or
         * copied from the request.
         */
        private String alarmId = "";

        public void setAlarmId(String value)
        {
            this.alarmId = value;
        }

        public String getAlarmId()
        {
            return alarmId;
        }

        /**
         * Builds the reply without a request, on a fresh context instead of the request's.
         */
        public OKResponse(String AlarmId)
        {
            this(new MessageContextBase());
            this.alarmId = AlarmId;
        }

        public OKResponse(MessageContextBase context, String AlarmId)
        {
            this(context);
            this.alarmId = AlarmId;
        }


        @Override
        protected void serializeParameters(ISerializingBaseContext serializingBaseContext)
        {
            // Uses key "a" as the request's id does; the returned value overwrites the field.
            this.alarmId = serializingBaseContext.serialize("a", this.alarmId);
        }

        @Override
        public ResponseBase handle(IServerHandler handler)
        {
            // Same null guard as the other replies; the reply is passed on and nothing is
            // returned.
            if (handler == null)
                throw new IllegalArgumentException("handler");

            handler.handle(this);
            return null;
        }

        @Override
        public String getMessageType()
        {
            return "PersonalAlarmServer.AlarmReset.OKResponse";
        }
    }
}
