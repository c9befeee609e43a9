/*
 * Builds the alarm message a client sends to the server: an alarm id, the reason as text, and up
 * to three location snapshots from beacon scans, GPS and cell towers, any of which may stay null.
 * serializeParameters passes the two strings and then each snapshot together with a factory of its
 * own type, casting each result back. createOKResponse starts the reply from this message's
 * context and copies the alarm id into it, so the reply names the alarm it answers, while
 * acceptance is a separate flag on the reply. Each nested reply type dispatches itself to an
 * IServerHandler overload and returns null.
 */
package et.cqnl.mobile.messages.personalalarm.toserver;

import et.cqnl.mobile.messagehandling.AbstractExceptionResponseBase;
import et.cqnl.mobile.messagehandling.AbstractNotAuthorizedResponseBase;
import et.cqnl.mobile.messagehandling.Direction;
import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messagehandling.ResponseBase;
import et.cqnl.mobile.messages.personalalarm.AlarmReason;
import et.cqnl.mobile.messages.personalalarm.BeaconScanSnapshot;
import et.cqnl.mobile.messages.personalalarm.BeaconScanSnapshotMessageObjectFactory;
import et.cqnl.mobile.messages.personalalarm.CellTowerScanSnapshot;
import et.cqnl.mobile.messages.personalalarm.CellTowerScanSnapshotMessageObjectFactory;
import et.cqnl.mobile.messages.personalalarm.GpsLocationSnapshot;
import et.cqnl.mobile.messages.personalalarm.GpsLocationSnapshotMessageObjectFactory;

public class AlarmMessage extends MessageBase
{

    private String alarmId = "";
    private String reason = "";
    /**
     * The three snapshots default to null, so any of them may be left out; for a missing one the
     * context receives null.
     */
    private BeaconScanSnapshot beaconScanSnapshot = null;
    private GpsLocationSnapshot gpsLocationSnapshot = null;
    private CellTowerScanSnapshot cellTowerScanSnapshot = null;

    public AlarmMessage()
    {
        this(new MessageContextBase());
    }

    public AlarmMessage(MessageContextBase context)
    {
        super("1", "B", context, new Direction(Direction.TOSERVER));

    }

    /**
     * Takes the reason as the AlarmReason enum but keeps only its toString text; a null Reason
     * throws NullPointerException, while a null id or null snapshots are stored as given.
     */
    public AlarmMessage(String AlarmId, AlarmReason Reason, BeaconScanSnapshot BeaconScanSnapshot, GpsLocationSnapshot GpsLocationSnapshot, CellTowerScanSnapshot CellTowerScanSnapshot)
    {
        this(new MessageContextBase());
        this.alarmId = AlarmId;
        this.reason = Reason.toString();
        this.beaconScanSnapshot = BeaconScanSnapshot;
        this.gpsLocationSnapshot = GpsLocationSnapshot;
        this.cellTowerScanSnapshot = CellTowerScanSnapshot;
    }

    public AlarmMessage(MessageContextBase context, String AlarmId, AlarmReason Reason, BeaconScanSnapshot BeaconScanSnapshot, GpsLocationSnapshot GpsLocationSnapshot, CellTowerScanSnapshot CellTowerScanSnapshot)
    {
        this(context);
        this.alarmId = AlarmId;
        this.reason = Reason.toString();
        this.beaconScanSnapshot = BeaconScanSnapshot;
        this.gpsLocationSnapshot = GpsLocationSnapshot;
        this.cellTowerScanSnapshot = CellTowerScanSnapshot;
    }


    public void setAlarmId(String value)
    {
        this.alarmId = value;
    }

    public String getAlarmId()
    {
        return alarmId;
    }

    /**
     * Accepts any text, not only names from AlarmReason, because the field is a plain string.
     */
    public void setReason(String value)
    {
        this.reason = value;
    }

    public String getReason()
    {
        return reason;
    }

    public void setBeaconScanSnapshot(BeaconScanSnapshot value)
    {
        this.beaconScanSnapshot = value;
    }

    public BeaconScanSnapshot getBeaconScanSnapshot()
    {
        return beaconScanSnapshot;
    }

    public void setGpsLocationSnapshot(GpsLocationSnapshot value)
    {
        this.gpsLocationSnapshot = value;
    }

    public GpsLocationSnapshot getGpsLocationSnapshot()
    {
        return gpsLocationSnapshot;
    }

    public void setCellTowerScanSnapshot(CellTowerScanSnapshot value)
    {
        this.cellTowerScanSnapshot = value;
    }

    public CellTowerScanSnapshot getCellTowerScanSnapshot()
    {
        return cellTowerScanSnapshot;
    }


