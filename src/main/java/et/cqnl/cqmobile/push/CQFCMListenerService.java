/*
 * Receives Firebase push messages and token refreshes. A message with data is not handled here:
 * its data entries are copied as string extras into a HandleNotification intent for CQService,
 * which names NotificationService as the sub-service, and that service is started. Messages
 * without data are ignored. A new token triggers a full push registration.
 */
package et.cqnl.cqmobile.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import et.cqnl.cqmobile.CQPushPlugin.CQPushPlugin;
import et.cqnl.cqmobile.util.CommunicationManager;
import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.service.CQService;

import java.util.Map;

public class CQFCMListenerService extends FirebaseMessagingService {

    private static final String TAG = "CQFCMListenerService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Runs first because the application context and the logs used below come from the runtime
        // controller.
        RuntimeController.getInstance().initialize(this);

        Map<String, String> data = remoteMessage.getData();

        if (!data.isEmpty()) {
            // Declared outside the try so the error log can name the message; it stays null if the
            // failure comes before the id is read.
            String messageId = null;

            try {
                messageId = remoteMessage.getMessageId();
                RuntimeController.getInstance().debugLog(TAG, String.format("Started handling notification (%s)", messageId));
                Context applicationContext = RuntimeController.getInstance().getApplicationContext();
                Intent service = new Intent(applicationContext, CQService.class);
                service.setAction("HandleNotification");
                Bundle extras = new Bundle();
                // Copy all message data into the service extras
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    extras.putString(entry.getKey(), entry.getValue());
                }
                service.putExtras(extras);
                service.putExtra("subService", NotificationService.class);
                applicationContext.startService(service);
            } catch (Exception e) {
                RuntimeController.getInstance().errorLog(TAG, String.format("An exception occurred while handling a notification (%s)", messageId), e);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        try {
            CommunicationManager communicationManager = CommunicationManager.getManager(CQPushPlugin.cordovaWebView);
            NotificationCommunicationController.getInstance().register(communicationManager, null, null);
        } catch (Exception e) {
            RuntimeController.getInstance().errorLog(TAG, "Failed to complete token refresh", e);
        }
    }



}
