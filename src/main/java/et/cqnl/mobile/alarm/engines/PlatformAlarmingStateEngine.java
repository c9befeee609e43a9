/*
 * Drives the sending of a pre-alarm, an alarm and an alarm reset over a Session as two linked
 * state machines: one for the connection and one for the alarm, each a map from enum key to state
 * object. Public IAlarming and IAlarmingResult calls become Request values passed to the current
 * alarm state. Session callbacks reach the same states through the inner session listener, and
 * every transition runs under the engine's lock. A state returns a SignallingRequest, which goes
 * to the AlarmingResultListener after the lock is released. For example, preAlarm,
 * preAlarmConfirmed, alarm, alarmConfirmed, resetAlarm and alarmResetConfirmed walk IDLE,
 * SENDING_PRE_ALARM, PRE_ALARM, SENDING_ALARM, ALARM, SENDING_ALARM_RESET and back to IDLE.
 */
package et.cqnl.mobile.alarm.engines;

import android.content.Context;
import android.content.Intent;

import et.cqnl.cqmobile.location.LocationService;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.alarm.AlarmingResultListener;
import et.cqnl.mobile.alarm.StatisticController;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;
import et.cqnl.mobile.configuration.cq.AlarmConfiguration;
import et.cqnl.mobile.connectivity.DataInterpreter;
import et.cqnl.mobile.connectivity.LogListener;
import et.cqnl.mobile.connectivity.MessageData;
import et.cqnl.mobile.connectivity.Session;
import et.cqnl.mobile.connectivity.SessionListener;
import et.cqnl.mobile.messages.personalalarm.AlarmResult;

import java.util.EnumMap;
import java.util.Map;

/**
 * A core state machine implementation that handles all different states and 
 * transitions associated with sending an alarm and the confirmation and potential reset of it.
 * <p> 
 * The SessionListener <code>connectionStateChanged</code>, <code>writeResult</code> 
 * and <code>dataAvailable</code> events are used to drive the state machine. Also, public methods
 * for the public API are available.
 * </p>
 */
public class PlatformAlarmingStateEngine implements IAlarming, IAlarmingResult, IStoppable {
	
	private static final String TAG = "PlatformAlarmingStateEngine";
	
	/**
	 * Inputs to the alarm states. The SEND_ values come from the user-facing calls, and the others
	 * report confirmations or refusals from outside. Both remoteResetAlarm and alarmResetConfirmed
	 * map to RESET_ALARM_CONFIRMED.
	 */
	private enum Request {
		SEND_PRE_ALARM,
		SEND_ALARM,
		SEND_RESET_ALARM,
		PRE_ALARM_CONFIRMED,
		PRE_ALARM_NOT_CONFIRMED,
		ALARM_CONFIRMED,
		ALARM_REJECTED,
		ALARM_NOT_CONFIRMED,
		RESET_ALARM_CONFIRMED,
		RESET_ALARM_NOT_CONFIRMED,
		NOT_AUTHORIZED;
	}
	
	/**
	 * Outcome a state returns from a transition. signalAlarmingResultListener turns each value
	 * except SIGNAL_NO_OP into exactly one listener call.
	 */
	private enum SignallingRequest {
		SIGNAL_NO_OP,
		SIGNAL_NOT_AUTHORIZED,
		SIGNAL_ALARM_DELIVERED,
		SIGNAL_ALARM_NOT_DELIVERED,
		SIGNAL_ALARM_REJECTED,
		SIGNAL_RESET_ALARM_DELIVERED,
		SIGNAL_RESET_ALARM_NOT_DELIVERED
		;
	}
	
	/**
	 * Commands the alarm states give the connection machine through AlarmingState.connect and
	 * disconnect, never directly to the session.
	 */
	private enum ConnectionRequest {
		CONNECT,
		DISCONNECT;
	}
	
	/**
	 * In a combined name such as CONNECTING_DISCONNECT, the first part is the session action still
	 * in flight and the second is a request queued until that action's callback arrives.
	 */
	private enum ConnectionStateKey {
		DISCONNECTED,
		CONNECTING,
		CONNECTING_DISCONNECT,
		CONNECTED,
		DISCONNECTING,
		DISCONNECTING_CONNECT;
	}
	
	/**
	 * Same naming as the connection keys. SENDING_PRE_ALARM_SEND_ALARM means a pre-alarm awaits
	 * its result while an alarm request waits behind it; the queued step is taken when the result
	 * comes in, or dropped by an opposing request.
	 */
	private enum AlarmStateKey {
		IDLE,
		SENDING_PRE_ALARM,
		SENDING_PRE_ALARM_SEND_ALARM,
		SENDING_PRE_ALARM_SEND_RESET,
		PRE_ALARM,
		SENDING_ALARM,
		SENDING_ALARM_SEND_RESET,
		ALARM,
		SENDING_ALARM_RESET,
		SENDING_ALARM_RESET_SEND_PRE_ALARM,
		SENDING_ALARM_RESET_SEND_PRE_ALARM_SEND_ALARM;
	}
	
	/**
	 * Holds one state object per key, and the constructor fills every key, so get with the current
	 * key never returns null.
	 */
	private final Map<ConnectionStateKey, ConnectionState> CONNECTION_STATEMAP= new EnumMap<PlatformAlarmingStateEngine.ConnectionStateKey, PlatformAlarmingStateEngine.ConnectionState>(ConnectionStateKey.class);
	private final Map<AlarmStateKey, AlarmingState> ALARM_STATEMAP = new EnumMap<PlatformAlarmingStateEngine.AlarmStateKey, PlatformAlarmingStateEngine.AlarmingState>(AlarmStateKey.class);
	
	/**
	 * Current alarm state, changed only through setState and only while the engine lock is held.
	 */
	private AlarmStateKey currentState = AlarmStateKey.IDLE; 
	/**
	 * Current connection state, changed by the ConnectionState subclasses, also only under the
	 * engine lock.
	 */
	private ConnectionStateKey currentConnectionState = ConnectionStateKey.DISCONNECTED;
	
