package com.nordalia.targetact.client.fcmpush;

import android.util.Log;

import com.nordalia.targetact.client.TargetActClient;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Upon receiving an FCM push this class hands it to Targetact if it is one of its messages,
 * otherwise it only logs the message data.
 */
public class NordaliaFCMListener extends FirebaseMessagingService {

    private static final String TAG = "EXAMPLECO_FCM_LISTENER";

    /**
     * @param remoteMessage Push message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Any failure in init or handling is logged and swallowed, so a bad push never propagates
        // out of the service.
        try {
            TargetActClient clientInstance = TargetActClient.getInstance();
            // init runs on every push because this service can be the first component started in
            // the process.
            clientInstance.init(this, false);
            if (clientInstance.isNordaliaMessage(remoteMessage)) {
                clientInstance.handleFcmMessage(remoteMessage);
                clientInstance.notifyActionListener(remoteMessage);
            } else {
                // This is not a Targetact message
                Log.d(TAG, "Received non exampleco push");
                // Payloads from other senders are only logged key by key; nothing is shown for
                // them.
                for (String key : remoteMessage.getData().keySet()) {
                    Log.d("Bundle Debug ", key + " = \"" + remoteMessage.getData().get(key) + "\"");
                }
            }
        } catch (Exception exp) {
            Log.e(TAG, "Unable to initialize targetact : " + exp.toString());

        }
    }

    /**
     * Sends a call to Targetact to save App Token
     *
     * @param token App Token
     */
    @Override
    public void onNewToken(String token) {
        try {
            TargetActClient clientInstance = TargetActClient.getInstance();
            clientInstance.init(this, false);
            // Polls at most ten times with 100 ms sleeps, about one second, and stops early once
            // isBusy reports true.
            for (int i = 0; i < 10; i++) {
                if (!clientInstance.isBusy()) {
                    Thread.sleep(100);
                } else {
                    break;
                }
            }
            Log.d(TAG, "Refreshed token: " + token);
            clientInstance.onPushTokenReceived(token);
        } catch (Exception exp) {
            Log.e(TAG, "Unable to save push registration token at the backend with exception " + exp);
        }
    }
}
