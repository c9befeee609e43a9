/*
 * Maps a domain id and message name to a new, blank message object for the personal alarm
 * protocol, and reports the protocol version as text. The lookup method joins its two inputs into
 * one dotted key and compares it against a fixed list of keys. The first exact match constructs
 * that message class and passes the caller's context through unchanged. Domain 1 keys build
 * classes imported from the toserver package and domain 2 keys build classes from the todevice
 * package. Keys that are not in the list go to the base factory, so the base class decides what
 * happens with them.
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.AbstractMessageBaseFactory;
import et.cqnl.mobile.messagehandling.MessageBase;
import et.cqnl.mobile.messagehandling.MessageContextBase;
import et.cqnl.mobile.messages.personalalarm.todevice.ConfigureMessage;
import et.cqnl.mobile.messages.personalalarm.todevice.GetLogMessage;
import et.cqnl.mobile.messages.personalalarm.todevice.GetStatusMessage;
import et.cqnl.mobile.messages.personalalarm.todevice.UpdateSafeBeaconsMessage;
import et.cqnl.mobile.messages.personalalarm.todevice.UpgradeMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.ActiveOperatingModeMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.AlarmMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.AlarmResetMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.BatteryStatusMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.BeaconsMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.CellTowersMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.ConversationEndedMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.ConversationStartedMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.GetGpsSatelliteDataMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.LocationMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.LoggingChunkMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.PreAlarmMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.RegisterMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.RegisterPushDeviceMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.SmartRemoteMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.StatusMessage;
import et.cqnl.mobile.messages.personalalarm.toserver.UnRegisterMessage;

/**
 * Has no fields, so one instance keeps no state between calls and can be reused for any number of
 * lookups.
 */
