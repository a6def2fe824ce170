/*
 * Moves each alarm's work onto a new thread, because onReceive runs on the main thread, where
 * network calls are not allowed.
 */
package com.nordalia.targetact.client.pushamplify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushAmplifyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new Thread(new AlarmReceiveTask(this, context, intent)).start();
    }
}
