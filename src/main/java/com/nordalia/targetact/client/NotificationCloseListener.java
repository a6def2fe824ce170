/*
 * Handles a tap on the close control of a notification attached directly to a window instead of a
 * Dialog. It sends a close event for the notification name, then detaches the manager's
 * notification layout from its WindowManager.
 */
package com.nordalia.targetact.client;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class NotificationCloseListener implements View.OnClickListener {
    final MobileNotificationManager notification;
    final String notificationName;

    NotificationCloseListener(MobileNotificationManager notification, String notificationName) {
        this.notification = notification;
        this.notificationName = notificationName;
    }

    @Override
    public void onClick(View v) {
        JSONObject prop = new JSONObject();
        try {
            prop.put("-", "-");
        } catch (JSONException e) {
            TargetActClient.logDebug(notification.activity, "TargetActClient", "Unable to add custom properties to mobile notif client push event");
        }
        TargetActClient.getInstance().trackEvent("^mobile notif close - " + notificationName, prop);
        // The layout must still be attached to this WindowManager for removeView to succeed.
        notification.windowManager.removeView(notification.notifLayout);
    }

}
