/*
 * Receives rich-push action broadcasts and runs a PushActionTask for each on AsyncTask's
 * background executor, keeping onReceive short.
 */
package com.nordalia.targetact.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.Keep;

@Keep
public class RichPushActionReceiver extends BroadcastReceiver {

    @Override
    @Keep
    public void onReceive(Context context, Intent intent) {
        AsyncTask.execute(new PushActionTask(this, context, intent));
    }

}
