/*
 * Click handler for an in-app notification view shown by a MobileNotificationManager. It tracks a
 * click event keyed by the notification id, then opens the target. Action "1" treats target as a
 * URI for a VIEW intent, and any other action treats it as an activity class name. A missing
 * handler or class is logged and tracked as a click-error event. After a successful launch, or
 * either of these failures, the notification layout is removed from the host's window manager.
 */
package com.nordalia.targetact.client;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class NotifClickListener implements View.OnClickListener {
    final MobileNotificationManager host;
    final String notifId;
    final String action;
    final String target;

    NotifClickListener(MobileNotificationManager host, String notifId, String action, String target) {
        this.host = host;
        this.notifId = notifId;
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        JSONObject properties = new JSONObject();

        try {
            // Only a placeholder entry is added; the click event carries no real details.
            properties.put("-", "-");
        } catch (JSONException e) {
            TargetActClient.logDebug(this.host.activity, "PushClient", "Unable to add custom properties to mobile notif client push event");
        }

        TargetActClient.getInstance().trackEvent("^mobile notif click - " + this.notifId, properties);

        try {
            if (this.action.equals("1")) {
                Uri uri = Uri.parse(this.target);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                this.host.activity.startActivity(intent);
            } else {
                // Class.forName throws ClassNotFoundException for an unknown name, which is
                // handled below the same way as a missing activity.
                Intent intent = new Intent(this.host.activity.getApplicationContext(), Class.forName(this.target));
                this.host.activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            TargetActClient.logDebugWithError(this.host.activity, "PushClient", "Unable to open activity", e);
            JSONObject errorProperties = new JSONObject();

            try {
                errorProperties.put("error", "ActivityNotFound");
            } catch (JSONException e1) {
                TargetActClient.logDebug(this.host.activity, "PushClient", "Unable to add custom properties to mobile notif click error push event with exception " + e1);
            }

            TargetActClient.getInstance().trackEvent("^mobile notif click error - " + this.notifId, errorProperties);
        } catch (ClassNotFoundException e) {
            TargetActClient.logDebugWithError(this.host.activity, "PushClient", "Unable to open activity", e);
            JSONObject errorProperties = new JSONObject();

            try {
                errorProperties.put("error", "ClassNotFound");
            } catch (JSONException e1) {
                TargetActClient.logDebug(this.host.activity, "PushClient", "Unable to add custom properties to mobile notif click error push event with exception " + e1);
            }

            TargetActClient.getInstance().trackEvent("^mobile notif click error - " + this.notifId, errorProperties);
        }

        // Runs after a successful launch and after either handled failure, so the notification
        // closes in all those cases.
        this.host.windowManager.removeView(this.host.notifLayout);
    }
}