	private Session session = null;
	
	private StateEngineSessionListener sessionListener = null;
	private StateEngineLogListener logListener = null;
	
	private AlarmingResultListener alarmingResultListener = null;
	
	/**
	 * Alarm id put into every message and location broadcast. Only preAlarm sets it, so alarm and
	 * reset reuse the id of the last pre-alarm, and it stays null until the first one.
	 */
	private String alarmId = null;
	
	/**
	 * Builds every state object before registering the listeners, so a callback arriving right
	 * after registration already finds its state. All alarm states get the same uuid, which their
	 * message helpers put into every message.
	 */
	public PlatformAlarmingStateEngine(final DataInterpreter dataInterpreter, final String uuid, final Session session, final AlarmingResultListener alarmingResultListener) {
		this.sessionListener = new StateEngineSessionListener(dataInterpreter);
		this.logListener = new StateEngineLogListener();
		this.alarmingResultListener = alarmingResultListener;
		
		//Initialize the states of the state machine
		for(ConnectionStateKey key : ConnectionStateKey.values()) {
			switch (key) {
			case DISCONNECTED:
				CONNECTION_STATEMAP.put(key, new DisconnectedState());
				break;
			case CONNECTED:
				CONNECTION_STATEMAP.put(key, new ConnectedState());
				break;
			case CONNECTING:
				CONNECTION_STATEMAP.put(key, new ConnectingState());
				break;
			case CONNECTING_DISCONNECT:
				CONNECTION_STATEMAP.put(key, new ConnectingDisconnectState());
				break;
			case DISCONNECTING:
				CONNECTION_STATEMAP.put(key, new DisconnectingState());
				break;
			case DISCONNECTING_CONNECT:
				CONNECTION_STATEMAP.put(key, new DisconnectingConnectState());
				break;
			}
		}
		for(AlarmStateKey key : AlarmStateKey.values()) {
			switch (key) {
			case IDLE:
				ALARM_STATEMAP.put(key, new IdleState(uuid));
				break;
			case SENDING_PRE_ALARM:
				ALARM_STATEMAP.put(key, new SendingPreAlarmState(uuid));
				break;
			case SENDING_PRE_ALARM_SEND_ALARM:
				ALARM_STATEMAP.put(key, new SendingPreAlarmSendAlarmState(uuid));
				break;
			case SENDING_PRE_ALARM_SEND_RESET:
				ALARM_STATEMAP.put(key, new SendingPreAlarmSendResetState(uuid));
				break;
			case PRE_ALARM:
				ALARM_STATEMAP.put(key, new PreAlarmState(uuid));
				break;
			case SENDING_ALARM:
				ALARM_STATEMAP.put(key, new SendingAlarmState(uuid));
				break;
			case SENDING_ALARM_SEND_RESET:
				ALARM_STATEMAP.put(key, new SendingAlarmSendResetState(uuid));
				break;
			case ALARM:
				ALARM_STATEMAP.put(key, new AlarmState(uuid));
				break;
			case SENDING_ALARM_RESET:
				ALARM_STATEMAP.put(key, new SendingAlarmResetState(uuid));
				break;
			case SENDING_ALARM_RESET_SEND_PRE_ALARM:
				ALARM_STATEMAP.put(key, new SendingAlarmResetSendPreAlarmState(uuid));
				break;
			case SENDING_ALARM_RESET_SEND_PRE_ALARM_SEND_ALARM:
				ALARM_STATEMAP.put(key, new SendingAlarmResetSendPreAlarmSendAlarmState(uuid));
				break;
			}
		}
		
		// Both listeners go on the passed session before it is stored. The field is only read
		// later, by the state helpers.
		session.registerListener(this.sessionListener);
		session.registerListener(this.logListener);
		this.session = session;
		
	}
	
	/**
	 * Handles a request of an event that can be part of a state transition for the current
	 * active state.
	 * @param request
	 */
	public void processRequest(Request request) {
		SignallingRequest signal;
		// The state lookup and the transition share one lock with the session callbacks, so a
		// transition never interleaves with a write or connection result.
		synchronized(this) {
			RuntimeController.getInstance().debugLog(TAG, String.format("Process '%s' in state '%s'", request, currentState));
			signal = ALARM_STATEMAP.get(currentState).process(request);
		}
		// The listener is called after the lock is released, so its callbacks never run while the
		// engine lock is held.
		signalAlarmingResultListener(signal);
	}
	
	@Override
	public void preAlarm(String alarmId) {
		// Stored before the request, so the pre-alarm message built during the transition carries
		// this id. If a reset is still in flight, the queued pre-alarm will later use this new id
		// too.
		this.alarmId = alarmId;
		processRequest(Request.SEND_PRE_ALARM);
	}

	@Override
	public void alarm() {
		processRequest(Request.SEND_ALARM);
	}

	@Override
	public void resetAlarm() {
		processRequest(Request.SEND_RESET_ALARM);
	}

	@Override
	public void remoteResetAlarm() {
		// A remote reset is treated exactly like a confirmed local reset. In ALARM it returns to
		// IDLE and signals reset delivered without sending any reset message.
		processRequest(Request.RESET_ALARM_CONFIRMED);
	}	
	
	@Override
	public void preAlarmConfirmed() {
		processRequest(Request.PRE_ALARM_CONFIRMED);
	}

	@Override
	public void preAlarmNotConfirmed() {
		processRequest(Request.PRE_ALARM_NOT_CONFIRMED);
	}

	@Override
	public void alarmConfirmed() {
		processRequest(Request.ALARM_CONFIRMED);
	}

	@Override
	public void alarmRejected() {
		processRequest(Request.ALARM_REJECTED);
	}
	
	@Override
	public void alarmNotConfirmed() {
		processRequest(Request.ALARM_NOT_CONFIRMED);
	}