    public OKResponse createOKResponse()
    {
        // Only the alarm id is copied; accepted stays at its default false, so a caller that
        // accepts the alarm must call setAccepted on the returned reply.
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
        // The strings go first under keys "a" and "b", the snapshots follow under "d", "e" and
        // "f"; each call's return value overwrites the field it was given.
        this.alarmId = serializingBaseContext.serialize("a", this.alarmId);
        this.reason = serializingBaseContext.serialize("b", this.reason);
        // A new factory is made on every call and passed along with the snapshot; the result is
        // cast to BeaconScanSnapshot, so the context must return that type or null for key "d",
        // otherwise a ClassCastException is thrown.
        BeaconScanSnapshotMessageObjectFactory beaconScanSnapshotMessageObjectFactory = new BeaconScanSnapshotMessageObjectFactory();
        this.beaconScanSnapshot = (BeaconScanSnapshot) serializingBaseContext.serialize("d", this.beaconScanSnapshot, beaconScanSnapshotMessageObjectFactory);
        GpsLocationSnapshotMessageObjectFactory gpsLocationSnapshotMessageObjectFactory = new GpsLocationSnapshotMessageObjectFactory();
        this.gpsLocationSnapshot = (GpsLocationSnapshot) serializingBaseContext.serialize("e", this.gpsLocationSnapshot, gpsLocationSnapshotMessageObjectFactory);
        CellTowerScanSnapshotMessageObjectFactory cellTowerScanSnapshotMessageObjectFactory = new CellTowerScanSnapshotMessageObjectFactory();
        this.cellTowerScanSnapshot = (CellTowerScanSnapshot) serializingBaseContext.serialize("f", this.cellTowerScanSnapshot, cellTowerScanSnapshotMessageObjectFactory);
    }

    @Override
    public String getMessageType()
    {
        return "PersonalAlarmServer.Alarm";
    }


    public static class NotAuthorizedResponse extends AbstractNotAuthorizedResponseBase
    {
        public NotAuthorizedResponse(MessageContextBase context)
        {
            super("1", "B", context, new Direction(Direction.TOSERVER));
        }

        @Override
        public ResponseBase handle(IServerHandler handler)
        {
            // Rejects a missing handler with IllegalArgumentException; the method always returns
            // null, so no further response follows.
            if (handler == null)
                throw new IllegalArgumentException("handler");

            handler.handle(this);
            return null;
        }

        @Override
        public String getMessageType()
        {
            return "PersonalAlarmServer.Alarm.NotAuthorizedResponse";
        }
    }


    public static class ExceptionResponse extends AbstractExceptionResponseBase
    {
        /**
         * Package-private, so outside this package the exception-carrying form comes only from
         * createExceptionResponse.
         */
        ExceptionResponse(MessageContextBase originalContext, Exception ex)
        {
            super("1", "B", originalContext, new Direction(Direction.TOSERVER), ex);
        }

        public ExceptionResponse(MessageContextBase originalContext)
        {
            super("1", "B", originalContext, new Direction(Direction.TOSERVER));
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
            return "PersonalAlarmServer.Alarm.ExceptionResponse";
        }
    }


    public static class OKResponse extends ResponseBase
    {
        public OKResponse(MessageContextBase context)
        {
            // The reply's code is the request's code with ".OKResponse" appended.
            super("1", "B.OKResponse", context, new Direction(Direction.TOSERVER));

        }

        /**
         * Unlike the OK replies of the other messages here, this one carries data: the id of the
         * alarm answered and an accepted flag that starts false.
         */
        private String alarmId = "";
        private boolean accepted = false;

        public void setAlarmId(String value)
        {
            this.alarmId = value;
        }

        public String getAlarmId()
        {
            return alarmId;
        }

        public void setAccepted(boolean value)
        {
            this.accepted = value;
        }

        public boolean getAccepted()
        {
            return accepted;
        }

        /**
         * Builds the reply without a request on a fresh context; the createOKResponse path instead
         * reuses the request's context.
         */
        public OKResponse(String AlarmId, boolean Accepted)
        {
            this(new MessageContextBase());
            this.alarmId = AlarmId;
            this.accepted = Accepted;
        }

        public OKResponse(MessageContextBase context, String AlarmId, boolean Accepted)
        {
            this(context);
            this.alarmId = AlarmId;
            this.accepted = Accepted;
        }


        @Override
        protected void serializeParameters(ISerializingBaseContext serializingBaseContext)
        {
            // The reply's id uses key "a" as the request's id does, and the flag goes under "c";
            // both returned values overwrite the fields.
            this.alarmId = serializingBaseContext.serialize("a", this.alarmId);
            this.accepted = serializingBaseContext.serialize("c", this.accepted);

        }

        @Override
        public ResponseBase handle(IServerHandler handler)
        {
            // Same null guard as the other replies; handling ends here with a null result.
            if (handler == null)
                throw new IllegalArgumentException("handler");

            handler.handle(this);
            return null;
        }

        @Override
        public String getMessageType()
        {
            return "PersonalAlarmServer.Alarm.OKResponse";
        }
    }
}
