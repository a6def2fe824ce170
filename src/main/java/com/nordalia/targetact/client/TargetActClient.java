/*
 * Singleton client that queues analytics messages, resolves a visitor identity and shows pushed or
 * in-app notifications. The first initWithIdsAndSession call builds the shared state (application
 * context, preferences, message deque, server hosts, timeouts) and must precede every method that
 * touches messageQueue or prefs. It then starts a visitor thread, and the thread it creates next
 * is started by fetchVisitorInfo only after visitor info is stored. Producers (pushProperty,
 * identify, queueEvent) add prefixed strings to the deque under its monitor and notify a waiting
 * consumer. Static lifecycle callbacks keep activityRef and topActivity pointing at the resumed
 * activity, which showMobileNotification uses to run launchers on the UI thread.
 */
package com.nordalia.targetact.client;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Window;

import com.nordalia.targetact.client.pushamplify.PushAmplifyClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetActClient {

    /**
     * Monitor used when onActivityDestroyed clears activityRef and when showMobileNotification
     * copies activityRef into topActivity; onActivityResumed writes both without it.
     */
    private static final Object lock = new Object();
    /**
     * Most recently known activity, held weakly: set by the first init when given an Activity and
     * on every resume, and cleared on destroy only when it still refers to the destroyed activity.
     */
    static WeakReference<Activity> activityRef;
    private static ShakeDetector sensorListener;
    private static final TargetActClient instance = new TargetActClient();
    /**
     * Null until the first isDevelopment call, which caches the NORDALIA_DEVEL result for the
     * whole process.
     */
    private static Boolean devMode = null;
    /**
     * Null until the first initSensors call; once computed, the value is never recomputed.
     */
    private static Boolean adbMotionEnabled = null;
    /**
     * Images downloaded for notification styles "1" to "3", stored under the key placed in the
     * notification bundle as "image_key" so the launcher can fetch the bitmap by that key.
     */
    public static HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    private static SensorManager sensorManager = null;
    /**
     * Both timeouts stay 0 until init reads metadata; HttpURLConnection treats 0 as no timeout, so
     * with the key absent httpGet waits without limit.
     */
    private static int connectTimeout = 0;
    private static int readTimeout = 0;

    /**
     * A labelRes of 0 means the label was given as a literal string, so nonLocalizedLabel is used;
     * otherwise the string resource is resolved for the current locale.
     */
    public static String getAppLabel(Context pContext) {
        ApplicationInfo lApplicationInfo = null;
        lApplicationInfo = pContext.getApplicationInfo();
        int lStringId = lApplicationInfo.labelRes;
        return lStringId == 0 ? lApplicationInfo.nonLocalizedLabel.toString() : pContext.getString(lStringId);
    }

    /**
     * Returns null when the manifest has no meta-data bundle, the key is missing or the package
     * lookup fails, so callers treat null as "not configured".
     */
    static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return null;
    }

    /**
     * Logs only when NORDALIA_DEVEL equals "yes"; the first context passed decides this for the
     * whole process.
     */
    static void logDebug(Context ctx, String tag, String msg) {
        if (isDevelopment(ctx))
            Log.d(tag, msg);
    }

    static void logDebugWithError(Context ctx, String tag, String msg, Throwable e) {
        if (isDevelopment(ctx))
            Log.d(tag, msg, e);
    }

    /**
     * Created by init but not started there; fetchVisitorInfo starts it after visitor info is
     * stored, and a Thread can be started only once.
     */
    private Thread sessionThread;
    /**
     * Started at the end of the first init; isBusy reports true while it is alive.
     */
    private Thread initThread;
    Context context;
    /**
     * Shared between producers and the consumer thread; every add in this class happens inside
     * synchronized(messageQueue) and is followed by notify, which wakes one thread waiting on the
     * deque.
     */
    Deque<String> messageQueue;
    SharedPreferences prefs;
    protected String visitorId;
    /**
     * True when no visitor id was stored before this run; fetchVisitorInfo sends its negation as
     * "repeat".
     */
    private boolean newVisitor;
    Activity topActivity = null;
    /**
     * Three characters of a random UUID, fixed for the life of this singleton and sent as the "t"
     * query parameter on every httpGet.
     */
    private final String requestTag = UUID.randomUUID().toString().substring(0, 3);

    private boolean isDev = false;
    private boolean initialized = false;
    private boolean visitorReady = false;
    /**
     * Tri-state cache: -1 not yet checked, 1 push enabled, 0 disabled; isPushEnabled computes it
     * once from PUSHAMPLIFY_APIKEY.
     */
    private int pushState = -1;
    String companyId;
    protected String sessionKey;
    private String beServer;
    private String viServer;
    private String feServer;
    private String gcmSenderId;
    String evbkServer;
    private final int maxRetries = 45;
    /**
     * Doubles on each failed send in enqueueWithBackoff while below 60000 ms; once at or above
     * that, the next value is 60000. A successful send resets it to 100.
     */
    private int retryDelay = 100;// 0.1s
    int connectDefTimeout = 2000;
    private WeakReference<PushCallback> actionListenerRef = null;
    private BundleHandler pushListener = null;
    private VisitorInfoDialog devDialog = null;
    /**
     * Null until the first init stores its startSession argument, so it is always non-null when
     * the already-initialized branch unboxes it.
     */
    private Boolean sessionStarted = null;

    protected TargetActClient() {
    }

    /**
     * Held weakly: custom actions and push messages reach the listener while the app keeps it.
     */
    public void setActionListener(PushCallback listener) {
        actionListenerRef = new WeakReference<PushCallback>(listener);
    }

    public void setPushListener(BundleHandler listener) {
        pushListener = listener;
    }

    /**
     * Dispatches on the action's "r" field: "show_notif" only logs, "show_mobile_notif" reads
     * args.mnid and args.mobile_notif, and "custom_action" forwards the args object as a JSON
     * string to the listener while it is still held. Unknown names do nothing; a missing key
     * raises JSONException, which is logged and the action is dropped.
     */
    void processAction(String trig_id, JSONObject action, JSONObject trigger) {
        try {
            String action_name = action.getString("r");
            if (action_name.equals("show_notif")) {
                String nid = action.getJSONObject("args").getString("nid");
                String notif = action.getJSONObject("args").getString("notif");
                showWebNotification(trig_id, nid, notif);
            } else if (action_name.equals("show_mobile_notif")) {
                String mnid = action.getJSONObject("args").getString("mnid");
                JSONObject mobile_notif = action.getJSONObject("args").getJSONObject("mobile_notif");
                showMobileNotification(trig_id, mnid, mobile_notif);
            } else if (action_name.equals("custom_action") && actionListenerRef != null && actionListenerRef.get() != null) {
                actionListenerRef.get().onPushEvent(action.getJSONObject("args").toString());
            }
        } catch (JSONException e) {
            logDebugWithError(context, "NordaliaClient", "Error processing action", e);
        }

    }

    private void showWebNotification(String trig_id, final String nid, final String notif) {
        logDebug(context, "NordaliaClient", "Showing web notif not supported");

    }

    /**
     * Styles "1", "2" and "3" first download the image from "iurl" on the calling thread, so this
     * method does network I/O before any UI work. Launchers are posted to the activity's UI
     * thread: "0" modal, "1" image, "2" or "3" strip, "4" web view; any other value shows nothing.
     * Any failure, including the download, is sent as an event named with the trigger id.
     */
    private void showMobileNotification(final String trig_id, final String mnid, JSONObject mobile_notif) {
        Log.i("NordaliaClient", "Show mobile notif " + trig_id + " " + mnid + " " + mobile_notif.toString());
        try {
            Bundle msgBundle = new Bundle();
            msgBundle.putString("mobile_notif", mobile_notif.toString());
            msgBundle.putString("trig_id", trig_id);
            MobileNotificationManager mobileNotificationManager = new MobileNotificationManager();

            final String nst = mobile_notif.getString("nst");
            if(nst.equals("1") || nst.equals("2") || nst.equals("3"))
            {
                URL aURLForImage = new URL(mobile_notif.getString("iurl"));
                InputStream in = aURLForImage.openStream();
                Bitmap b = BitmapFactory.decodeStream(in);
                in.close();
                // Cache key is the current millis followed by a random number below 10000,
                // unpadded; for example millis 1234 and random 56 give "123456".
                String key = String.valueOf(System.currentTimeMillis()) + String.valueOf((new Random()).nextInt(10000));
                msgBundle.putString("image_key", key);
                bitmapCache.put(key, b);
            }


            // topActivity is refreshed under lock when the weak reference is live. Otherwise the
            // last activity set on resume is used.
            if (activityRef != null && activityRef.get() != null) {
                Log.i("NordaliaClient", "Using activity '" + activityRef.get().getPackageName() + "." + activityRef.get().getLocalClassName() + "' to show in-app notification");
                synchronized (lock) {
                    topActivity = activityRef.get();
                }
            } else {
                logDebug(context, "NordaliaClient", "TAC client may not be initialized with base activity or application context!");
            }

            // With no live activity and no activity recorded on a previous resume, nothing can
            // host the dialog, so an error event is queued instead.
            if (topActivity != null) {
                if (nst.equals("0")) {
                    Log.i("NordaliaClient", "Starting modalNotification Dialog");
                    topActivity.runOnUiThread(new ModalNotificationLauncher(this, mobileNotificationManager, msgBundle, trig_id));
                } else if (nst.equals("1")) {
                    Log.i("NordaliaClient", "Starting inAppImageNotification Dialog");
                    topActivity.runOnUiThread(new ImageNotificationLauncher(this, mobileNotificationManager, msgBundle, trig_id));
                } else if (nst.equals("2") || nst.equals("3")) {
                    Log.i("NordaliaClient", "Starting inAppStripNotification Dialog");
                    topActivity.runOnUiThread(new StripNotificationLauncher(this, mobileNotificationManager, msgBundle, trig_id));
                } else if (nst.equals("4")) {
                    Log.i("NordaliaClient", "Starting webview based notifications");
                    topActivity.runOnUiThread(new WebViewNotificationLauncher(this, mobileNotificationManager, msgBundle, trig_id));
                }
            } else {
                reportError("^mobile notif launching error - " + trig_id, "_topActivity is not registered");
                logDebug(context, "NordaliaClient", "No top activity, not showing in-app notification");
            }
        } catch (Throwable t) {
            reportError("^mobile notif launching error - " + trig_id, t.getMessage());
            Log.i("NordaliaClient", "Error in launching in-app notification activity", t);
        }
    }


    /**
     * getCompanyId throws AbortException before any state is touched when NORDALIA_COMPANY_ID is
     * missing, so a failed call leaves the client uninitialized.
     */
    public void init(Context ctx, boolean startSession) throws AbortException {
        trackEventWithContext(getCompanyId(ctx), ctx, startSession);
    }


    /**
     * With push enabled and a non-empty "_gmg_device_map", the map is looked up by this device's
     * id: a non-empty message id is handled only the first time it is seen, an empty one is
     * handled directly. If the map has no entry for this device, JSONObject.get throws, device_id
     * is already set, and the finally block skips the message. Whenever device_id stays null (push
     * disabled, no map or an empty map), finally handles the bundle exactly once.
     */
    public void handlePushBundle(Bundle data) {
        PushNotificationHandler pnh = new PushNotificationHandler(this.context);
        data.putString("device", "android_fcm");
        String device_id = null;
        try {
            if (isPushEnabled() && data.getString("_gmg_device_map") != null && new JSONObject(data.getString("_gmg_device_map")).length() > 0) {
                device_id = PushAmplifyClient.getDeviceId(this.context);
                JSONObject _deviceMap = new JSONObject(data.getString("_gmg_device_map"));
                // Example: map {"d1":"m9"} on device "d1" marks "m9" received and handles it; a
                // second delivery of "m9" is dropped.
                String message_id = (String) _deviceMap.get(device_id);
                if (message_id != null && !message_id.equalsIgnoreCase("")) {
                    if (!PushAmplifyClient.isPushReceived(this.context, message_id)) {
                        PushAmplifyClient.markReceived(this.context, message_id);

                        logDebug(context, "NordaliaClient", data.toString());
                        pnh.handlePush(data);

                    }
                } else {
                    pnh.handlePush(data);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            logDebug(context, "NordaliaClient", data.toString());
            if (device_id==null)
                pnh.handlePush(data);

        }
    }

    /**
     * Copies the FCM data map into a Bundle, adds the FCM message id, then applies the same
     * device-map filtering and fallback as handlePushBundle.
     */
    public void handleFcmMessage(RemoteMessage msg) {
        PushNotificationHandler pnh = new PushNotificationHandler(this.context);
        Bundle data = new Bundle();
        data.putString("device", "android_fcm");

        for (Object key : msg.getData().keySet()) {
            String value = msg.getData().get(key);
            if (value == null) {
                data.putString(String.valueOf(key), null);
            } else {
                data.putString(String.valueOf(key), value);
            }
        }
        data.putString("message_id", msg.getMessageId());
        String device_id = null;

        try {
            if (isPushEnabled() && (data.getString("_gmg_device_map") != null) && new JSONObject(data.getString("_gmg_device_map")).length() > 0) {
                device_id = PushAmplifyClient.getDeviceId(this.context);
                JSONObject _deviceMap = new JSONObject(data.getString("_gmg_device_map"));
                String message_id = (String) _deviceMap.get(device_id);
                if (message_id != null && !message_id.equalsIgnoreCase("")) {
                    if (!PushAmplifyClient.isPushReceived(this.context, message_id)) {
                        PushAmplifyClient.markReceived(this.context, message_id);

                        logDebug(context, "NordaliaClient", data.toString());
                        pnh.handlePush(data);

                    }
                } else {
                    pnh.handlePush(data);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            logDebug(context, "NordaliaClient", data.toString());
            if (device_id==null)
                pnh.handlePush(data);

        }
    }

    /**
     * Uses the front-end host from metadata and always starts a session, through initWithIds.
     */
    public void trackEventForContext(String company_id, Context ctx) {
        initWithIds(company_id, getFeServer(ctx), ctx);
    }


    public void trackEventWithContext(String company_id, Context ctx, boolean startSession) {
        initWithIdsAndSession(company_id, getFeServer(ctx), ctx, startSession);
    }

    /**
     * The message is "v" followed by the URL-safe, unwrapped Base64 of the JSON array [name,
     * value]; the value goes in as given, so a JSONObject or number keeps its JSON type. Requires
     * init, since messageQueue is null before it.
     */
    public void pushProperty(String name, Object value) {
        logDebug(context, "NordaliaClient", "Pushing property '" + name + "' with val '" + value + "'");
        JSONArray j = new JSONArray();
        j.put(name);
        j.put(value);
        synchronized (messageQueue) {
            messageQueue.add("v" + Base64.encodeToString(j.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
            messageQueue.notify();
        }
    }

    /**
     * Goes through the singleton's trackEvent, so the error is queued at the tail like any other
     * event; it is dropped only if building the JSON fails.
     */
    protected void reportError(String event, String error) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("error", error);
            getInstance().trackEvent(event, jobj);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    private static Sensor sensor;
    private static final String viKey = "vid";

    /**
     * Shows only when developer options are enabled on the device and the activity is still alive.
     * Any dialog already showing is dismissed first, so at most one is tracked. A missing company
     * id throws AbortException, which is caught, and then no dialog is shown.
     */
    void showDevDialog(WeakReference<Activity> activityRef) {
        if ((Settings.Secure.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1)) {
            if (activityRef == null || activityRef.get() == null)
                return;
            try {
                String vid = this.prefs.getString(viKey, null);
                if (devDialog != null && devDialog.isShowing())
                    devDialog.dismiss();
                devDialog = new VisitorInfoDialog(activityRef, vid, getPushDeviceId(), getCompanyId(context), getAppLabel(context),
                        context.getResources().getString(R.string.sdk_version), getAppVersionName(context));
                devDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                devDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                devDialog.setCancelable(true);
                devDialog.show();

            } catch (AbortException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The motion flag is computed once per process. It needs ADB enabled and NORDALIA_MOTION_EVENT
     * equal to "yes", ignoring case. The listener is registered later, in onActivityResumed.
     */
    private void initSensors(WeakReference<Activity> activityRef) {
        if (adbMotionEnabled == null)
            adbMotionEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1 && getMetaData(context, "NORDALIA_MOTION_EVENT") != null && getMetaData(context, "NORDALIA_MOTION_EVENT").equalsIgnoreCase("yes");
        if (!adbMotionEnabled || activityRef == null || activityRef.get() == null)
            return;
        // ShakeDetector initialization
        if (sensorManager == null)
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is cached statically until onActivityStopped clears it, so a resume
        // after a stop looks it up again.
        if (sensor == null) sensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A new detector is built on each call; onActivityResumed registers it right after this
        // method returns.
        sensorListener = new ShakeDetector();
        logDebug(context, "NordaliaClient", " :::  Sensor inited");
        sensorListener.setListener(new DevDialogShakeListener(this, activityRef));
    }

    /**
     * When sent is false, the message goes back to the head of the queue, so it is retried before
     * anything queued later, and the calling thread sleeps. Starting at 100 ms, the delay doubles
     * after each such call. When sent is true, the delay resets to 100 ms.
     */
    void enqueueWithBackoff(boolean sent, String msg) {
        if (!sent) {
            try {
                synchronized (messageQueue) {
                    messageQueue.addFirst(msg);
                }
                Log.d("NordaliaClient", " sleep time: " + retryDelay);
                Thread.sleep(retryDelay);
                // If the sleep is interrupted, the message is already back at the head but this
                // doubling is skipped, so the delay stays as it was.
                retryDelay = retryDelay < 60000 ? 2 * retryDelay : 60000;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            retryDelay = 100;
        }
    }


    public static void evictBitmaps(String traceId) {
        PushNotificationHandler.evictBitmaps(traceId);
    }


    /**
     * Loops until visitor info is fetched and stored, then starts the event thread, the push token
     * upload and the push device id upload, and returns. No network, an empty body, or an IO or
     * JSON error leads to a sleep of backoff × 100 ms, with backoff doubling up to 32: 100, 200,
     * 400, 800, 1600, 3200, 3200 ms and so on. Any other throwable is rethrown after one such
     * sleep and ends the loop.
     */
    private void fetchVisitorInfo(boolean startSession) {
        int backoff = 1;
        while (true) {
            try {
                try {
                    if (isNetworkAvailable()) {
                        // Built from the scheme field and the VI host from metadata; httpGet
                        // appends the "t" tag.
                        String url = "" + scheme + "://" + viServer + "/vi/";
                        JSONObject httpResponse = httpGet(url);
                        String vis = httpResponse.getString("response");
                        if (vis != null && !vis.isEmpty()) {
                            logDebug(context, "NordaliaClient", "Got visitor info");
                            JSONObject v = new JSONObject(vis);
                            v.put("referrer", "(none)");
                            // "repeat" is true only when a visitor id was already stored.
                            v.put("repeat", !newVisitor);
                            String appName = "Android App";
                            String baseAppName;
                            try {
                                String packageName = context.getPackageName();
                                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
                                baseAppName = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
                                // For example, a label "Shop" and versionName "2.1" give "Shop
                                // 2.1"; on lookup failure the browser stays "Android App".
                                appName = baseAppName + " " + info.versionName;
                            } catch (PackageManager.NameNotFoundException e) {
                                baseAppName = "Android App";
                            }

                            v.put("browser", appName);
                            v.put("base browser", baseAppName);
                            String osName = "Android " + Build.VERSION.RELEASE;
                            v.put("OS", osName);
                            v.put("base OS", "Android");
                            v.put("device_make", Build.MANUFACTURER);
                            v.put("device_model", Build.MODEL);
                            try {
                                // The country is the second ", "-separated part of "location": "X,
                                // Y" gives "Y". With no ", " the index fails and "?,?,?" is
                                // stored. A missing "location" throws JSONException, which the
                                // outer catch handles, so the whole fetch is retried.
                                v.put("country", v.getString("location").split(", ")[1]);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                v.put("country", "?,?,?");
                            }

                            SharedPreferences.Editor edit = this.prefs.edit();
                            // Stored so a later init with startSession true can rebuild "started
                            // session" without a network call.
                            edit.putString("vis_info", v.toString());
                            edit.commit();
                            if (startSession) {
                                // Put at the head so the session start is sent before events
                                // queued while the visitor was being resolved.
                                queueEvent("started session", v, true);
                            }
                            // The return below means each call of this method starts the thread at
                            // most once; starting it a second time would throw
                            // IllegalThreadStateException.
                            sessionThread.start();
                            fetchPushToken();
                            sendPushDeviceId();

                            return;
                        } else {
                            logDebug(context, "NordaliaClient", "Received invalid visitor properties");
                        }
                    }
                } catch (IOException e) {
                    logDebugWithError(context, "NordaliaClient", "Error getting visitor info", e);
                } catch (JSONException e) {
                    logDebugWithError(context, "NordaliaClient", "Error parsing visitor info", e);
                } catch (Throwable t) {
                    // Wait before passing on an unexpected failure.
                    try {
                        Thread.sleep(backoff * 100);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    throw t;
                }
                // Reached after a failed or skipped attempt; an interrupt during this sleep skips
                // the doubling below, so the next wait repeats the same backoff.
                Thread.sleep(backoff * 100);
                backoff = backoff < 32 ? 2 * backoff : 32;
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * False on any null or whitespace-only element; an empty array passes and returns true.
     */
    private boolean allNonEmpty(String[] args) {
        for (int i = 0; i < args.length; ++i) {
            if (args[i] == null || args[i].trim().equalsIgnoreCase(""))
                return false;
        }
        return true;
    }

    /**
     * Returns {"code", "response"}, with the body lines joined with no separator, so "ab\ncd"
     * comes back as "abcd". Any IOException, including getInputStream failing on an HTTP error
     * status, is rethrown to the caller. Any other exception yields a response built from the
     * error stream, with code -1 if no status was read. The stream and connection are released in
     * every case.
     */
    JSONObject httpGet(String url) throws IOException {
        JSONObject response = new JSONObject();
        int responseCode = -1;
        HttpURLConnection urlConn = null;
        InputStream is = null;
        try {
            Uri.Builder uri_builder = Uri.parse(url).buildUpon();
            uri_builder.appendQueryParameter("t", requestTag);
            url = uri_builder.build().toString();

            logDebug(context, "NordaliaClient", "Url call: " + url);
            URL u = new URL(url);
            urlConn = (HttpURLConnection) u.openConnection();

            urlConn.setRequestMethod("GET");
            urlConn.setDoInput(true);
            // URLs containing this fixed /pm/ endpoint keep the connection's default timeouts; all
            // others get the values read from metadata.
            if (!url.contains("https://evbk.nordalia.com/pm/")) {
                urlConn.setConnectTimeout(connectTimeout);
                urlConn.setReadTimeout(readTimeout);
            }
            responseCode = urlConn.getResponseCode();
            is = urlConn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String s;
            StringBuilder contents = new StringBuilder();
            while ((s = br.readLine()) != null) {
                contents.append(s);
            }
            try {
                response.put("code", responseCode);
                response.put("response", contents.toString());
            } catch (JSONException e) {
                logDebug(context, "NordaliaClient", "Json exception in _make_http_get " + e);
            }
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw e;
            }
            try {
                StringBuilder contents = new StringBuilder();
                if (urlConn != null) {
                    InputStream es = urlConn.getErrorStream();
                    if (es != null) {
                        BufferedReader br = new BufferedReader(new InputStreamReader(es));
                        String s;
                        while ((s = br.readLine()) != null) {
                            contents.append(s);
                        }
                    }
                }
                response.put("code", responseCode);
                response.put("response", contents.toString());
                logDebugWithError(context, "NordaliaClient", "Exception in _make_http_get ", e);
            } catch (JSONException err) {
                logDebugWithError(context, "NordaliaClient", "Json exception in _make_http_get ", err);
            } catch (Exception err) {
                logDebugWithError(context, "NordaliaClient", "Exception in _make_http_get ", err);
            }

        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            if (urlConn != null)
                try {
                    urlConn.disconnect();
                } catch (Exception ignore) {
                }
        }
        return response;
    }

    /**
     * Eager singleton created at class load; the protected constructor lets subclasses exist but
     * all shown code goes through this instance.
     */
    public static TargetActClient getInstance() {
        return instance;
    }

    private String getAppVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Returns -12345 when the package lookup fails; getPushRegId compares against whatever this
     * returns, so that value is also stored with a token.
     */
    private int getAppVersionCode() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -12345;
        }

    }

    /**
     * Only the exact, case-sensitive value "yes" enables logging, unlike getIsDev, which also
     * accepts "true" and "1".
     */
    private static boolean isDevelopment(Context ctx) {
        if (devMode != null)
            return devMode;
        String isDev = getMetaData(ctx, "NORDALIA_DEVEL");
        devMode = isDev != null && isDev.equals("yes");
        return devMode;
    }


    /**
     * Null whenever push is disabled, so callers can test for null instead of checking the push
     * key.
     */
    final String getPushDeviceId() {
        return isPushEnabled() ? PushAmplifyClient.getDeviceId(this.context) : null;
    }

    /**
     * Performs a blocking socket connect, so it must run off the main thread, which Android
     * forbids from network I/O. Both the logged expression and the return value call
     * canReachServer, so each call can open two probe connections of up to 1500 ms each.
     */
    final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        logDebug(context, "NordaliaClient", ": isNetworkAvailable : " + (activeNetworkInfo != null && activeNetworkInfo.isConnected() && canReachServer()));
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && canReachServer();
    }

    /**
     * Any IOException, including a timeout after 1500 ms, counts as unreachable.
     */
    private boolean canReachServer() {
        boolean isSocketAvailable = false;
        try {

            Socket sock = new Socket();
            sock.connect(reachabilityAddress(), 1500);
            sock.close();
            logDebug(context, "NordaliaClient", ": isNetworkAvailable : for socket" + true);
            isSocketAvailable = true;
        } catch (IOException e) {
            logDebugWithError(context, "NordaliaClient", ": isNetworkAvailable : for socket" + false, e);
        }
        return isSocketAvailable;
    }

    /**
     * The address that reachability probes connect to: port 53 of a public DNS address, unless the
     * system properties nordalia.reachability.host and .port point them elsewhere.
     */
    public static InetSocketAddress reachabilityAddress() {
        return new InetSocketAddress(System.getProperty("nordalia.reachability.host", "8.8.8.8"),
                Integer.getInteger("nordalia.reachability.port", 53));
    }

    /**
     * The first call reads PUSHAMPLIFY_APIKEY; a missing or empty key caches 0, so push stays off
     * for the rest of the process.
     */
    private boolean isPushEnabled() {
        if (pushState == 1)
            return true;
        else if (pushState == 0)
            return false;
        String pushAppKey = getMetaData(context, "PUSHAMPLIFY_APIKEY");
        pushState = (pushAppKey != null && !pushAppKey.equalsIgnoreCase("")) ? 1 : 0;
        if (pushState != 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The poller runs unless NORDALIA_INAPP_NOTIF equals "no", ignoring case.
     */
    final void startNotificationThread() {
        // Every call starts a new poller thread; fetchVisitorId calls it once per visitor
        // resolution.
        if (!(getMetaData(context, "NORDALIA_INAPP_NOTIF") != null && getMetaData(context, "NORDALIA_INAPP_NOTIF").equalsIgnoreCase("no"))) {
            new PendingMessagePoller(this).start();
        }
    }

    /**
     * Events use the "e" prefix with the same encoding as properties. atHead puts the event at the
     * head instead of the tail.
     */
    void queueEvent(String ev, JSONObject props, boolean atHead) {
        logDebug(context, "NordaliaClient", "Pushing event '" + ev + "' with json " + props.toString());
        JSONArray j = new JSONArray();
        j.put(ev);
        j.put(props);
        synchronized (messageQueue) {
            if (!atHead)
                messageQueue.add("e" + Base64.encodeToString(j.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
            else
                messageQueue.addFirst("e" + Base64.encodeToString(j.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
            messageQueue.notify();
        }
    }

    /**
     * Runs on the visitor thread. It picks a new session key, then loads the stored "vid" or
     * fetches a new one from the events host until one arrives. After that it starts the
     * notification poller and blocks in fetchVisitorInfo until visitor info is stored;
     * visitorReady becomes true only after both have succeeded.
     */
    protected void fetchVisitorId(boolean startSession) {

        // Millis followed by a random number below 10000, unpadded: millis 5000 and random 7 give
        // "50007".
        sessionKey = String.valueOf(System.currentTimeMillis()) + String.valueOf((new Random()).nextInt(10000));
        logDebug(context, "NordaliaClient", "Getting visitor id");
        String visitorId = prefs.getString("vid", null);
        if (visitorId == null || visitorId.trim().equalsIgnoreCase("")) {
            newVisitor = true;
            int backoff = 1;
            boolean fetchedVid = false;
            while (true) {
                try {
                    if (isNetworkAvailable()) {
                        String url = "" + scheme + "://" + evbkServer + "/nv/";
                        JSONObject response = httpGet(url);
                        visitorId = response.getString("response");
                        // Only a body of exactly 16 characters is accepted as an id; anything
                        // else, such as an error page, leads to a retry.
                        if (visitorId != null && visitorId.length() == 16) {
                            prefs.edit().putString(viKey, visitorId).commit();
                            // The local variable shadows the field, so the field must be named
                            // explicitly to hold the new id.
                            TargetActClient.this.visitorId = visitorId;
                            logDebug(context, "NordaliaClient", "New visitor, visitor id: " + visitorId);
                            fetchedVid = true;
                        }
                    }
                } catch (IOException e) {
                    logDebugWithError(context, "NordaliaClient", "Error getting new visitor id", e);
                } catch (JSONException e) {
                    logDebugWithError(context, "NordaliaClient", "Error getting new visitor id: Json exception: ", e);
                } finally {
                    // Stop once a visitor id is stored, otherwise wait before the next attempt.
                    if (fetchedVid)
                        break;
                    try {
                        logDebug(context, "NordaliaClient", "Retry getting vid after: " + String.valueOf(backoff));
                        // Waits 1 s, 2 s, 4 s and so on, doubling after each failed attempt.
                        Thread.sleep(backoff * 1000);
                    } catch (InterruptedException e1) {
                        logDebugWithError(context, "NordaliaClient", "Interrupt exception", e1);
                    }
                }
                backoff = backoff * 2;
            }



        } else {
            newVisitor = false;
            this.visitorId = visitorId;
            logDebug(context, "NordaliaClient", "Visitor id: " + visitorId);
        }

        startNotificationThread();

        fetchVisitorInfo(startSession);
        visitorReady = true;

    }

    /**
     * Throws ClientException when any argument is null or blank. Unlike "v" and "e" messages, the
     * "i" message carries the raw JSON array without Base64: {"a","b"} becomes i["a","b"].
     */
    public void identify(String args[]) throws ClientException {

        if (!allNonEmpty(args))
            throw new ClientException();


        JSONArray j = new JSONArray(Arrays.asList(args));
        logDebug(context, "NordaliaClient", "Identify as " + j);
        synchronized (messageQueue) {
            messageQueue.add("i" + j.toString());
            messageQueue.notify();
        }

    }

    /**
     * Reads the "channel_data" JSON map; invalid stored JSON propagates as JSONException to the
     * caller.
     */
    protected boolean hasChannel(String id) throws JSONException {
        String channels = prefs.getString("channel_data", "");
        if (channels != null && !channels.equalsIgnoreCase("")) {
            JSONObject jo = new JSONObject(channels);
            if (jo.length() > 0) {
                return jo.has(id);
            }
        }
        return false;
    }

    /**
     * Keeps at most 25 tracked channel ids with last-use times. Adding a 26th evicts the entry
     * with the oldest time and deletes its system channel, so the map is back to 25. After saving,
     * system channels whose id contains "nordalia_" but are no longer tracked are deleted as well.
     * Returns true only for a new id; a known id changes nothing and returns false.
     */
    protected boolean registerChannel(String id, NotificationManager notificationManager) {
        HashMap<String, Long> hm = loadChannelMap();
        if (!hm.containsKey(id)) {
            hm.put(id, System.currentTimeMillis());
            if (hm.size() > 25) {
                Map.Entry<String, Long> min_entry = null;
                for (Map.Entry<String, Long> entry : hm.entrySet()) {
                    if (min_entry == null || min_entry.getValue() > entry.getValue())
                        min_entry = entry;
                }
                final String nid = min_entry.getKey();
                notificationManager.deleteNotificationChannel(nid);
                hm.remove(nid);
            }
            prefs.edit().putString("channel_data", new JSONObject(hm).toString()).commit();
            // System channels whose id contains "nordalia_" and that are not in the map are
            // deleted. Other app channels are left untouched.
            for (NotificationChannel nc : notificationManager.getNotificationChannels()) {
                if (!hm.containsKey(nc.getId())) {
                    if (nc.getId().contains("nordalia_"))
                        notificationManager.deleteNotificationChannel(nc.getId());
                }
            }
            return true;
        }

        return false;
    }


    /**
     * Bundle.getInt yields 0 when the key is absent or not an integer, so 0 is both the default
     * and the error value.
     */
    int getMetaDataInt(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getInt(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
        return 0;
    }

    /**
     * Scheme used to build the visitor-info and new-visitor URLs.
     */
    String scheme = "https";

    /**
     * Each host getter returns its manifest meta-data value when present and a built-in host
     * otherwise; an empty string in the manifest is returned as is.
     */
    String getBeServer(Context context) {
        String beserver = getMetaData(context, "NORDALIA_BESERVER");
        if (beserver == null) {
            return "www.gsecondscreen.com";
        } else {
            return beserver;
        }
    }

    String getViServer(Context context) {
        String viserver = getMetaData(context, "NORDALIA_VISERVER");
        if (viserver == null) {
            return "ae.gsecondscreen.com";
        } else {
            return viserver;
        }
    }

    String getFeServer(Context context) {
        String feserver = getMetaData(context, "NORDALIA_FESERVER");
        if (feserver == null) {
            return "cdn-jp.gsecondscreen.com";
        } else {
            return feserver;
        }
    }

    /**
     * Host used for the new-visitor request in fetchVisitorId.
     */
    String getEvbkServer(Context context) {
        String evbkserver = getMetaData(context, "NORDALIA_EVBKSERVER");
        if (evbkserver == null) {
            return "evbk.nordalia.com";
        } else {
            return evbkserver;
        }
    }

    /**
     * Case-insensitive "true", "1" or "yes" counts as dev; anything else, including a missing key,
     * does not.
     */
    Boolean getIsDev(Context context) {
        String isDev = getMetaData(context,
                "NORDALIA_ISDEV");
        if (isDev != null
                && (isDev.equalsIgnoreCase("true") || isDev.equalsIgnoreCase("1") || isDev.equalsIgnoreCase("yes"))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The integer flags are rewritten as "true" or "false" strings before handling; Bundle.getInt
     * returns 0 when a key is absent or not an int, which gives "false". The push listener, if
     * set, sees the same rewritten bundle after the handler.
     */
    public void handleAndroidPaBundle(Bundle bundle) {
        PushNotificationHandler pnh = new PushNotificationHandler(context);
        bundle.putString("device", "android_pa");
        boolean __nordalia = (bundle.getInt("__nordalia") == 1);
        boolean isSilent = (bundle.getInt("is_silent") == 1);
        bundle.putString("__nordalia", String.valueOf(__nordalia));
        bundle.putString("is_silent", String.valueOf(isSilent));
        pnh.handlePush(bundle);
        if (pushListener != null)
            pushListener.handleBundle(bundle);
    }

    /**
     * True whenever a "__nordalia" key is present, whatever its value.
     */
    public boolean isNordaliaMessage(RemoteMessage message) {
        Object data_packet = message.getData().get("__nordalia");
        return data_packet != null;
    }

    /**
     * Throws AbortException when NORDALIA_COMPANY_ID is absent, which is how init aborts before
     * any setup.
     */
    String getCompanyId(final Context context) throws AbortException {
        String cid = getMetaData(context, "NORDALIA_COMPANY_ID");
        if (cid == null) {
            throw new AbortException();
        }
        return cid;
    }


    /**
     * Returns the meta-data value minus its first three characters, e.g. "ab:123" gives "123";
     * returns null when the key is absent.
     */
    String getGcmSenderId(Context context) {
        String senderId = getMetaData(context, "NORDALIA_GCM_SENDER_ID");
        if (senderId != null)
            return senderId.substring(3);
        else
            return senderId;
    }

    /**
     * Property name under which the push token is pushed, "_push_regid" when the key is missing or
     * empty.
     */
    String getPushKeyProperty(Context context) {
        String key = getMetaData(context, "NORDALIA_PUSH_KEY_PROPERTY");
        if (key == null || key.equalsIgnoreCase(""))
            return "_push_regid";
        else
            return key;
    }

    /**
     * Preference keys for the stored push token and the app version code it was stored with.
     */
    final String PREF_PUSH_DEVICE_ID = "pushRegId";
    final String PREF_PUSH_VERSION_ID = "appVersion";


    public void notifyActionListener(RemoteMessage remoteMessage) {
        if (actionListenerRef != null && actionListenerRef.get() != null)
            actionListenerRef.get().onPushMessage(remoteMessage);

    }

    /**
     * Stores the token together with the current version code so getPushRegId can ignore it after
     * an app update. It then queues the token as "1:"+token under the configured property, plus
     * the push device id when push is enabled. Blank tokens are ignored. Requires init, since
     * prefs and messageQueue are created there.
     */
    public void onPushTokenReceived(String pushToken) {
        if (pushToken == null || pushToken.trim().equalsIgnoreCase(""))
            return;
        SharedPreferences.Editor prefsEditor = this.prefs.edit();
        int appVersion = this.getAppVersionCode();
        prefsEditor.putString(PREF_PUSH_DEVICE_ID, pushToken);
        prefsEditor.putInt(PREF_PUSH_VERSION_ID, appVersion);
        prefsEditor.commit();
        String push_key_property = getPushKeyProperty(this.context);
        pushProperty(push_key_property, "1:" + pushToken);
        String pushDevId = getPushDeviceId();
        if (pushDevId != null && !pushDevId.equalsIgnoreCase(""))
            pushProperty("_push_pa_devid", pushDevId);
    }

    /**
     * PushAmplifyClient.initialize supplies the device id that is queued as "_push_pa_devid";
     * nothing happens with push disabled.
     */
    public void sendPushDeviceId() {
        if (isPushEnabled()) {
            String device_id = PushAmplifyClient.initialize(this.context);
            getInstance().pushProperty("_push_pa_devid", device_id);
        }
    }

    /**
     * FirebaseInstanceId.getToken returns null until a token has been generated, in which case
     * nothing is sent here.
     */
    public void fetchPushToken() {
        if (FirebaseInstanceId.getInstance().getToken() != null) {
            String pushToken = FirebaseInstanceId.getInstance().getToken();
            if (pushToken != null && !pushToken.trim().equalsIgnoreCase(""))
                onPushTokenReceived(pushToken);
        }
    }

    /**
     * Returns "" when no token is stored, or when the version code stored with it differs from the
     * current one, e.g. stored 7 and now 8. Integer.MIN_VALUE as the default makes a token saved
     * without a version code count as stale.
     */
    public String getPushRegId() {
        System.out.println(prefs.getString(PREF_PUSH_DEVICE_ID, ""));
        String registrationId = prefs.getString(PREF_PUSH_DEVICE_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }

        // Check if app was updated
        int registeredVersion = prefs.getInt(PREF_PUSH_VERSION_ID, Integer.MIN_VALUE);
        int currentVersion = getAppVersionCode();

        if (registeredVersion != currentVersion) {
            return "";
        }

        return registrationId;
    }


    // ------------------------------------------------------------------------
    // Channel Tracker helpers
    // ------------------------------------------------------------------------
    protected HashMap<String, Long> loadChannelMap() {
        // An empty "channel_data" string is not valid JSON, so on first use the exception is
        // logged and an empty map is returned. A non-numeric value stops the loop, and the entries
        // read until then are returned.
        HashMap<String, Long> ret = new HashMap<String, Long>();
        String channels = prefs.getString("channel_data", "");
        try {
            JSONObject jo = new JSONObject(channels);
            if (channels != null) {
                Iterator<String> keys = jo.keys();
                while (keys.hasNext()) {
                    String e = keys.next();
                    Long ts = jo.getLong(e);
                    ret.put(e, ts);
                }
            }
        } catch (JSONException e) {
            logDebugWithError(context, "NordaliaClient", "Error getting channel list", e);
        }
        return ret;
    }

    /**
     * Refreshes the last-use time only for ids already tracked, moving that channel furthest from
     * eviction in registerChannel.
     */
    protected void markChannelUsed(String id) {
        HashMap<String, Long> hm = loadChannelMap();
        if (hm.containsKey(id)) {
            hm.put(id, System.currentTimeMillis());
            prefs.edit().putString("channel_data", new JSONObject(hm).toString()).commit();
        }
    }

    public void initWithCompanyId(Context ctx) throws AbortException {
        trackEventForContext(getCompanyId(ctx), ctx);
    }

    /**
     * Always starts a session; use initWithIdsAndSession to defer it.
     */
    public void initWithIds(String cid, String server, Context ctx) {
        initWithIdsAndSession(cid, server, ctx, true);
    }

    /**
     * Only the first call sets the client up, and it is serialized on this instance. Later calls
     * may attach lifecycle callbacks from an Activity. They may also queue one "started session"
     * rebuilt from the stored "vis_info", but only when the first call passed startSession false.
     */
    public void initWithIdsAndSession(String cid, String server, Context ctx, boolean startSession) {
        synchronized (TargetActClient.this) {
            if (initialized) {
                Log.w("NordaliaClient", "Already inited, skipping init");
                // A later Activity-based init can still attach the callbacks when the first init
                // had a plain context; lifecycleRegistered keeps them from being registered twice.
                if (ctx instanceof Activity && !lifecycleRegistered) {
                    Log.w("NordaliaClient", "Already inited, but resetting top activity");
                    ((Activity) ctx).getApplication().registerActivityLifecycleCallbacks(
                            new ActivityCallbacks(this));
                    activityRef = new WeakReference<Activity>((Activity) ctx);
                    lifecycleRegistered = true;
                }
                // Example: the first init passed false, visitor info has since been stored, and
                // this call passes true, so "started session" is queued at the head once and
                // sessionStarted blocks any repeat.
                if (!sessionStarted && startSession && (prefs != null && prefs.getString("vis_info", null)!= null)) {
                    try {
                        queueEvent("started session", new JSONObject(prefs.getString("vis_info", null)), true);
                        sessionStarted = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            sessionStarted = startSession;

            Log.i("NordaliaClient", "Initializing TargetActClient with company id: " + cid + " " + this);

            // An Activity registers callbacks and becomes activityRef; a Service registers
            // callbacks only; any other context registers nothing, so activity tracking starts
            // only at the next Activity-based init.
            if (ctx instanceof Activity && !lifecycleRegistered) {
                ((Activity) ctx).getApplication().registerActivityLifecycleCallbacks(
                        new ActivityCallbacks(this));
                activityRef = new WeakReference<Activity>((Activity) ctx);
                lifecycleRegistered = true;
            } else if (ctx instanceof Service && !lifecycleRegistered) {
                ((Service) ctx).getApplication().registerActivityLifecycleCallbacks(
                        new ActivityCallbacks(this));
                lifecycleRegistered = true;
            }
            // Stores the application context, so the singleton does not keep the passed Activity
            // or Service alive.
            this.context = ctx.getApplicationContext();
            this.messageQueue = new LinkedList<String>();
            initialized = true;
            this.prefs = this.context.getSharedPreferences("__nordalia", Context.MODE_PRIVATE);
            this.companyId = cid;
            this.beServer = getBeServer(ctx);
            this.viServer = getViServer(ctx);
            this.feServer = server;
            this.isDev = getIsDev(ctx);
            this.gcmSenderId = getGcmSenderId(ctx);
            evbkServer = getEvbkServer(ctx);
            // Connect and read timeouts both come from the same meta-data key.
            connectTimeout = getMetaDataInt(ctx, "NORDALIA_API_CONNECTION_TIMEOUT_IN_MILLIS");
            readTimeout = getMetaDataInt(ctx, "NORDALIA_API_CONNECTION_TIMEOUT_IN_MILLIS");
            // Uses the activityRef set just above or by an earlier resume; with no live activity,
            // sensors wait for onActivityResumed.
            initSensors(activityRef);


            sessionThread = new EventQueueWorker(this);
            initThread = new VisitorIdFetcher(this, startSession);
            initThread.start();
        }


    }

    public void trackEvent(String name, JSONObject properties) {
        queueEvent(name, properties, false);
    }

    /**
     * Methods reach the client through getInstance and the static fields rather than the stored
     * client field.
     */
    static class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
        private TargetActClient client;

        public ActivityCallbacks(TargetActClient targetActClient) {
            this.client = targetActClient;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            logDebug(activity, "NordaliaClient", "created: " + activity.getLocalClassName() + ", " + activity.getPackageName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            logDebug(activity, "NordaliaClient", "destroyed: " + activity.getLocalClassName() + ", " + activity.getPackageName());
            // Cleared only when the reference still points at the destroyed activity, so an
            // activity resumed in the meantime stays current.
            synchronized (lock) {
                if (activityRef != null && activityRef.get() == activity)
                    activityRef = null;
            }

        }

        @Override
        public void onActivityPaused(Activity activity) {
            logDebug(activity, "NordaliaClient", "paused: " + activity.getLocalClassName() + ", " + activity.getPackageName());

            // Drops the detector and manager so the next resume runs initSensors again and
            // registers a fresh listener.
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorListener);
                sensorListener.setListener(null);
                sensorListener = null;
                sensorManager = null;
                logDebug(activity, "NordaliaClient", "paused: " + activity.getLocalClassName() + ", removed the context");

            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The resumed activity becomes both activityRef and topActivity, so notifications
            // target the foreground screen.
            activityRef = new WeakReference<Activity>(activity);
            TargetActClient.getInstance().topActivity = activity;

            logDebug(activity, "NordaliaClient", "resumed: " + activity.getLocalClassName() + ", " + activity.getPackageName());

            if (sensorManager == null)
                TargetActClient.getInstance().initSensors(activityRef);

            if (sensorManager != null)
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_UI);
            // Every resume queues a "viewed_screen" event with the activity's simple class name
            // and the app version code.
            try {
                JSONObject screen_data = new JSONObject();
                screen_data.put("screen_name", activity.getClass().getSimpleName());
                screen_data.put("app_version", TargetActClient.getInstance().getAppVersionCode());
                TargetActClient.getInstance().trackEvent("viewed_screen", screen_data);
            } catch (JSONException e) {
                // For safety.
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            logDebug(activity, "NordaliaClient", "saveinstance: " + activity.getLocalClassName() + ", " + activity.getPackageName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            logDebug(activity, "NordaliaClient", "started: " + activity.getLocalClassName() + ", " + activity.getPackageName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            logDebug(activity, "NordaliaClient", "stopped: " + activity.getLocalClassName() + ", " + activity.getPackageName());

            // Android calls onPause before onStop, so the listener is already unregistered;
            // clearing the sensor forces a fresh accelerometer lookup after the next resume.
            sensorManager = null;
            sensor = null;

            if (TargetActClient.getInstance().devDialog != null && TargetActClient.getInstance().devDialog.isShowing()) {
                TargetActClient.getInstance().devDialog.dismiss();
                logDebug(activity, "NordaliaClient", "stopped: " + activity.getLocalClassName() + ", dismiss the dialog & null");

            }
            TargetActClient.getInstance().devDialog = null;
        }
    }

    /**
     * Needs init to have run, since initThread and messageQueue are null before it; messages still
     * queued keep this true after the visitor thread ends.
     */
    public boolean isBusy() {
        return initThread.isAlive() || messageQueue.size() > 0;
    }

    public boolean isInited() {
        return initialized;
    }

    /**
     * Set once lifecycle callbacks are registered, so repeated inits never add a second set of
     * callbacks.
     */
    private boolean lifecycleRegistered = false;


}