	@Override
	public void alarmResetConfirmed() {
		processRequest(Request.RESET_ALARM_CONFIRMED);		
	}
	
	@Override
	public void alarmResetNotConfirmed() {
		processRequest(Request.RESET_ALARM_NOT_CONFIRMED);		
	}
	
	@Override
	public void notAuthorized() {
		processRequest(Request.NOT_AUTHORIZED);
	}
	
	@Override
	public void destroy() {
		RuntimeController.getInstance().debugLog(TAG, "destroy called");
		// Destroys and drops the session. The helpers that connect, disconnect or send read this
		// field, so no request that reaches them may follow destroy.
		if(session != null) {
			session.destroy();
		}
		session = null;
	}
	
	/**
	 * LogListener implementation that forwards the session logging messages to the
	 * <code>RuntimeController</code>.
	 */
	private class StateEngineLogListener implements LogListener {
		
		private static final String TAG = "Alarming session";

		@Override
		public void error(String message) {
			RuntimeController.getInstance().errorLog(TAG, message);
		}

		@Override
		public void error(String message, Exception e) {
			RuntimeController.getInstance().errorLog(TAG, message, e);	
		}

		@Override
		public void info(String message) {
			RuntimeController.getInstance().infoLog(TAG, message);
		}

		@Override
		public void debug(String message) {
			RuntimeController.getInstance().debugLog(TAG, message);
		}
		
	}
	
	/**
	 * SessionListener implementation that handles the callback calls for the state
	 * machine.
	 */
	private class StateEngineSessionListener implements SessionListener {
		
		/**
		 * Turns incoming message data into an optional reply; handed to MessageData.process for
		 * each message.
		 */
		private DataInterpreter interpreter = null;	
		
		public StateEngineSessionListener(DataInterpreter dataInterpreter) {
			this.interpreter = dataInterpreter;
		}

		@Override
		public void connectionStateChanged(Session session, ConnectionStateResult result) {
			// The session's results arrive on its own thread, so they take the engine lock that
			// processRequest holds for the public calls.
			synchronized(PlatformAlarmingStateEngine.this) {
				// Connection results go only to the current connection state. The alarm state is
				// not told about connects or drops.
				CONNECTION_STATEMAP.get(currentConnectionState).processSessionConnection(session, result);
			}
		}

		@Override
		public void writeResult(Session session, WriteResult result) {
			SignallingRequest signal = SignallingRequest.SIGNAL_NO_OP;
			synchronized(PlatformAlarmingStateEngine.this) {
				// Write results go to the current alarm state. In IDLE, PRE_ALARM and ALARM the
				// state throws a RuntimeException, since no write is pending there.
				signal = ALARM_STATEMAP.get(currentState).processWriteResult(session, result);
			}
			// Signalled outside the lock, as in processRequest.
			signalAlarmingResultListener(signal);
		}

		@Override
		public String dataAvailable(Session session, MessageData messageData) {
			// Runs without the engine lock. The interpreter yields the reply to send, or null when
			// none is needed.
			MessageData response = messageData.process(interpreter);
			
			// The configuration is read for every message, even when no reply is written, so new
			// retry or timeout values apply to the next reply.
			AlarmConfiguration alarmConfig = (AlarmConfiguration)Configuration.get(ConfigurationComponent.ALARM);
			int nrOfRetries = alarmConfig.getMaxNrSendMsgRetries();
			int timeout = alarmConfig.getSendMsgTimeoutMs();
			if(response != null) {
				session.write(response, nrOfRetries, timeout);
			}
			
			// The incoming message's id goes back to the session whether or not a reply was
			// written.
			return messageData.getId();
		}			
	} 
	
	/**
	 * Forwards the result of processing a state transition to the <code>AlarmingResultListener</code>.
	 */
	private void signalAlarmingResultListener(SignallingRequest signal) {
		// With no listener every signal is dropped, although the state transitions have already
		// happened.
		if(alarmingResultListener != null) {
			switch (signal) {
			case SIGNAL_ALARM_DELIVERED:
				alarmingResultListener.alarmDelivered();
				break;
			case SIGNAL_ALARM_NOT_DELIVERED:
				alarmingResultListener.alarmNotDelivered();
				break;
			case SIGNAL_ALARM_REJECTED:
				alarmingResultListener.alarmRejected();
				break;
			case SIGNAL_RESET_ALARM_DELIVERED:
				alarmingResultListener.resetAlarmDelivered();
				break;
			case SIGNAL_RESET_ALARM_NOT_DELIVERED:
				alarmingResultListener.resetAlarmNotDelivered();
				break;
			case SIGNAL_NOT_AUTHORIZED:
				alarmingResultListener.notAuthorized();
				break;
			// SIGNAL_NO_OP lands here and calls nothing.
			default:
				break;
			}
		}
	}
	
	/**
	 * Base for connection states. Each subclass reacts to CONNECT or DISCONNECT requests and to
	 * Session connection callbacks by changing currentConnectionState and, where needed, calling
	 * the session.
	 */
	private abstract class ConnectionState {
		
		protected ConnectionState() {
			
		}
		
		/**
		 * Handle connection request
		 * @param request
		 */
		abstract void process(ConnectionRequest request);
		
		/**
		 * Handle the SessionListener callback
		 * @param session
		 * @param result
		 */
		abstract void processSessionConnection(Session session, SessionListener.ConnectionStateResult result);
		
		/**
		 * Reads connect retries and timeout from the alarm configuration on each call, so new
		 * values apply to the next attempt.
		 */
		protected void connect() {
			AlarmConfiguration alarmConfig = (AlarmConfiguration)Configuration.get(ConfigurationComponent.ALARM);
			int nrOfRetries = alarmConfig.getMaxNrConnectRetries();
			int timeout = alarmConfig.getConnectTimeoutMs();
			session.connect(nrOfRetries, timeout);
		}
		
		protected void disconnect() {
			session.disconnect();
		}
	}
	
