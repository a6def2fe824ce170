/*
 * Trampoline activity that runs when a push notification is tapped. It dismisses the notification,
 * optionally notifies a receiver class named in the app meta-data, finishes itself, records a
 * push-open event and then launches the screen the push points at. The target comes from the
 * intent extras, or from one entry of a carousel payload. It is opened either as an explicit
 * activity class or as a VIEW intent on a URI tagged with __nordalia=true. Launch failures are
 * tracked as push-open error events, and any other exception goes to reportError, so nothing
 * escapes onCreate.
 */
package com.nordalia.targetact.client;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmActivityShower extends Activity {
    public GcmActivityShower() {
    }

    /**
     * Sends eventName with the exception message under extype, its stack trace, the trace id, the
     * run id unless it is "0", and every intent extra serialised to JSON and URL-encoded as UTF-8.
     * The client is initialised first if needed, and every exception is swallowed so that
     * reporting a failure cannot itself fail.
     */
    private void reportError(Intent intent, Exception exception, String eventName) {
        try {
            String stackTrace = Log.getStackTraceString(exception);
            String message = exception.getMessage();
            JSONObject args = new JSONObject();

            // Extras whose values JSONObject rejects are skipped one at a time, so one bad value
            // does not drop the rest.
            for (String key : intent.getExtras().keySet()) {
                try {
                    args.put(key, intent.getExtras().get(key));
                } catch (JSONException e) {
                }
            }

            JSONObject properties = new JSONObject();

            try {
                properties.put("extype", message);
                properties.put("extrace", stackTrace);
                properties.put("trace_id", intent.getStringExtra("__trace_id"));
                if (!intent.getStringExtra("__run_id").equals("0")) {
                    properties.put("run_id", intent.getStringExtra("__run_id"));
                }

                properties.put("args", URLEncoder.encode(args.toString(), "UTF-8"));
            } catch (JSONException e) {
            }

            if (!TargetActClient.getInstance().isInited()) {
                TargetActClient.getInstance().init(this, false);
            }

            TargetActClient.getInstance().trackEvent(eventName, properties);
        } catch (Exception e) {
        }

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = this.getIntent();

        try {
            String kvs = intent.getStringExtra("kvs");
            String target = intent.getStringExtra("activity");
            String typeOfAction = intent.getStringExtra("typeofaction");
            String runId = intent.getStringExtra("__run_id");
            String traceId = intent.getStringExtra("__trace_id");
            String pushTag = intent.getStringExtra("__push_tag");
            String trigId = intent.getStringExtra("trig_id");
            Bundle pushBody = intent.getBundleExtra("__push_body");
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            TargetActClient.evictBitmaps(traceId);
            // The notification id is the run id parsed as an int, so a non-numeric run id throws
            // NumberFormatException here and the whole open is handed to reportError instead.
            notificationManager.cancel(pushTag, Integer.parseInt(runId));

            // When the meta-data names a receiver class, a broadcast flagged is_push_clicked and
            // __nordalia is sent to it through a PendingIntent with request code 999. A blank
            // value skips this, and an unknown class name ends in reportError.
            String receiverClass = TargetActClient.getMetaData(this, "NORDALIA_PUSH_OPEN_CLICK_EVENT_RECEIVER");
            if (null != receiverClass && !receiverClass.trim().equalsIgnoreCase("")) {
                Intent clickIntent = new Intent(this, Class.forName(receiverClass));
                clickIntent.putExtra("is_push_clicked", true);
                clickIntent.putExtra("__nordalia", true);
                PendingIntent.getBroadcast(this, 999, clickIntent, PendingIntent.FLAG_IMMUTABLE).send();
            }

            // Finishing before startActivity keeps this activity out of the back stack; the launch
            // below still happens from the finishing instance.
            this.finish();

            try {
                if (!TargetActClient.getInstance().isInited()) {
                    TargetActClient.getInstance().init(this, false);
                }

                JSONObject properties = new JSONObject();

                try {
                    properties.put("trace_id", traceId);
                    properties.put("device", pushBody.getString("device", "android_???"));
                    properties.put("device_make", Build.MANUFACTURER);
                    properties.put("device_model", Build.MODEL);
                    // A run id of "0" is left out of the event properties.
                    if (!runId.equals("0")) {
                        properties.put("run_id", runId);
                    }
                } catch (JSONException e) {
                }

                TargetActClient.getInstance().trackEvent("^push open - " + trigId, properties);

                JSONObject extras;
                // Base extras come from the kvs JSON string; a missing or empty string gives no
                // extras.
                if (kvs != null && !kvs.equals("")) {
                    extras = new JSONObject(kvs);
                } else {
                    extras = new JSONObject();
                }

                Intent openIntent;
                // Carousel pushes pick the item at selectedImage (default 0) from
                // carouselInfo.data, and that item's own typeofaction, target and kvs override the
                // push-level ones.
                if (intent.hasExtra("carouselInfo")) {
                    String selectedImage = intent.getStringExtra("selectedImage");
                    int index;
                    if (selectedImage == null) {
                        index = 0;
                    } else {
                        index = Integer.valueOf(selectedImage);
                    }

                    JSONObject item = (new JSONObject(intent.getStringExtra("carouselInfo"))).getJSONArray("data").getJSONObject(index);
                    String itemAction;
                    if (item.has("typeofaction") && item.getString("typeofaction") != null) {
                        itemAction = item.getString("typeofaction");
                    } else {
                        itemAction = typeOfAction;
                    }

                    // Order matters: activity wins over deeplink, and a non-empty uri assigned
                    // later replaces either, e.g. an item with both activity and uri opens the
                    // uri.
                    if (item.has("activity") && item.getString("activity") != null && !item.getString("activity").equalsIgnoreCase("")) {
                        target = item.getString("activity");
                    } else if (item.has("deeplink") && item.getString("deeplink") != null && !item.getString("deeplink").equalsIgnoreCase("")) {
                        target = item.getString("deeplink");
                    }

                    if (item.has("kvs") && !item.getString("kvs").equals("")) {
                        extras = new JSONObject(item.getString("kvs"));
                    }

                    if (item.has("uri") && !item.getString("uri").equals("")) {
                        target = item.getString("uri");
                    }

                    // Action "0" means target is a class name; anything else treats it as a URI.
                    if (itemAction.equals("0")) {
                        openIntent = new Intent(this, Class.forName(target));
                    } else {
                        Uri uri = Uri.parse(target).buildUpon().appendQueryParameter("__nordalia", "true").build();
                        openIntent = new Intent(Intent.ACTION_VIEW, uri);
                    }
                } else if (typeOfAction.equals("1")) {
                    Uri uri = Uri.parse(target).buildUpon().appendQueryParameter("__nordalia", "true").build();
                    openIntent = new Intent(Intent.ACTION_VIEW, uri);
                } else {
                    openIntent = new Intent(this, Class.forName(target));
                }

                try {
                    String companyId = TargetActClient.getInstance().getCompanyId(this);
                    // these companies open the target with FLAG_ACTIVITY_CLEAR_TOP
                    if (null != companyId && (companyId.equals("<COMPANY_ID_1>") || companyId.equals("<COMPANY_ID_2>"))) {
                        // setFlags replaces all flags, so these opens carry only CLEAR_TOP.
                        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }

                    openIntent.putExtra("__push_body", pushBody);
                    // Each kvs entry becomes a String extra; a JSONException stops the copy
                    // partway, but the intent is still launched below.
                    Iterator<String> keys = extras.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        openIntent.putExtra(key, extras.getString(key));
                    }
                } catch (JSONException e) {
                }

                openIntent.putExtra("__nordalia", true);
                this.startActivity(openIntent);
            } catch (JSONException e) {
                // Malformed kvs or carousel JSON is only logged: no error event is tracked and
                // nothing is opened.
                TargetActClient.logDebugWithError(this, "JSONException:", "eror parsing", e);
            } catch (ClassNotFoundException e) {
                // Raised by Class.forName for an unknown activity class and tracked as a push-open
                // error with device details.
                TargetActClient.logDebugWithError(this, "PushClient", "Unable to open activity", e);
                JSONObject errorProperties = new JSONObject();

                try {
                    errorProperties.put("error", "ClassNotFound");
                    errorProperties.put("run_id", runId);
                    errorProperties.put("trace_id", traceId);
                    errorProperties.put("device_make", Build.MANUFACTURER);
                    errorProperties.put("device_model", Build.MODEL);
                } catch (JSONException e1) {
                }

                TargetActClient.getInstance().trackEvent("^push open error - " + trigId, errorProperties);
            } catch (ActivityNotFoundException e) {
                // Raised by startActivity when no activity handles the intent, e.g. a URI scheme
                // nothing is registered for.
                TargetActClient.logDebugWithError(this, "PushClient", "Unable to open activity", e);
                JSONObject errorProperties = new JSONObject();

                try {
                    errorProperties.put("error", "ActivityNotFound");
                    errorProperties.put("run_id", runId);
                    errorProperties.put("trace_id", traceId);
                    errorProperties.put("device_make", Build.MANUFACTURER);
                    errorProperties.put("device_model", Build.MODEL);
                } catch (JSONException e1) {
                }

                TargetActClient.getInstance().trackEvent("^push open error - " + trigId, errorProperties);
            } catch (AbortException e) {
            }
        } catch (Exception e) {
            // trig_id may be absent, so the event name falls back to the literal null.
            String trigId = intent.getStringExtra("trig_id");
            this.reportError(intent, e, "^push open error - " + (trigId == null ? "null" : trigId));
        }

    }

}
