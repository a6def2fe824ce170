/*
 * Handles a push action intent's extras through the TargetActClient singleton, first initializing
 * it from the stored context when isInited() is false. If initialization throws AbortException,
 * the error is logged and printed and the extras are not handled.
 */
package com.nordalia.targetact.client;

import android.content.Context;
import android.content.Intent;

class PushActionTask implements Runnable {
    final Context context;
    final Intent intent;
    final RichPushActionReceiver receiver;

    PushActionTask(RichPushActionReceiver richPushActionReceiver, Context context, Intent intent) {
        this.receiver = richPushActionReceiver;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // When the client is already initialized, the bundle is handled at once and the
        // initialization path below is skipped.
        if (TargetActClient.getInstance().isInited()) {
            TargetActClient.getInstance().handlePushBundle(this.intent.getExtras());
            return;
        }
        try {
            TargetActClient.logDebug(this.context, "Nordalia", " : Push Action Initializing the SDK");
            TargetActClient.getInstance().initWithCompanyId(this.context);
            TargetActClient.getInstance().handlePushBundle(this.intent.getExtras());
        } catch (AbortException e) {
            TargetActClient.logDebugWithError(this.context, "Nordalia", "CompanyIdNotInManifestException", e);
            e.printStackTrace();
        }
    }
}