	/**
	 * Base for alarm states. process handles a Request and processWriteResult a write result, each
	 * returning the signal for the listener. The helpers below send messages, steer the connection
	 * machine and switch state.
	 */
	private abstract class AlarmingState {
		private String uuid = null;
		protected AlarmingState(final String uuid) {
			this.uuid = uuid;
		}
		
		protected abstract SignallingRequest process(Request request);
			
		protected abstract SignallingRequest processWriteResult(Session session, SessionListener.WriteResult result);
		
		// ---- Helper methods common for the states ----
		
		protected void sendPreAlarmMessage() {
			// Builds the pre-alarm from this state's uuid, the current alarmId and the configured
			// reason. If the factory returns null nothing is written, although the caller has
			// already changed state.
			AlarmConfiguration alarmConfig = (AlarmConfiguration)Configuration.get(ConfigurationComponent.ALARM);
			MessageData request = session.getFactory().createPreAlarmMessage(uuid, alarmId, alarmConfig.getAlarmReason());
			if(request != null) {
				int timeout = alarmConfig.getSendMsgTimeoutMs();
				// The pre-alarm is written only once
				session.write(request, 1, timeout);
			}
		}
		
		protected void sendAlarmMessage() {
			AlarmConfiguration alarmConfig = (AlarmConfiguration)Configuration.get(ConfigurationComponent.ALARM);
			MessageData request = session.getFactory().createAlarmMessage(uuid, alarmId, alarmConfig.getAlarmReason());
			if(request != null) {
				// Unlike the pre-alarm, the alarm is written with the configured retry count.
				int maxNrRetries = alarmConfig.getMaxNrSendMsgRetries();
				int timeout = alarmConfig.getSendMsgTimeoutMs();
				session.write(request, maxNrRetries, timeout);
			}
		}
		
		protected void sendAlarmResetMessage() {
			// The reset always carries a manual reset result. This includes the case where it
			// follows an unconfirmed alarm in SendingAlarmSendResetState.
			MessageData message = session.getFactory().createResetAlarmMessage(uuid, alarmId, new AlarmResult(AlarmResult.RESETMANUAL));
			if(message != null) {
				AlarmConfiguration alarmConfig = (AlarmConfiguration)Configuration.get(ConfigurationComponent.ALARM);
				int maxNrRetries = alarmConfig.getMaxNrSendMsgRetries();
				int timeout = alarmConfig.getSendMsgTimeoutMs();
				session.write(message, maxNrRetries, timeout);
			}
		}
		
		protected void connect() {
			// Goes through the connection machine rather than the session. A connect requested
			// while connecting or connected is ignored, and one requested while disconnecting is
			// queued.
			CONNECTION_STATEMAP.get(currentConnectionState).process(ConnectionRequest.CONNECT);
		}
		
		protected void disconnect() {
			// Same routing for disconnect: DISCONNECTED ignores it, and CONNECTING defers it until
			// the connect callback arrives.
			CONNECTION_STATEMAP.get(currentConnectionState).process(ConnectionRequest.DISCONNECT);
		}
		
		protected void startAlarmLocation() {
			// Broadcasts an intent asking LocationService to start alarm location for the current
			// alarmId. Only a confirmed alarm in SendingAlarmState calls this.
			Context context = RuntimeController.getInstance().getApplicationContext();
			Intent intent = new Intent(LocationService.ENABLE_ALARM_LOCATION_INTENT);
			intent.putExtra(LocationService.ALARM_LOCATION_INTENT_ALARM_ID, alarmId);
			context.sendBroadcast(intent);
		}
		
		protected void stopAlarmLocation() {
			// Sends the disable intent with the current alarmId, which matches the started one
			// unless preAlarm changed it in between.
			RuntimeController.getInstance().debugLog(TAG, "Stopping Alarm Location");
			Context context = RuntimeController.getInstance().getApplicationContext();
			Intent intent = new Intent(LocationService.DISABLE_ALARM_LOCATION_INTENT);
			intent.putExtra(LocationService.ALARM_LOCATION_INTENT_ALARM_ID, alarmId);
			context.sendBroadcast(intent);
		}
		
		protected void setState(AlarmStateKey key) {
			// Counters are bumped only on a real change of state, so re-entering a state counts
			// nothing. For example, SENDING_ALARM to SENDING_ALARM leaves SendingAlarmCounter
			// unchanged. IDLE and ALARM have no counter.
			if(currentState != key) {
				Context context = RuntimeController.getInstance().getApplicationContext();
				switch (key) {
				case IDLE:
					break;
				case SENDING_PRE_ALARM:
					StatisticController.incrementStatistic(context, "SendingPreAlarmCounter");
					break;
				case SENDING_PRE_ALARM_SEND_ALARM:
					StatisticController.incrementStatistic(context, "SendingPreAlarmSendAlarmCounter");
					break;
				case SENDING_PRE_ALARM_SEND_RESET:
					StatisticController.incrementStatistic(context, "SendingPreAlarmSendResetCounter");
					break;
				case PRE_ALARM:
					StatisticController.incrementStatistic(context, "PreAlarmCounter");
					break;
				case SENDING_ALARM:
					StatisticController.incrementStatistic(context, "SendingAlarmCounter");
					break;
				case SENDING_ALARM_SEND_RESET:
					StatisticController.incrementStatistic(context, "SendingAlarmSendResetCounter");
					break;
				case ALARM:
					break;
				case SENDING_ALARM_RESET:
					StatisticController.incrementStatistic(context, "SendingAlarmResetCounter");
					break;
				case SENDING_ALARM_RESET_SEND_PRE_ALARM:
					StatisticController.incrementStatistic(context, "SendingAlarmResetSendPreAlarmCounter");
					break;
				case SENDING_ALARM_RESET_SEND_PRE_ALARM_SEND_ALARM:
					StatisticController.incrementStatistic(context, "SendingAlarmResetSendPreAlarmSendAlarmCounter");
					break;
				}
				RuntimeController.getInstance().debugLog(TAG, "Set state to " + key);
			}
			currentState = key;
		}
	}
	