public class MessageFactory extends AbstractMessageBaseFactory
{
    
    
    /**
     * Builds a new message on every matching call rather than handing back a shared one, and gives
     * it nothing but the context. For each recognised key the result is either a request type or
     * one of that type's nested OKResponse, ExceptionResponse or NotAuthorizedResponse types.
     * Nothing is derived from class names, so each new message or response kind needs its own key
     * here.
     */
    @Override
    protected MessageBase createEmptyMessage(final String domainId, final String messageName, final MessageContextBase context)
    {
        // Only the joined string matters, so it makes no difference where the caller splits it.
        // Domain "1" with name "A.OKResponse" and domain "1.A" with name "OKResponse" both give
        // "1.A.OKResponse". A null argument becomes the text "null", which matches no key below
        // and falls through to the base call.
        final String id = domainId + "." + messageName;
        
        // compareTo returns 0 only for identical strings, so matching is exact and case-sensitive,
        // and "1.a" matches nothing. Each key appears once, so the order of the checks changes
        // only how many comparisons run, not the result. An unknown key passes all 86 checks
        // before it falls through.
        if (id.compareTo("1.A") == 0)
        {
            // The bare key "1.A" builds the request itself, and the three keys after it build its
            // response types. The same four-key pattern repeats for every letter from A to Q in
            // domain 1.
            return new PreAlarmMessage(context);
        }
        if (id.compareTo("1.A.OKResponse") == 0)
        {
            return new PreAlarmMessage.OKResponse(context);
        }
        if (id.compareTo("1.A.ExceptionResponse") == 0)
        {
            return new PreAlarmMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.A.NotAuthorizedResponse") == 0)
        {
            return new PreAlarmMessage.NotAuthorizedResponse(context);
        }
        if (id.compareTo("1.B") == 0)
        {
            return new AlarmMessage(context);
        }
        if (id.compareTo("1.B.OKResponse") == 0)
        {
            return new AlarmMessage.OKResponse(context);
        }
        if (id.compareTo("1.B.ExceptionResponse") == 0)
        {
            return new AlarmMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.B.NotAuthorizedResponse") == 0)
        {
            return new AlarmMessage.NotAuthorizedResponse(context);
        }
        // This AlarmResetMessage is the imported toserver class. Key 2.A builds a different class
        // with the same simple name from the todevice package.
        if (id.compareTo("1.C") == 0)
        {
            return new AlarmResetMessage(context);
        }
        if (id.compareTo("1.C.OKResponse") == 0)
        {
            return new AlarmResetMessage.OKResponse(context);
        }
        if (id.compareTo("1.C.ExceptionResponse") == 0)
        {
            return new AlarmResetMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.C.NotAuthorizedResponse") == 0)
        {
            return new AlarmResetMessage.NotAuthorizedResponse(context);
        }
        if (id.compareTo("1.D") == 0)
        {
            return new ConversationStartedMessage(context);
        }
        if (id.compareTo("1.D.OKResponse") == 0)
        {
            return new ConversationStartedMessage.OKResponse(context);
        }
        if (id.compareTo("1.D.ExceptionResponse") == 0)
        {
            return new ConversationStartedMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.D.NotAuthorizedResponse") == 0)
        {
            return new ConversationStartedMessage.NotAuthorizedResponse(context);
        }
        if (id.compareTo("1.E") == 0)
        {
            return new ConversationEndedMessage(context);
        }
        if (id.compareTo("1.E.OKResponse") == 0)
        {
            return new ConversationEndedMessage.OKResponse(context);
        }
        if (id.compareTo("1.E.ExceptionResponse") == 0)
        {
            return new ConversationEndedMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.E.NotAuthorizedResponse") == 0)
        {
            return new ConversationEndedMessage.NotAuthorizedResponse(context);
        }
        // Registration under 1.F and unregistration under 1.G follow the same four-key pattern,
        // with each response type nested inside its request class.
        if (id.compareTo("1.F") == 0)
        {
            return new RegisterMessage(context);
        }
        if (id.compareTo("1.F.OKResponse") == 0)
        {
            return new RegisterMessage.OKResponse(context);
        }
        if (id.compareTo("1.F.ExceptionResponse") == 0)
        {
            return new RegisterMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.F.NotAuthorizedResponse") == 0)
        {
            return new RegisterMessage.NotAuthorizedResponse(context);
        }
        if (id.compareTo("1.G") == 0)
        {
            return new UnRegisterMessage(context);
        }
        if (id.compareTo("1.G.OKResponse") == 0)
        {
            return new UnRegisterMessage.OKResponse(context);
        }
        if (id.compareTo("1.G.ExceptionResponse") == 0)
        {
            return new UnRegisterMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.G.NotAuthorizedResponse") == 0)
        {
            return new UnRegisterMessage.NotAuthorizedResponse(context);
        }
        if (id.compareTo("1.H") == 0)
        {
            return new StatusMessage(context);
        }
        if (id.compareTo("1.H.OKResponse") == 0)
        {
            return new StatusMessage.OKResponse(context);
        }
        if (id.compareTo("1.H.ExceptionResponse") == 0)
        {
            return new StatusMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.H.NotAuthorizedResponse") == 0)
        {
            return new StatusMessage.NotAuthorizedResponse(context);
        }
        if (id.compareTo("1.I") == 0)
        {
            return new BatteryStatusMessage(context);
        }
        if (id.compareTo("1.I.OKResponse") == 0)
        {
            return new BatteryStatusMessage.OKResponse(context);
        }
        if (id.compareTo("1.I.ExceptionResponse") == 0)
        {
            return new BatteryStatusMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.I.NotAuthorizedResponse") == 0)
        {
            return new BatteryStatusMessage.NotAuthorizedResponse(context);
        }
        if (id.compareTo("1.J") == 0)
        {
            return new LoggingChunkMessage(context);
        }
        if (id.compareTo("1.J.OKResponse") == 0)
        {
            return new LoggingChunkMessage.OKResponse(context);
        }
        if (id.compareTo("1.J.ExceptionResponse") == 0)
        {
            return new LoggingChunkMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.J.NotAuthorizedResponse") == 0)
        {
            return new LoggingChunkMessage.NotAuthorizedResponse(context);
        }
        if (id.compareTo("1.K") == 0)
        {
            return new LocationMessage(context);
        }
        if (id.compareTo("1.K.OKResponse") == 0)
        {
            return new LocationMessage.OKResponse(context);
        }
        if (id.compareTo("1.K.ExceptionResponse") == 0)
        {
            return new LocationMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.K.NotAuthorizedResponse") == 0)
        {
            return new LocationMessage.NotAuthorizedResponse(context);
        }
        if (id.compareTo("1.L") == 0)
        {
            return new GetGpsSatelliteDataMessage(context);
        }
        if (id.compareTo("1.L.OKResponse") == 0)
        {
            return new GetGpsSatelliteDataMessage.OKResponse(context);
        }
        if (id.compareTo("1.L.ExceptionResponse") == 0)
        {
            return new GetGpsSatelliteDataMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.L.NotAuthorizedResponse") == 0)
        {
            return new GetGpsSatelliteDataMessage.NotAuthorizedResponse(context);
        }
        if (id.compareTo("1.M") == 0)
        {
            return new BeaconsMessage(context);
        }
        if (id.compareTo("1.M.OKResponse") == 0)
        {
            return new BeaconsMessage.OKResponse(context);
        }
        if (id.compareTo("1.M.ExceptionResponse") == 0)
        {
            return new BeaconsMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.M.NotAuthorizedResponse") == 0)
        {
            return new BeaconsMessage.NotAuthorizedResponse(context);
        }
        if (id.compareTo("1.N") == 0)
        {
            return new RegisterPushDeviceMessage(context);
        }
        if (id.compareTo("1.N.OKResponse") == 0)
        {
            return new RegisterPushDeviceMessage.OKResponse(context);
        }
        if (id.compareTo("1.N.ExceptionResponse") == 0)
        {
            return new RegisterPushDeviceMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.N.NotAuthorizedResponse") == 0)
        {
            return new RegisterPushDeviceMessage.NotAuthorizedResponse(context);
        }
        if (id.compareTo("1.O") == 0)
        {
            return new CellTowersMessage(context);
        }
        if (id.compareTo("1.O.OKResponse") == 0)
        {
            return new CellTowersMessage.OKResponse(context);
        }
        if (id.compareTo("1.O.ExceptionResponse") == 0)
        {
            return new CellTowersMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.O.NotAuthorizedResponse") == 0)
        {
            return new CellTowersMessage.NotAuthorizedResponse(context);
        }
        if (id.compareTo("1.P") == 0)
        {
            return new ActiveOperatingModeMessage(context);
        }
        if (id.compareTo("1.P.OKResponse") == 0)
        {
            return new ActiveOperatingModeMessage.OKResponse(context);
        }
        if (id.compareTo("1.P.ExceptionResponse") == 0)
        {
            return new ActiveOperatingModeMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.P.NotAuthorizedResponse") == 0)
        {
            return new ActiveOperatingModeMessage.NotAuthorizedResponse(context);
        }
        // 1.Q is the last domain 1 key handled here, so a key such as "1.R" reaches the base call.
        if (id.compareTo("1.Q") == 0)
        {
            return new SmartRemoteMessage(context);
        }
        if (id.compareTo("1.Q.OKResponse") == 0)
        {
            return new SmartRemoteMessage.OKResponse(context);
        }
        if (id.compareTo("1.Q.ExceptionResponse") == 0)
        {
            return new SmartRemoteMessage.ExceptionResponse(context);
        }
        if (id.compareTo("1.Q.NotAuthorizedResponse") == 0)
        {
            return new SmartRemoteMessage.NotAuthorizedResponse(context);
        }
        // Domain 2 messages have only three forms and no NotAuthorizedResponse, so
        // "2.A.NotAuthorizedResponse" matches nothing here and reaches the base call. The fully
        // qualified name is needed because the simple name AlarmResetMessage already refers to the
        // imported toserver class.
        if (id.compareTo("2.A") == 0)
        {
            return new et.cqnl.mobile.messages.personalalarm.todevice.AlarmResetMessage(context);
        }
        if (id.compareTo("2.A.OKResponse") == 0)
        {
            return new et.cqnl.mobile.messages.personalalarm.todevice.AlarmResetMessage.OKResponse(context);
        }
        if (id.compareTo("2.A.ExceptionResponse") == 0)
        {
            return new et.cqnl.mobile.messages.personalalarm.todevice.AlarmResetMessage.ExceptionResponse(context);
        }
        // ConfigureMessage, like every other domain 2 class in this method, comes from the
        // todevice package.
        if (id.compareTo("2.B") == 0)
        {
            return new ConfigureMessage(context);
        }
        if (id.compareTo("2.B.OKResponse") == 0)
        {
            return new ConfigureMessage.OKResponse(context);
        }
        if (id.compareTo("2.B.ExceptionResponse") == 0)
        {
            return new ConfigureMessage.ExceptionResponse(context);
        }
        if (id.compareTo("2.C") == 0)
        {
            return new UpgradeMessage(context);
        }
        if (id.compareTo("2.C.OKResponse") == 0)
        {
            return new UpgradeMessage.OKResponse(context);
        }
        if (id.compareTo("2.C.ExceptionResponse") == 0)
        {
            return new UpgradeMessage.ExceptionResponse(context);
        }
        if (id.compareTo("2.D") == 0)
        {
            return new GetStatusMessage(context);
        }
        if (id.compareTo("2.D.OKResponse") == 0)
        {
            return new GetStatusMessage.OKResponse(context);
        }
        if (id.compareTo("2.D.ExceptionResponse") == 0)
        {
            return new GetStatusMessage.ExceptionResponse(context);
        }
        if (id.compareTo("2.E") == 0)
        {
            return new GetLogMessage(context);
        }
        if (id.compareTo("2.E.OKResponse") == 0)
        {
            return new GetLogMessage.OKResponse(context);
        }
        if (id.compareTo("2.E.ExceptionResponse") == 0)
        {
            return new GetLogMessage.ExceptionResponse(context);
        }
        // 2.F is the last key handled here. After it, only the base factory is consulted.
        if (id.compareTo("2.F") == 0)
        {
            return new UpdateSafeBeaconsMessage(context);
        }
        if (id.compareTo("2.F.OKResponse") == 0)
        {
            return new UpdateSafeBeaconsMessage.OKResponse(context);
        }
        if (id.compareTo("2.F.ExceptionResponse") == 0)
        {
            return new UpdateSafeBeaconsMessage.ExceptionResponse(context);
        }
        
        // Reached by any key not listed above, including differently cased ones. The base call
        // receives the original domain id and message name, not the joined string.
        return super.createEmptyMessage(domainId, messageName, context);
    }
    
    
    /**
     * Static, so no factory instance is needed. It returns the constant text "3" as a String, so
     * callers compare it as text, not as a number.
     */
    public static String protocolVersion()
    {
        return "3";
    }
}
