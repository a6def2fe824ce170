/*
 * Calls initialize again on the broadcasts it receives, but only when PUSHAMPLIFY_APIKEY metadata
 * is present and not blank. This restores the alarm, the scheduler thread and the device id.
 */
package com.nordalia.targetact.client.pushamplify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushAmplifyRebootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushAmplifyUtils.getMetaDataString(context, "PUSHAMPLIFY_APIKEY") != null && !PushAmplifyUtils.getMetaDataString(context, "PUSHAMPLIFY_APIKEY").trim().equalsIgnoreCase("")) {
            PushAmplifyClient.initialize(context);
        }
    }
}
