/*
 * Watches navigation inside the WebView of an HTML in-app notification shown in a Dialog. Each
 * time a page finishes loading, it logs up to 100 characters of the loaded URL or inline content
 * and sends a view event. When the page tries to navigate, the link is first tracked as a click
 * event carrying the url. Links with no scheme or the data scheme are then left to the WebView,
 * and other links are handed to another activity. The dialog is dismissed in every branch of
 * shouldOverrideUrlLoading.
 */
package com.nordalia.targetact.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

class WebViewNotificationClient extends WebViewClient {
    final MobileNotificationManager notification;
    final Activity activity;
    final String notificationName;
    final String actionType;
    final Dialog dialog;

    WebViewNotificationClient(MobileNotificationManager notification, Activity activity, String notificationName, String actionType, Dialog dialog) {
        this.notification = notification;
        this.activity = activity;
        this.notificationName = notificationName;
        this.actionType = actionType;
        this.dialog = dialog;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // For a url of 250 characters, only substring(0, 100) is logged; a url of 100 characters
        // or fewer is logged whole.
        if (url.length() > 100)
            TargetActClient.logDebug(activity, "WebViewNotifications", "Finished loading the page with html content " + url.substring(0, 100));
        else
            TargetActClient.logDebug(activity, "WebViewNotifications", "Finished loading the page with html content " + url);
        JSONObject prop = new JSONObject();
        try {
            prop.put("-", "-");
        } catch (JSONException e) {
            TargetActClient.logDebug(activity, "WebViewNotifications", "Unable to add custom properties to the mobile notif view push event");
        }
        // Sent on every finished load, so a page that loads again, including a navigation left to
        // the WebView, can add another view event.
        TargetActClient.getInstance().trackEvent("^mobile notif view - " + notificationName, prop);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        TargetActClient.logDebug(activity, "WebViewNotifications", "Found url with scheme " + uri.getScheme());
        // Links with a null, empty or data scheme, compared case-insensitively, are not launched
        // elsewhere. For example, a relative link such as page.html parses with a null scheme.
        if (uri.getScheme() == null || uri.getScheme().isEmpty() || uri.getScheme().equalsIgnoreCase("data")) {

            JSONObject prop = new JSONObject();
            try {
                prop.put("url", url);
            } catch (JSONException e) {
                TargetActClient.logDebug(activity, "WebViewNotifications", "Unable to add custom properties to the mobile notif click push event");
            }
            TargetActClient.getInstance().trackEvent("^mobile notif click - " + notificationName, prop);
            dialog.dismiss();
            TargetActClient.logDebug(activity, "WebViewNotifications", "Invalid url or raw html with scheme data found");
            // Returning false lets the WebView load the link itself, after the click has been
            // tracked and the dialog dismissed.
            return false;
        } else {
            JSONObject prop = new JSONObject();
            try {
                prop.put("url", url);
            } catch (JSONException e) {
                TargetActClient.logDebug(activity, "WebViewNotifications", "Unable to add custom properties to the mobile notif click push event");
            }
            TargetActClient.getInstance().trackEvent("^mobile notif click - " + notificationName, prop);
            try {
                // "1" treats the link as an activity class name, anything else opens it as a URL
                if (!actionType.equals("1")) {
                    TargetActClient.logDebug(activity, "WebViewNotifications", "Opening the url " + url);
                    Uri uriUrl = Uri.parse(url);
                    Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                    activity.startActivity(launchBrowser);
                } else {
                    TargetActClient.logDebug(activity, "WebViewNotifications", "Opening the activity " + url);
                    // Only links with a non-empty scheme other than data reach this point. So with
                    // actionType "1", the whole link text, scheme included, is passed to
                    // Class.forName as the class name.
                    Intent launchFeedback = new Intent(activity.getApplicationContext(), Class.forName(url));
                    activity.startActivity(launchFeedback);
                }
                dialog.dismiss();
                // Returning true tells the WebView the navigation was handled, so it does not load
                // the link. The two named failures below also return true, after sending a click
                // error event.
                return true;
            } catch (ActivityNotFoundException ex) {
                TargetActClient.logDebugWithError(activity, "TargetActClient", "Unable to open activity", ex);
                JSONObject prop_ = new JSONObject();
                try {
                    prop_.put("error", "ActivityNotFound");
                } catch (JSONException e) {
                    TargetActClient.logDebug(activity, "WebViewNotifications", "Unable to send custom properties while capturing mobile notif click error with exception " + e);
                }
                TargetActClient.getInstance().trackEvent("^mobile notif click error - " + notificationName, prop_);
                dialog.dismiss();
                return true;
            } catch (ClassNotFoundException ex) {
                TargetActClient.logDebugWithError(activity, "TargetActClient", "Unable to open activity", ex);
                JSONObject prop_ = new JSONObject();
                try {
                    prop_.put("error", "ClassNotFound");
                } catch (JSONException e) {
                    TargetActClient.logDebug(activity, "WebViewNotifications", "Unable to send custom properties while capturing mobile notif click error with exception " + e);
                }
                TargetActClient.getInstance().trackEvent("^mobile notif click error - " + notificationName, prop_);
                dialog.dismiss();
                return true;
            } catch (Exception e) {
                TargetActClient.logDebug(activity, "WebViewNotifications", "Unable to open url " + url);
                dialog.dismiss();
                // Any other exception from the launch sends no error event and returns false, so
                // the WebView loads the link itself.
                return false;
            }

        }
    }
}
