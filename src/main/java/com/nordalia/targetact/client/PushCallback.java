/*
 * Receives incoming Firebase messages and push event names as strings.
 */
package com.nordalia.targetact.client;

public interface PushCallback {
    void onPushMessage(com.google.firebase.messaging.RemoteMessage message);

    void onPushEvent(String event);
}