	/**
	 * No connection exists, so only CONNECT does anything here.
	 */
	private final class DisconnectedState extends ConnectionState {
		
		private DisconnectedState(){
			super();
		}
		
		@Override
		void process(ConnectionRequest request) {
			switch(request) {
			case CONNECT:
				// The key changes before session.connect. A connection callback, which is routed
				// by this key, therefore reaches ConnectingState even if the session reports
				// straight away.
				currentConnectionState = ConnectionStateKey.CONNECTING;
				connect();
				break;
			// DISCONNECT while disconnected needs no action.
			case DISCONNECT:
			}
		}
		
		@Override
		void processSessionConnection(Session session, SessionListener.ConnectionStateResult result) {
			// A connection callback while disconnected is treated as impossible and throws out of
			// connectionStateChanged.
			throw new RuntimeException("Unexpected callback");	
		}
	}
	
	/**
	 * A connect is in flight, and its callback decides the next state.
	 */
	private final class ConnectingState extends ConnectionState {
		
		private ConnectingState(){
			super();
		}

		@Override
		void process(ConnectionRequest request) {
			switch(request) {
			case CONNECT: /* NOOP */
				break;
			case DISCONNECT:
				// The session is not interrupted. The disconnect is remembered and carried out
				// once the connect result arrives.
				currentConnectionState = ConnectionStateKey.CONNECTING_DISCONNECT;
				break;
			}
		}

		@Override
		void processSessionConnection(Session session,
				SessionListener.ConnectionStateResult result) {
			// CONNECTED moves to CONNECTED. Any other value ends in DISCONNECTED, and no retry is
			// started here.
			if(result.value() == SessionListener.ConnectionStateResult.CONNECTED) {
				currentConnectionState = ConnectionStateKey.CONNECTED;
			} else {
				// Cannot be connected
				currentConnectionState = ConnectionStateKey.DISCONNECTED;
			}		
		}
	}
	
	/**
	 * Connect in flight with a disconnect queued behind it. A later CONNECT cancels the queued
	 * disconnect.
	 */
	private final class ConnectingDisconnectState extends ConnectionState {
		
		private ConnectingDisconnectState(){
			super();
		}

		@Override
		void process(ConnectionRequest request) {
			switch(request) {
			case CONNECT:
				// Move back to the connecting state
				currentConnectionState = ConnectionStateKey.CONNECTING;
				break;
			case DISCONNECT: /* NOOP */
				break;
			}
		}

		@Override
		void processSessionConnection(Session session,
				SessionListener.ConnectionStateResult result) {
			// Only CONNECTED leads to the deferred disconnect. Any other value ends in DISCONNECTED
			// without a disconnect call.
			if(result.value() == SessionListener.ConnectionStateResult.CONNECTED) {
				// Connected, so perform the pending disconnect
				currentConnectionState = ConnectionStateKey.DISCONNECTING;
				disconnect();
			} else {
				// Cannot be connected
				currentConnectionState = ConnectionStateKey.DISCONNECTED;		
			}
		}
	}
	
	/**
	 * Connection is up. CONNECT is ignored, so repeated connect requests from the alarm states
	 * start no second session connect.
	 */
	private final class ConnectedState extends ConnectionState {

		private ConnectedState(){
			super();
		}
		
		@Override
		void process(ConnectionRequest request) {
			switch(request) {
			case CONNECT: /* NOOP */
				break;
			case DISCONNECT:
				// Key set before the disconnect call, so its result reaches DisconnectingState.
				currentConnectionState = ConnectionStateKey.DISCONNECTING;
				disconnect();
				break;
			}
		}

		@Override
		void processSessionConnection(Session session,
				SessionListener.ConnectionStateResult result) {
			// A drop reported while connected only updates this machine; the alarm state keeps its
			// current key.
			if(result.value() == SessionListener.ConnectionStateResult.CONNECTED) {
				//Callback still connected
			} else {
				// Cannot be connected
				currentConnectionState = ConnectionStateKey.DISCONNECTED;			
			}
		}

		
	}
	
	/**
	 * A disconnect is in flight.
	 */
	private final class DisconnectingState extends ConnectionState {

		private DisconnectingState(){
			super();
		}
		
		@Override
		void process(ConnectionRequest request) {
			switch(request) {
			case CONNECT:
				// The connect waits until the disconnect has finished; DisconnectingConnectState
				// then starts it.
				currentConnectionState = ConnectionStateKey.DISCONNECTING_CONNECT;
				break;
			case DISCONNECT: /* NOOP */
				break;
			}
		}

		@Override
		void processSessionConnection(Session session,
				SessionListener.ConnectionStateResult result) {
			// CONNECTED keeps waiting for a later callback that reports the disconnect.
			if(result.value() == SessionListener.ConnectionStateResult.CONNECTED) {
				//Callback still connected
			} else {
				// Cannot be connected
				currentConnectionState = ConnectionStateKey.DISCONNECTED;			
			}
		}
		
	}
	
	/**
	 * Disconnect in flight with a connect queued behind it.
	 */
	private final class DisconnectingConnectState extends ConnectionState {

		private DisconnectingConnectState(){
			super();
		}
		
		@Override
		void process(ConnectionRequest request) {
			switch(request) {
			case CONNECT: /* NOOP */
				break;
			case DISCONNECT:
				// Cancels the queued connect; the disconnect already in flight goes on.
				currentConnectionState = ConnectionStateKey.DISCONNECTING;
				break;
			}
		}

		@Override
		void processSessionConnection(Session session,
				SessionListener.ConnectionStateResult result) {
			// A result other than CONNECTED means the disconnect finished, so the queued connect
			// starts now with the configured retries.
			if(result.value() == SessionListener.ConnectionStateResult.CONNECTED) {
				//Callback still connected...
			} else {
				currentConnectionState = ConnectionStateKey.CONNECTING;
				connect();
			}
		}
		
	}
	
