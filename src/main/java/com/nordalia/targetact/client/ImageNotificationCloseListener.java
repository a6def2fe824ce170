/*
 * Handles a tap on the close control of an in-app image notification. It sends a close event named
 * after the notification, with a one-entry property object, and then dismisses the dialog.
 */
package com.nordalia.targetact.client;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class ImageNotificationCloseListener implements View.OnClickListener {
    final MobileNotificationManager notification;
    final Activity activity;
    final String notificationName;
    final Dialog dialog;

    ImageNotificationCloseListener(MobileNotificationManager notification, Activity activity, String notificationName, Dialog dialog) {
        this.notification = notification;
        this.activity = activity;
        this.notificationName = notificationName;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        JSONObject prop = new JSONObject();
        try {
            prop.put("-", "-");
        } catch (JSONException e) {
            TargetActClient.logDebug(activity, "InAppImageNotification", "Unable to add custom properties to mobile notif client push event");
        }
        TargetActClient.getInstance().trackEvent("^mobile notif close - " + notificationName, prop);
        // Dismissal comes after tracking and runs even when the property could not be added,
        // because that failure is only logged.
        dialog.dismiss();
    }

}
