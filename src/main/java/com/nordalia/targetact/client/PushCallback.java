package com.nordalia.targetact.client;

public interface PushCallback {
    void onPushMessage(com.google.firebase.messaging.b_2 message);

    void onPushEvent(String event);
}
