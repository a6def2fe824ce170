/*
 * Handles a tap on the action of an in-app modal notification shown in a Dialog. It first sends a
 * click event named after the notification. It then opens the target, either as a URL through
 * ACTION_VIEW or as an activity class found by name. A failed lookup sends a click error event
 * whose error property is ActivityNotFound or ClassNotFound, and the dialog is dismissed
 * afterwards in each handled case.
 */
package com.nordalia.targetact.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

class ModalNotificationClickListener implements View.OnClickListener {
    final MobileNotificationManager notification;
    final String notificationName;
    final String actionType;
    final String target;
    final Activity activity;
    final Dialog dialog;

    ModalNotificationClickListener(MobileNotificationManager notification, String notificationName, String actionType, String target, Activity activity, Dialog dialog) {
        this.notification = notification;
        this.notificationName = notificationName;
        this.actionType = actionType;
        this.target = target;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        JSONObject prop = new JSONObject();
        try {
            prop.put("-", "-");
        } catch (JSONException e) {

        }
        // Tracking happens before the launch, so a click is recorded even when the launch then
        // fails. actionType must be non-null because equals is called on it.
        TargetActClient.getInstance().trackEvent("^mobile notif click - " + notificationName, prop);
        try {
            // "1" opens the target as a URL, anything else as an activity class name
            if (actionType.equals("1")) {
                Uri uriUrl = Uri.parse(target);
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                activity.startActivity(launchBrowser);
            } else {
                // The explicit intent needs target to be a fully qualified class name, or
                // Class.forName throws ClassNotFoundException.
                Intent launchFeedback = new Intent(activity.getApplicationContext(), Class.forName(target));
                activity.startActivity(launchFeedback);
            }
        } catch (ActivityNotFoundException ex) {
            // Reached when the system finds no activity for the intent, for example a class that
            // is not declared as an activity.
            TargetActClient.logDebugWithError(activity, "TargetActClient", "Unable to open activity", ex);
            JSONObject prop_ = new JSONObject();
            try {
                prop_.put("error", "ActivityNotFound");
            } catch (JSONException e) {
            }
            TargetActClient.getInstance().trackEvent("^mobile notif click error - " + notificationName, prop_);

        } catch (ClassNotFoundException ex) {
            TargetActClient.logDebugWithError(activity, "TargetActClient", "Unable to open activity", ex);
            JSONObject prop_ = new JSONObject();
            try {
                prop_.put("error", "ClassNotFound");
            } catch (JSONException e) {
            }
            TargetActClient.getInstance().trackEvent("^mobile notif click error - " + notificationName, prop_);
        }
        // Dismissal follows both the success path and the two caught failures.
        dialog.dismiss();
    }

}
