/*
 * Interface for the push handler named in PUSHAMPLIFY_HANDLER. Returning true marks the push
 * received, while false leaves it to be fetched again.
 */
package com.nordalia.targetact.client.pushamplify;

import android.content.Context;
import android.os.Bundle;

public interface PushMessageListener {

    public abstract boolean onMessageReceived(final Context context, final Bundle message);
}
