/*
 * Handler that PushAmplifyClient.fetchPushes creates by reflection from the PUSHAMPLIFY_HANDLER
 * metadata, so it needs a public no-argument constructor and must survive code shrinking.
 */
package com.nordalia.targetact.client.pushamplify;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Keep;

import com.nordalia.targetact.client.TargetActClient;

@Keep
public class PAPushHandler implements PushMessageListener {
    @Override
    @Keep
    public boolean onMessageReceived(Context context, Bundle bundle) {
        Log.d("PushAmplifyApp", "onMessageReceived " + bundle);
        try {
            // init runs on each message because this may be the first TargetAct call in a process
            // started only for the alarm.
            TargetActClient.getInstance().init(context, false);
            TargetActClient.getInstance().handleAndroidPaBundle(bundle);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        // The method returns true even when handling threw, so fetchPushes marks the push received
        // and the server does not send it again.
        return true;
    }
}