	/**
	 * Nothing is in progress. Only a pre-alarm starts a cycle, and alarm or reset requests are
	 * ignored here.
	 */
	private final class IdleState extends AlarmingState {
		protected IdleState(final String uuid) {
			super(uuid);
		}
		
		@Override
		protected SignallingRequest process(Request request) {
			SignallingRequest signal = SignallingRequest.SIGNAL_NO_OP;
			switch (request) {
			case SEND_PRE_ALARM:
				setState(AlarmStateKey.SENDING_PRE_ALARM);
				//Connect before the pre-alarm message is sent
				connect();
				// Nothing here waits for the CONNECTED callback; the write is issued right after
				// the connect request.
				sendPreAlarmMessage();
				break;
			// A refusal is passed on as a signal without a state change.
			case NOT_AUTHORIZED:
				signal = SignallingRequest.SIGNAL_NOT_AUTHORIZED;
				break;
			default:
				break;
			}
			return signal;
		}
		
		@Override
		protected SignallingRequest processWriteResult(Session session,
				SessionListener.WriteResult result) {
			// No write is pending in IDLE, so a write result here throws.
			throw new RuntimeException("Unexpected callback");
		}
	}
	
	/**
	 * Pre-alarm written and awaiting its result.
	 */
	private final class SendingPreAlarmState extends AlarmingState {	
		protected SendingPreAlarmState(final String uuid) {
			super(uuid);
		}

		@Override
		protected SignallingRequest process(Request request) {
			SignallingRequest signal = SignallingRequest.SIGNAL_NO_OP;
			switch (request) {
			case NOT_AUTHORIZED:
				signal = SignallingRequest.SIGNAL_NOT_AUTHORIZED;
				break;
			case SEND_ALARM:
				// The alarm is queued, not sent, until the pre-alarm result arrives.
				setState(AlarmStateKey.SENDING_PRE_ALARM_SEND_ALARM);
				break;
			case SEND_RESET_ALARM:
				setState(AlarmStateKey.SENDING_PRE_ALARM_SEND_RESET);
				break;
			case PRE_ALARM_CONFIRMED:
			// Confirmed or not, the pre-alarm phase ends in PRE_ALARM, from which an alarm or a
			// reset may follow.
			case PRE_ALARM_NOT_CONFIRMED:
				setState(AlarmStateKey.PRE_ALARM);
				break;
			default:
				break;
			}
			return signal;
		}
		
		@Override
		protected SignallingRequest processWriteResult(
				Session session, SessionListener.WriteResult result) {
			
			// Any write result other than WRITE_SUCCESS moves on to PRE_ALARM without waiting for a
			// confirmation. WRITE_SUCCESS keeps waiting for a confirmation request.
			if(result.value() != SessionListener.WriteResult.WRITE_SUCCESS) {
				setState(AlarmStateKey.PRE_ALARM);
			} 
			
			return SignallingRequest.SIGNAL_NO_OP;
		}	
	}
	
	/**
	 * Pre-alarm in flight with an alarm queued.
	 */
	private final class SendingPreAlarmSendAlarmState extends AlarmingState {	
		protected SendingPreAlarmSendAlarmState(final String uuid) {
			super(uuid);
		}

		@Override
		protected SignallingRequest process(Request request) {
			SignallingRequest signal = SignallingRequest.SIGNAL_NO_OP;
			switch (request) {
			case NOT_AUTHORIZED:
				signal = SignallingRequest.SIGNAL_NOT_AUTHORIZED;
				break;
			case SEND_RESET_ALARM:
				// A reset drops the queued alarm and leaves the pre-alarm running; no reset
				// message is sent.
				setState(AlarmStateKey.SENDING_PRE_ALARM);
				break;
			case PRE_ALARM_CONFIRMED:
			case PRE_ALARM_NOT_CONFIRMED:
				// Either pre-alarm result releases the queued alarm, which is written on the same
				// connection.
				setState(AlarmStateKey.SENDING_ALARM);
				sendAlarmMessage();
				break;
			default:
				break;
			}
			return signal;
		}
		
		@Override
		protected SignallingRequest processWriteResult(
				Session session, SessionListener.WriteResult result) {
			
			// Any write result other than WRITE_SUCCESS also releases the queued alarm.
			if(result.value() != SessionListener.WriteResult.WRITE_SUCCESS) {
				setState(AlarmStateKey.SENDING_ALARM);
				sendAlarmMessage();
			} 
				
			return SignallingRequest.SIGNAL_NO_OP;
		}
	}
	
	/**
	 * Pre-alarm in flight with a reset queued.
	 */
	private final class SendingPreAlarmSendResetState extends AlarmingState {	
		protected SendingPreAlarmSendResetState(final String uuid) {
			super(uuid);
		}

		@Override
		protected SignallingRequest process(Request request) {
			switch (request) {
			case SEND_PRE_ALARM:
				// A new pre-alarm request drops the queued reset. The pre-alarm already in flight
				// is kept and not resent.
				setState(AlarmStateKey.SENDING_PRE_ALARM);
				break;
			case PRE_ALARM_CONFIRMED:
				// Only a confirmed pre-alarm needs a reset message; an unconfirmed one ends the
				// cycle at once.
				setState(AlarmStateKey.SENDING_ALARM_RESET);
				sendAlarmResetMessage();
				break;
			case PRE_ALARM_NOT_CONFIRMED:
				nextState();
				break;
			default:
				break;
			}
			// Always NO_OP, so NOT_AUTHORIZED is not signalled in this state.
			return SignallingRequest.SIGNAL_NO_OP;
		}
		
		@Override
		protected SignallingRequest processWriteResult(
				Session session, SessionListener.WriteResult result) {
			
			if(result.value() != SessionListener.WriteResult.WRITE_SUCCESS) {
				nextState();
			}
			
			return SignallingRequest.SIGNAL_NO_OP;
		}
		
