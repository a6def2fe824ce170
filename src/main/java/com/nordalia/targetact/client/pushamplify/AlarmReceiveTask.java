/*
 * Runs on a worker thread that PushAmplifyReceiver starts for each alarm broadcast. If the device
 * is online it fetches and delivers the server's pending pushes through
 * PushAmplifyClient.fetchPushes. The checked exceptions from reflection, JSON parsing and I/O are
 * logged only in development mode and then dropped, so the alarm keeps firing. Unchecked
 * exceptions, such as a handler class that does not implement PushMessageListener, are not caught
 * here.
 */
package com.nordalia.targetact.client.pushamplify;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import org.json.JSONException;

class AlarmReceiveTask implements Runnable {
    final PushAmplifyReceiver receiver;
    final Context context;
    final Intent intent;

    AlarmReceiveTask(final PushAmplifyReceiver receiver, final Context context, final Intent intent) {
        this.receiver = receiver;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // The alarm count extra is only logged; -100 shows that the broadcast carried no count.
        PushAmplifyUtils.logDebug(context, "PushAmplify", "onHandleIntent of service, count: " + intent.getIntExtra("android.intent.extra.ALARM_COUNT", -100));
        try {
            // The network check is repeated inside fetchPushes, but skipping here also skips
            // sending the queued receipts, since fetchPushes would otherwise send them at its end.
            if (PushAmplifyUtils.isNetworkAvailable(context)) {
                PushAmplifyClient.fetchPushes(context);
            }
        } catch (ClassNotFoundException e) {
            PushAmplifyUtils.logDebugWithError(context, "PushAmplify", "onHandleIntent ClassNotFoundException error", e);
        } catch (IllegalAccessException e) {
            PushAmplifyUtils.logDebugWithError(context, "PushAmplify", "onHandleIntent IllegalAccessException error", e);
        } catch (InstantiationException e) {
            PushAmplifyUtils.logDebugWithError(context, "PushAmplify", "onHandleIntent InstantiationException error", e);
        } catch (JSONException e) {
            PushAmplifyUtils.logDebugWithError(context, "PushAmplify", "onHandleIntent JSONException error", e);
        } catch (IOException e) {
            PushAmplifyUtils.logDebugWithError(context, "PushAmplify", "onHandleIntent IOException error", e);
        }
    }
}
