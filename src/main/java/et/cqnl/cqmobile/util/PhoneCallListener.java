package et.cqnl.cqmobile.util;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import et.cqnl.util.UUID;

import java.util.Date;

/**
 * A listener for the phonecall states.
 */
public abstract class PhoneCallListener extends PhoneStateListener {

    /**
     * Debug tag;
     */
    private static final String TAG = "PhoneCallListener";

    /**
     * Current call ID, used for logging.
     */
    private String conversationId;

    /**
     * Stored number, used to identify other parties.
     */
    private String savedNumber;

    /**
     * Timestamp call is answered/ made, used to identify length call.
     */
    private Date startTimestamp;

    /**
     * Timestamp call is received, used to see why call ended.
     */
    private Date ringTimestamp;

    /**
     * Last state (uninitiated = {@link TelephonyManager#CALL_STATE_IDLE}).
     */
    private int lastState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Check if a call is in progress.
     *
     * @return {@code true} iff phone is calling.
     */
    public boolean isCalling() {
        // Only IDLE counts as not calling. Both ringing and an active call count as calling.
        boolean calling = lastState == TelephonyManager.CALL_STATE_RINGING || lastState == TelephonyManager.CALL_STATE_OFFHOOK;
        RuntimeController.getInstance().debugLog(TAG, String.format("IsCalling? %s", calling));
        return calling;
    }

    /**
     * Handle state changes in calls.
     *
     * @param state  {@code TelephonyManager.CALL_STATE_X} (= int) Android state.
     * @param number Phone number of other party, if available.
     */
    @Override
    public synchronized void onCallStateChanged(int state, String number) {
        // Repeated reports of the same state are dropped, so each callback fires once per
        // transition. Because lastState starts as IDLE, an initial IDLE report is ignored too.
        if (state == lastState)
            return; // Duplicate (event)!

        // Debug info
        logCallStateChanged(state, number);

        // Handle call // number changes
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                // A new conversation ID and ring time are created when the phone rings.
                // ringTimestamp is what later marks the call as incoming.
                savedNumber = number;
                conversationId = UUID.randomUUID();
                ringTimestamp = new Date();

                // Log
                incomingCallRinging(conversationId, savedNumber, ringTimestamp);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // OFFHOOK straight after RINGING means an incoming call was answered. OFFHOOK
                // straight from IDLE means the user dialled out.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    RuntimeController.getInstance().debugLog(TAG, "Call answered");
                    startTimestamp = new Date();

                    // Log
                    incomingCallStarted(conversationId, savedNumber, startTimestamp);
                } else {
                    RuntimeController.getInstance().debugLog(TAG, "Call started");
                    // Nothing rang for a dialled call, so it takes its own ID and number here.
                    savedNumber = number;
                    conversationId = UUID.randomUUID();
                    startTimestamp = new Date();

                    // Log
                    outgoingCallStarted(conversationId, savedNumber, startTimestamp);
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Depending on last state, we know why call ended
                if (ringTimestamp != null) {
                    // Coming from OFFHOOK, the incoming call was answered and has now ended.
                    // Coming straight from RINGING, it was never answered.
                    if (lastState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        RuntimeController.getInstance().debugLog(TAG, "Call hung up");

                        // Log
                        incomingCallEnded(conversationId, savedNumber, startTimestamp, new Date());
                    } else {
                        RuntimeController.getInstance().debugLog(TAG, "Call missed/ rejected");

                        // Log
                        incomingCallMissed(conversationId, savedNumber, ringTimestamp, new Date());
                    }
                } else {
                    // ringTimestamp is null here, so no ringing preceded this call and it is
                    // treated as outgoing.
                    RuntimeController.getInstance().debugLog(TAG, "Outgoing call ended");

                    // Log
                    outgoingCallEnded(conversationId, savedNumber, startTimestamp, new Date());
                }

                // Reset
                conversationId = null;
                // These are reset after every call, so the next IDLE counts as outgoing unless a
                // new RINGING comes first.
                startTimestamp = null;
                ringTimestamp = null;
                break;
        }

        // Keep last state
        lastState = state;
    }

    /**
     * Log call state change for debug purposes.
     *
     * @param state  {@code TelephonyManager.CALL_STATE_X} (= int) Android state.
     * @param number Phone number of other party, if available.
     */
    private void logCallStateChanged(int state, String number) {
        String stateName;
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                stateName = "RINGING";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                stateName = "OFFHOOK";
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                stateName = "IDLE";
                break;
            default:
                // Values other than the three known states are only logged; the switch in
                // onCallStateChanged ignores them, but lastState still takes them.
                stateName = String.format("UNKNOWN (%s)", state);
                break;
        }
        RuntimeController.getInstance().debugLog(TAG, String.format("Call state: %s (%s)", stateName, number));
    }

    /**
     * Log when a Incoming call is ringing to where.
     *
     * @param conversationId Call conversation ID.
     * @param number         Number of the caller.
     * @param startTimestamp Timestamp of the the call (start).
     */
    protected abstract void incomingCallRinging(String conversationId, String number, Date startTimestamp);

    /**
     * Log when a Incoming call is answered from where. Note: calls can be answered/ hang-up with other apps than the phone app.
     *
     * @param conversationId Call conversation ID.
     * @param number         Number of the caller.
     * @param eventTimestamp Timestamp of the the call (start).
     */
    protected abstract void incomingCallStarted(String conversationId, String number, Date eventTimestamp);

    /**
     * Log when a Incoming call is stopped from where.
     *
     * @param conversationId   Call conversation ID.
     * @param number           Number of the caller.
     * @param startTimestamp   Timestamp of the the call (start).
     * @param terminatedCallAt Timestamp of caller hanging up.
     */
    protected abstract void incomingCallEnded(String conversationId, String number, Date startTimestamp, Date terminatedCallAt);

    /**
     * Log when a Incoming call is missed (not answered) from where.
     *
     * @param conversationId   Call conversation ID.
     * @param number           Number of the caller.
     * @param startTimestamp   Timestamp of the the call (start).
     * @param terminatedCallAt Timestamp of caller hanging up.
     */
    protected abstract void incomingCallMissed(String conversationId, String number, Date startTimestamp, Date terminatedCallAt);

    /**
     * Log when a Outgoing call is started to where. Note: calls can be answered/ hang-up with other apps than the phone app.
     *
     * @param conversationId Call conversation ID.
     * @param number         Number of the caller.
     * @param eventTimestamp Timestamp of the the call (start).
     */
    protected abstract void outgoingCallStarted(String conversationId, String number, Date eventTimestamp);

    /**
     * Log when a Outgoing call is stopped to where.
     *
     * @param conversationId Call conversation ID.
     * @param number         Number of the caller.
     * @param startTimestamp Timestamp of the the call (start).
     * @param endTimestamp   Timestamp of the call (end).
     */
    protected abstract void outgoingCallEnded(String conversationId, String number, Date startTimestamp, Date endTimestamp);

}
