/*
 * Talks to the platform about push: it registers the device's Firebase token and reports message
 * deliveries. register reads the sender id and fetches the current instance-id token on a named
 * background thread. When the task completes, it sends the token as RegisterPushDevice and calls
 * the optional success or error runnable on the outcome. reportNotificationDelivery sends
 * PushMessageDelivered with the message id and a shared counter. Both requests go through
 * CQNetLiveCommunication with the same retry count and delay.
 */
package et.cqnl.cqmobile.push;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import et.cqnl.cqmobile.connectivity.CQNetLiveCommunication;
import et.cqnl.cqmobile.connectivity.CQNetLiveCommunicationResponseListener;
import et.cqnl.cqmobile.connectivity.ConnectivityConstant;
import et.cqnl.cqmobile.util.CommunicationManager;
import et.cqnl.cqmobile.util.LogOptions;
import et.cqnl.cqmobile.util.RuntimeController;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCommunicationController {

    public static final String PUSH_MESSAGE_DELIVERED_COMMAND = "PushMessageDelivered";
    private static final String TAG = "NotificationCommunicationController";
    /**
     * Created lazily on the first getInstance call; volatile makes the stored reference visible to
     * other threads.
     */
    private static volatile NotificationCommunicationController instance;
    /**
     * Passed with every request as the retry limit and as the delay in milliseconds between tries.
     */
    private static final Integer MAX_TRIES = 10;
    private static final Integer DELAY_PER_RETRY_IN_MS = 500;
    /**
     * Incremented for each delivery report sent and decremented for each one the platform
     * confirms, so it counts the reports not yet confirmed.
     */
    private static final AtomicInteger pushDeliveryCounter;

    static {
        pushDeliveryCounter = new AtomicInteger(0);
    }

    public static NotificationCommunicationController getInstance() {
        if (instance == null) {
            instance = new NotificationCommunicationController();
        }
        return instance;
    }

    public void reportNotificationDelivery(final String messageId) {
        try {
            RuntimeController.getInstance().debugLog(TAG, String.format("Sending 'Delivered' message (MessageId: %s)", messageId));
            // getAndIncrement returns the value before the increment. Example: with the counter at
            // 2, this report carries 2 and leaves the counter at 3; a confirmed reply brings it
            // back to 2, while a failed one leaves it at 3.
            JSONObject jsonData = createJSONDelivered(messageId, pushDeliveryCounter.getAndIncrement());
            CQNetLiveCommunication.getInstance().sendMessage(PUSH_MESSAGE_DELIVERED_COMMAND, ConnectivityConstant.REQUEST_TYPE_COMMON, jsonData, MAX_TRIES, DELAY_PER_RETRY_IN_MS, new CQNetLiveCommunicationResponseListener() {
                public void handleResponse(JSONObject jsonResult) {
                    // A null result means the send failed; the counter then stays raised, so later
                    // reports carry a higher value.
                    if (jsonResult != null) {
                        RuntimeController.getInstance().debugLog(TAG, String.format("Successfully sent a notification delivery to the platform (MessageId: %s)", messageId));
                        pushDeliveryCounter.decrementAndGet();
                    } else {
                        RuntimeController.getInstance().debugLog(TAG, String.format("Failed sending a notification delivery to the platform (MessageId: %s)", messageId), EnumSet.of(LogOptions.TOAST_SHOW_SHORT));
                    }
                }
            });
        } catch (JSONException e) {
            RuntimeController.getInstance().errorLog(TAG, "Error while serializing notification delivery json", e);
        }
    }

    public void register(CommunicationManager communicationManager, Runnable onSuccess, Runnable onError) {
        final String senderId = communicationManager.getSenderId();
        // An empty sender id skips registration with a warning, and neither callback runs.
        if (!senderId.equals("")) {
            // Registration runs on its own thread so the caller returns at once; the callbacks run
            // later from the task's completion listener.
            Thread directCallThread = new Thread(new Runnable() {
                public void run() {
                    RuntimeController.getInstance().debugLog(TAG, String.format("Start registration for Firebase [%s]", senderId));
                    // The sender id is only logged; the token comes from the default Firebase
                    // instance.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {

                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // A failed task calls onError and stops before any token is read.
                            if (!task.isSuccessful()) {
                                RuntimeController.getInstance().debugLog(TAG, "Push registration failed due to unsuccessful task", EnumSet.of(LogOptions.TOAST_SHOW_SHORT));
                                if (onError != null) {
                                    onError.run();
                                }
                                return;
                            }
                            String token = task.getResult().getToken();
                            RuntimeController.getInstance().debugLog(TAG, "Token retrieved");
                            sendTokenToPlatform(token, onSuccess, onError);
                        }
                    });
                }
            });
            directCallThread.setName(String.format("%s.register", TAG));
            directCallThread.start();
            return;
        }
        RuntimeController.getInstance().warningLog(TAG, "Push registration skipped, no SenderId in SharedPreferences.", EnumSet.of(LogOptions.TOAST_SHOW_SHORT));
    }

    private JSONObject createJSONDelivered(String messageId, int deliveryCount) throws JSONException {
        JSONObject jsonData = new JSONObject();
        jsonData.put(ConnectivityConstant.KEY_MESSAGE_ID, messageId);
        // The Failed field carries the counter value taken when the report was made.
        jsonData.put("Failed", deliveryCount);
        return jsonData;
    }

    private void sendTokenToPlatform(String token, Runnable onSuccess, Runnable onError) {
        // A null token only logs a failure; neither callback runs.
        if (token != null) {
            RuntimeController.getInstance().debugLog(TAG, "Registration successful");
            try {
                JSONObject jsonData = new JSONObject();
                jsonData.put(ConnectivityConstant.KEY_DEVICE_TOKEN, token);
                CQNetLiveCommunication.getInstance().sendMessage("RegisterPushDevice", ConnectivityConstant.REQUEST_TYPE_COMMON, jsonData, MAX_TRIES, DELAY_PER_RETRY_IN_MS, new CQNetLiveCommunicationResponseListener() {
                    public void handleResponse(JSONObject jsonResult) {
                        // A null response calls onError; any other response calls onSuccess.
                        if (jsonResult == null) {
                            RuntimeController.getInstance().debugLog(TAG, "Push registration failed to be sent to the platform", EnumSet.of(LogOptions.TOAST_SHOW_SHORT));
                            if (onError != null) {
                                onError.run();
                            }
                            return;
                        }
                        RuntimeController.getInstance().debugLog(TAG, "Push registration sent successfully", EnumSet.of(LogOptions.TOAST_SHOW_SHORT));
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    }
                });
            } catch (JSONException e) {
                // A JSON error is logged, and neither callback runs.
                RuntimeController.getInstance().errorLog(TAG, "An error occurred while trying to send push registration details");
            }
        } else {
            RuntimeController.getInstance().debugLog(TAG, "Push registration failed", EnumSet.of(LogOptions.TOAST_SHOW_SHORT));
        }
    }
}