		/**
		 * Ends the cycle without a reset message: back to IDLE, with the connection released.
		 */
		private void nextState() {
			setState(AlarmStateKey.IDLE);
			disconnect();
		}
	}
	
	/**
	 * Pre-alarm phase done and connection kept, waiting for the user to escalate or cancel.
	 */
	private final class PreAlarmState extends AlarmingState {
		protected PreAlarmState(final String uuid) {
			super(uuid);
		}

		@Override
		protected SignallingRequest process(Request request) {
			SignallingRequest signal = SignallingRequest.SIGNAL_NO_OP;
			switch (request) {
			case NOT_AUTHORIZED:
				signal = SignallingRequest.SIGNAL_NOT_AUTHORIZED;
				break;
			case SEND_ALARM:
				setState(AlarmStateKey.SENDING_ALARM);
				// Written on the connection opened for the pre-alarm; no connect is requested
				// here.
				sendAlarmMessage();
				break;
			case SEND_RESET_ALARM:
				setState(AlarmStateKey.SENDING_ALARM_RESET);
				sendAlarmResetMessage();
				break;
			default:
				break;
			}
			return signal;
		}
		
		@Override
		protected SignallingRequest processWriteResult(
				Session session, SessionListener.WriteResult result) {
			// No write is pending after the pre-alarm phase, so a write result throws.
			throw new RuntimeException("Unexpected callback");
		}
	}
	
	/**
	 * Alarm in flight with a reset queued.
	 */
	private final class SendingAlarmSendResetState extends AlarmingState {	
		protected SendingAlarmSendResetState(final String uuid) {
			super(uuid);
		}

		@Override
		protected SignallingRequest process(Request request) {
			switch (request) {
			case SEND_ALARM:
				// A new alarm request drops the queued reset; the alarm in flight goes on.
				setState(AlarmStateKey.SENDING_ALARM);
				break;
			case ALARM_CONFIRMED:
			// Whatever the alarm result, the queued reset goes out next. This path sends no
			// alarm-delivered signal and starts no location.
			case ALARM_NOT_CONFIRMED:
				nextState();
				break;
			default:
				break;
			}
			// Always NO_OP, so NOT_AUTHORIZED is not signalled here.
			return SignallingRequest.SIGNAL_NO_OP;
		}
		
		@Override
		protected SignallingRequest processWriteResult(
				Session session, SessionListener.WriteResult result) {
			
			if(result.value() != SessionListener.WriteResult.WRITE_SUCCESS) {
				nextState();
			}
			
			return SignallingRequest.SIGNAL_NO_OP;
		}
		
		/**
		 * The reset goes out at once, and its result is then handled by SENDING_ALARM_RESET.
		 */
		private void nextState() {
			setState(AlarmStateKey.SENDING_ALARM_RESET);
			sendAlarmResetMessage();	
		}
	}
	
	/**
	 * Alarm written and awaiting confirmation, rejection or a failed write.
	 */
	private final class SendingAlarmState extends AlarmingState {	
		protected SendingAlarmState(final String uuid) {
			super(uuid);
		}

		@Override
		protected SignallingRequest process(Request request) {
			SignallingRequest signal = SignallingRequest.SIGNAL_NO_OP;
			switch (request) {
			case NOT_AUTHORIZED:
				signal = SignallingRequest.SIGNAL_NOT_AUTHORIZED;
				break;
			case ALARM_CONFIRMED:
				// State changes before the location start, which uses the current alarmId.
				setState(AlarmStateKey.ALARM);
				signal = SignallingRequest.SIGNAL_ALARM_DELIVERED;
				startAlarmLocation();
				break;
			case ALARM_NOT_CONFIRMED:
				signal = SignallingRequest.SIGNAL_ALARM_NOT_DELIVERED;
				// Not confirmed ends the cycle and releases the connection, signalled as not
				// delivered.
				nextState();
				break;
			case SEND_RESET_ALARM:
				// The reset is queued until the alarm result is known.
				setState(AlarmStateKey.SENDING_ALARM_SEND_RESET);
				break;
			case ALARM_REJECTED:
				signal = SignallingRequest.SIGNAL_ALARM_REJECTED;
				// A rejection goes straight to IDLE with the rejected signal.
				setState(AlarmStateKey.IDLE);
				break;
			default:
				break;
			}
			return signal;
		}
		
		@Override
		protected SignallingRequest processWriteResult(
				Session session, SessionListener.WriteResult result) {
			SignallingRequest signal = SignallingRequest.SIGNAL_NO_OP;
			// A failed alarm write counts as not delivered and ends the same way as
			// ALARM_NOT_CONFIRMED.
			if(result.value() != SessionListener.WriteResult.WRITE_SUCCESS) {
				signal = SignallingRequest.SIGNAL_ALARM_NOT_DELIVERED;
				nextState();
			} 
			
			return signal;
		}
		
		private void nextState() {
			setState(AlarmStateKey.IDLE);
			disconnect();	
		}
	}
	
	/**
	 * Alarm confirmed and location running; waits for a local or remote reset.
	 */
	private final class AlarmState extends AlarmingState { 
		protected AlarmState(final String uuid) {
			super(uuid);
		}

		@Override
		protected SignallingRequest process(Request request) {
			SignallingRequest signal = SignallingRequest.SIGNAL_NO_OP;
			switch (request) {
			case SEND_RESET_ALARM:
				// The reset is sent and location stopped at once, before the reset's result is
				// known.
				setState(AlarmStateKey.SENDING_ALARM_RESET);
				sendAlarmResetMessage();
				stopAlarmLocation();
				break;
			case RESET_ALARM_CONFIRMED:
				// A confirmation here, for example from remoteResetAlarm, ends the alarm without
				// sending a reset message.
				setState(AlarmStateKey.IDLE);
				stopAlarmLocation();
				signal = SignallingRequest.SIGNAL_RESET_ALARM_DELIVERED;
				break;
			default:
				break;
			}
			return signal;
		}
		
		@Override
		protected SignallingRequest processWriteResult(
				Session session, SessionListener.WriteResult result) {
			// No write is pending while the alarm stands, so a write result throws.
			throw new RuntimeException("Unexpected callback");
		}
	}
	
	/**
	 * Reset written and awaiting its result.
	 */
	private final class SendingAlarmResetState extends AlarmingState {	
		protected SendingAlarmResetState(final String uuid) {
			super(uuid);
		}

		@Override
		protected SignallingRequest process(Request request) {
			SignallingRequest signal = SignallingRequest.SIGNAL_NO_OP;
			switch (request) {
			case RESET_ALARM_CONFIRMED:
			case RESET_ALARM_NOT_CONFIRMED:
				// Both results end the cycle; only the signal differs.
				signal = request == Request.RESET_ALARM_CONFIRMED ? SignallingRequest.SIGNAL_RESET_ALARM_DELIVERED : SignallingRequest.SIGNAL_RESET_ALARM_NOT_DELIVERED;
				nextState();
				break;
			case SEND_PRE_ALARM:
				// A new pre-alarm waits for the reset result. preAlarm has already stored its new
				// alarmId, so the queued pre-alarm carries the new id.
				setState(AlarmStateKey.SENDING_ALARM_RESET_SEND_PRE_ALARM);
				break;
			default:
				break;
			}
			return signal;
		}
		
		@Override
		protected SignallingRequest processWriteResult(
				Session session, SessionListener.WriteResult result) {
			SignallingRequest signal = SignallingRequest.SIGNAL_NO_OP;
			// A failed reset write counts as reset not delivered.
			if(result.value() != SessionListener.WriteResult.WRITE_SUCCESS) {
				signal = SignallingRequest.SIGNAL_RESET_ALARM_NOT_DELIVERED;
				nextState();
			} 
			
			return signal;
		}
		
		private void nextState() {
			setState(AlarmStateKey.IDLE);
			disconnect();	
		}
	}
	
	/**
	 * Reset in flight with a pre-alarm queued; NOT_AUTHORIZED is ignored here.
	 */
	private final class SendingAlarmResetSendPreAlarmState extends AlarmingState {	
		protected SendingAlarmResetSendPreAlarmState(final String uuid) {
			super(uuid);
		}

		@Override
		protected SignallingRequest process(Request request) {
			SignallingRequest signal = SignallingRequest.SIGNAL_NO_OP;
			switch (request) {
			case SEND_ALARM:
				// The alarm is queued behind the queued pre-alarm.
				setState(AlarmStateKey.SENDING_ALARM_RESET_SEND_PRE_ALARM_SEND_ALARM);
				break;
			case SEND_RESET_ALARM:
				// Drops the queued pre-alarm and keeps waiting for the reset result.
				setState(AlarmStateKey.SENDING_ALARM_RESET);
				break;
			case RESET_ALARM_CONFIRMED:
			case RESET_ALARM_NOT_CONFIRMED:
				signal = request == Request.RESET_ALARM_CONFIRMED ? SignallingRequest.SIGNAL_RESET_ALARM_DELIVERED : SignallingRequest.SIGNAL_RESET_ALARM_NOT_DELIVERED;
				nextState();
				break;
			default:
				break;
			}
			return signal;
		}
		
		@Override
		protected SignallingRequest processWriteResult(
				Session session, SessionListener.WriteResult result) {
			SignallingRequest signal = SignallingRequest.SIGNAL_NO_OP;
			if(result.value() != SessionListener.WriteResult.WRITE_SUCCESS) {
				signal = SignallingRequest.SIGNAL_RESET_ALARM_NOT_DELIVERED;
				nextState();
			} 
				
			return signal;
		}
		
		/**
		 * Unlike the plain reset path, the connection is kept, and the queued pre-alarm is written
		 * right away in SENDING_PRE_ALARM.
		 */
		private void nextState() {
			setState(AlarmStateKey.SENDING_PRE_ALARM);
			sendPreAlarmMessage();
		}		
	}
	
	/**
	 * Reset in flight with a pre-alarm and an alarm queued behind it.
	 */
	private final class SendingAlarmResetSendPreAlarmSendAlarmState extends AlarmingState {	
		protected SendingAlarmResetSendPreAlarmSendAlarmState(final String uuid) {
			super(uuid);
		}

		@Override
		protected SignallingRequest process(Request request) {
			SignallingRequest signal = SignallingRequest.SIGNAL_NO_OP;
			switch (request) {
			case RESET_ALARM_CONFIRMED: 
			case RESET_ALARM_NOT_CONFIRMED:
				signal = request == Request.RESET_ALARM_CONFIRMED ? SignallingRequest.SIGNAL_RESET_ALARM_DELIVERED : SignallingRequest.SIGNAL_RESET_ALARM_NOT_DELIVERED;
				nextState();
				break;
			case NOT_AUTHORIZED:
				signal = SignallingRequest.SIGNAL_NOT_AUTHORIZED;
				break;
			// Drops both queued steps and waits only for the reset result.
			case SEND_RESET_ALARM:
				setState(AlarmStateKey.SENDING_ALARM_RESET);
				break;
			default:
				break;
			}
			return signal;
		}
		
		@Override
		protected SignallingRequest processWriteResult(
				Session session, SessionListener.WriteResult result) {
			SignallingRequest signal = SignallingRequest.SIGNAL_NO_OP;
			if(result.value() != SessionListener.WriteResult.WRITE_SUCCESS) {
				signal = SignallingRequest.SIGNAL_RESET_ALARM_NOT_DELIVERED;
				nextState();
			} 
				
			return signal;
		}
		
		/**
		 * Writes the pre-alarm with the alarm still queued, so either pre-alarm result then sends
		 * the alarm.
		 */
		private void nextState() {
			setState(AlarmStateKey.SENDING_PRE_ALARM_SEND_ALARM);
			sendPreAlarmMessage();
		}		
	}
}
