/*
 * Polls a push server as a fallback delivery path. initialize starts the job-scheduler thread,
 * sets a repeating alarm and creates a device id. Each alarm leads to fetchPushes, which downloads
 * pushes, hands each to the configured handler and reports receipt. Receipts that cannot be sent
 * are kept in the "__pushamplify" preferences under "pending_markrecved" as "uniqid:channel"
 * strings. They are retried at the end of each fetch, and those entries also stop a push from
 * being shown twice. fetchPushes delivers nothing until initialize has stored a device id.
 */
package com.nordalia.targetact.client.pushamplify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushAmplifyClient {
    private static final Object lock = new Object();
    /**
     * Remembers the last scheduler thread so initialize does not start a second one while it is
     * still running.
     */
    private static Thread fallbackThread;

    /**
     * Copies only the top-level keys. Numbers keep the type org.json parsed them into, so 1
     * becomes an int and 1.5 a double. Nested objects, arrays and JSON null are stored as their
     * toString text, so {"c":[1]} becomes the string "[1]" under "c".
     */
    private static Bundle jsonToBundle(final JSONObject jo) throws JSONException {
        final Iterator<String> keys = jo.keys();
        final Bundle bundle = new Bundle();
        while (keys.hasNext()) {
            final String key = keys.next();
            final Object value = jo.get(key);
            if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }

    /**
     * Returns null until initialize has created and stored an id.
     */
    public static String getDeviceId(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("__pushamplify", Context.MODE_PRIVATE);
        return sharedPreferences.getString("device_id", null);
    }

    /**
     * HashSet.add returns false for an entry that is already there, so a retried receipt is not
     * written again. Only "pa" and "fcm" receipts are stored, under the same key.
     */
    private static void addPendingReceive(final Context context, final String uniqid, final String channel) {
        PushAmplifyUtils.logDebug(context, "PushAmplify", "adding '" + uniqid + "' to pending recv");
        final HashSet<String> pendingReceives = getPendingReceives(context);
        final String newitem = uniqid + ":" + channel;
        if (pendingReceives.add(newitem)) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("__pushamplify", Context.MODE_PRIVATE);
            sharedPreferences.edit().putStringSet("pending_markrecved", pendingReceives).apply();
        }
    }

    /**
     * A locally pending receipt counts as received, since it is written only after the push was
     * handled here. Otherwise the server is asked. No network, a non-success status, or any I/O or
     * parse error all give false.
     */
    public static boolean isPushReceived(final Context context, final String uniqid) {
        final String apikey = PushAmplifyUtils.getMetaDataString(context, "PUSHAMPLIFY_APIKEY");
        final String deviceId = getDeviceId(context);
        final JSONObject jsonObject = new JSONObject();
        final Map<String, String> pendingReceives = getPendingMap(context);
        if (pendingReceives.containsKey(uniqid)) {
            return true;
        }
        try {
            jsonObject.put("apikey", apikey);
            jsonObject.put("deviceid", deviceId);
            jsonObject.put("uniqid", uniqid);
        } catch (JSONException ignored) {
        }
        try {
            if (PushAmplifyUtils.isNetworkAvailable(context)) {
                final String getUrl = getServerUrl(context) + "isrecved?apikey=" + apikey + "&" + "deviceid=" + deviceId + "&uniqid=" + uniqid;
                final String resultStr = PushAmplifyUtils.httpGet(getUrl);
                final JSONObject resultjson = new JSONObject(resultStr);
                final String statusString = resultjson.getString("status");
                if (statusString.equals("success")) {
                    return resultjson.getBoolean("received");
                }
            }
        } catch (IOException | JSONException ignored) {
        }
        return false;
    }

    /**
     * Requires PUSHAMPLIFY_APIKEY, PUSHAMPLIFY_HANDLER and a stored device id. If any is missing,
     * or the device is offline, it only sends pending receipts. A missing "status" or "push_data"
     * field throws JSONException to the caller before the pending receipts are sent.
     */
    public static void fetchPushes(final Context context) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, JSONException {
        PushAmplifyUtils.logDebug(context, "PushAmplify", "getPushes");
        final String apikey = PushAmplifyUtils.getMetaDataString(context, "PUSHAMPLIFY_APIKEY");
        final String handler = PushAmplifyUtils.getMetaDataString(context, "PUSHAMPLIFY_HANDLER");
        final String deviceId = getDeviceId(context);
        PushAmplifyUtils.logDebug(context, "PushAmplify", " required params: " + " apikey:" + apikey + ", deviceid: " + deviceId + ", handler : " + handler);
        if ((apikey != null) && (handler != null) && (deviceId != null)) {
            if (PushAmplifyUtils.isNetworkAvailable(context)) {
                // The handler class is instantiated once per fetch and reused for every push in
                // the response.
                final Class<?> listenerClass = Class.forName(handler);
                final PushMessageListener listener = (PushMessageListener) listenerClass.newInstance();
                // Manufacturer and model are URL-encoded because they may contain spaces. The api
                // key and device id are appended as they are.
                final String manufacturer = URLEncoder.encode(Build.MANUFACTURER, "UTF-8");
                final String model = URLEncoder.encode(Build.MODEL, "UTF-8");
                PushAmplifyUtils.logDebug(context, "PushAmplify", " host URL: " + getServerUrl(context) + "get?apikey=" + apikey + "&" + "deviceid=" + deviceId + "&mnfctr=" + manufacturer + "&model=" + model);
                final String result = PushAmplifyUtils.httpGet(getServerUrl(context) + "get?apikey=" + apikey + "&" + "deviceid=" + deviceId + "&mnfctr=" + manufacturer + "&model=" + model);
                PushAmplifyUtils.logDebug(context, "PushAmplify", " result: " + result);
                JSONObject jo = new JSONObject(result);
                String statusString = jo.getString("status");
                if (statusString.equals("success")) {
                    // Read once before the loop, so it holds only the receipts that were pending
                    // when the fetch began.
                    final Map<String, String> map = getPendingMap(context);
                    final JSONArray push_data = jo.getJSONArray("push_data");
                    for (int i = 0; i < push_data.length(); i++) {
                        final JSONObject push = push_data.getJSONObject(i);
                        PushAmplifyUtils.logDebug(context, "PushAmplify", "got push with uniqid '" + push.getString("__pa_uniqid") + "'");
                        // A push whose receipt is still pending was already handed to the handler,
                        // so it is skipped until the server learns it was received.
                        if (!map.containsKey(push.getString("__pa_uniqid"))) {
                            final Bundle bundle = jsonToBundle(push);
                            boolean handled = false;
                            try {
                                // Catching Throwable keeps a failing handler from stopping the
                                // remaining pushes. handled stays false, so that push is fetched
                                // again on the next alarm.
                                handled = listener.onMessageReceived(context, bundle);
                            } catch (Throwable e) {
                                Log.e("PushAmplifyClient", "Error in onMessageReceived", e);
                            }
                            if (handled) {
                                markReceivedByPa(context, push.getString("__pa_uniqid"));
                            } else {
                                Log.i("PushAmplifyClient", "Not marking push as received, will be sent again");
                            }
                        } else {
                            PushAmplifyUtils.logDebug(context, "PushAmplify", "push with uniqid '" + push.getString("__pa_uniqid") + "' already received hence not showing");
                        }
                    }
                }
            }
        }
        PushAmplifyUtils.logDebug(context, "PushAmplify", "sending pending recvs");
        // Runs on every path that does not throw, so queued receipts are retried even when the
        // fetch itself was skipped.
        sendPendingReceives(context);
    }

    /**
     * Reports receipt under the "fcm" channel, while pushes fetched here are reported as "pa".
     */
    public static void markReceived(final Context context, final String uniqueId) {
        sendMarkReceived(context, uniqueId, "fcm");
    }

    /**
     * A send counts as done when httpPost returns, whatever the response body says.
     * HttpURLConnection throws IOException for error status codes, so those go back to the pending
     * set. If the receipt is queued again while offline, the duplicate check in addPendingReceive
     * prevents a second write.
     */
    private static void sendMarkReceived(final Context context, final String uniqid, final String channel) {
        PushAmplifyUtils.logDebug(context, "PushAmplify", "marking received uniqid '" + uniqid + "'");
        final String apikey = PushAmplifyUtils.getMetaDataString(context, "PUSHAMPLIFY_APIKEY");
        final String deviceId = getDeviceId(context);
        JSONObject jo = new JSONObject();
        try {
            jo.put("apikey", apikey);
            jo.put("deviceid", deviceId);
            jo.put("uniqid", uniqid);
            jo.put("mnfctr", Build.MANUFACTURER);
            jo.put("model", Build.MODEL);
            jo.put("channel", channel);
        } catch (JSONException e) {
            PushAmplifyUtils.logDebugWithError(context, "PushAmplify", " markreceived  JSONEXCEPTION", e);
        }
        try {
            if (PushAmplifyUtils.isNetworkAvailable(context)) {
                String result = PushAmplifyUtils.httpPost(getServerUrl(context) + "markrecved", jo.toString());
                PushAmplifyUtils.logDebug(context, "PushAmplify", " markreceived  result: " + result);
                removePendingReceive(context, uniqid, channel);
            } else {
                PushAmplifyUtils.logDebug(context, "PushAmplify", " markreceived  No internet");
                addPendingReceive(context, uniqid, channel);
            }
        } catch (IOException e) {
            PushAmplifyUtils.logDebugWithError(context, "PushAmplify", " markreceived  IOException", e);
            addPendingReceive(context, uniqid, channel);
        }
    }

    /**
     * The scheduler thread, the alarm and the device id are handled in that order. The id is
     * created once with a random UUID and returned unchanged on later calls. apply updates the
     * in-memory preferences at once, so getDeviceId sees the id straight away.
     */
    public static String initialize(final Context context) {
        if (fallbackThread == null || !fallbackThread.isAlive()) {
            fallbackThread = new Thread(new FallbackJobScheduler(context));
        }
        // Only a newly created thread is still NEW. A running thread is left alone, because start
        // may not be called twice on the same thread.
        if (fallbackThread != null && fallbackThread.getState() == Thread.State.NEW) {
            fallbackThread.start();
        }
        setAlarm(context);
        final SharedPreferences sharedPreferences = context.getSharedPreferences("__pushamplify", Context.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString("device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("device_id", deviceId).apply();
        }
        return deviceId;
    }

    private static void markReceivedByPa(final Context context, final String uniqid) {
        sendMarkReceived(context, uniqid, "pa");
    }

    /**
     * Removes only the exact "uniqid:channel" pair, so the same uniqid pending under the other
     * channel stays queued.
     */
    private static void removePendingReceive(final Context context, final String uniqid, final String channel) {
        PushAmplifyUtils.logDebug(context, "PushAmplify", "removing '" + uniqid + "' from pending recv");
        final HashSet<String> pendingReceives = getPendingReceives(context);
        final String olditem = uniqid + ":" + channel;
        if (pendingReceives.remove(olditem)) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("__pushamplify", Context.MODE_PRIVATE);
            sharedPreferences.edit().putStringSet("pending_markrecved", pendingReceives).apply();
            PushAmplifyUtils.logDebug(context, "PushAmplify", "removed '" + uniqid + "' from pending recv");
        }
    }

    /**
     * Request code, intent and FLAG_IMMUTABLE must match those in setAlarm; FLAG_NO_CREATE yields
     * null when no such PendingIntent exists.
     */
    static boolean isAlarmSet(final Context context) {
        return PendingIntent.getBroadcast(context, 98760, new Intent(context, PushAmplifyReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
    }

    /**
     * Using the same request code and receiver intent replaces any earlier alarm instead of adding
     * one. The first trigger is immediate. The interval is in milliseconds: the default of 30
     * gives 30 * 60 * 1000 = 1,800,000. The product is an int, so values above 35791 minutes
     * overflow. The system may shift inexact repeats to batch them.
     */
    static void setAlarm(final Context context) {
        try {
            final PendingIntent pi = PendingIntent.getBroadcast(context, 98760, new Intent(context, PushAmplifyReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final int intervalMins = PushAmplifyUtils.getMetaDataInt(context, "PUSHAMPLIFY_INTERVAL_MINS", 30);
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), intervalMins * 60 * 1000, pi);
        } catch (SecurityException se) {
            PushAmplifyUtils.logDebug(context, "Security Exception", se.getMessage());
        }
    }

    /**
     * Always returns a fresh copy, because the set returned by SharedPreferences must not be
     * modified. An empty set stands for nothing stored.
     */
    private static HashSet<String> getPendingReceives(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("__pushamplify", Context.MODE_PRIVATE);
        final Set<String> set = sharedPreferences.getStringSet("pending_markrecved", null);
        return set == null ? new HashSet<String>() : new HashSet<>(set);
    }

    /**
     * Splits each entry at ':', so "abc:pa" gives abc → pa. A uniqid pending under both channels
     * keeps only one of them in the map. Which one survives depends on the set's iteration order.
     */
    private static HashMap<String, String> getPendingMap(final Context context) {
        final HashSet<String> pendingReceives = getPendingReceives(context);
        final HashMap<String, String> pendingmap = new HashMap<>();
        for (String p : pendingReceives) {
            String[] parts = p.split(":");
            pendingmap.put(parts[0], parts[1]);
        }
        return pendingmap;
    }

    /**
     * Callers append endpoint names such as "get" or "markrecved" directly, so a configured
     * PUSHAMPLIFY_SERVER needs a trailing slash, as the built-in default has.
     */
    private static String getServerUrl(final Context context) {
        final String serverUrl = PushAmplifyUtils.getMetaDataString(context, "PUSHAMPLIFY_SERVER");
        if (serverUrl == null) {
            return "https://api.push-service.example/";
        } else {
            return serverUrl;
        }
    }

    /**
     * Loops over a snapshot map, so sendMarkReceived can rewrite the stored set without disturbing
     * the loop. Failed sends simply stay queued.
     */
    private static void sendPendingReceives(final Context context) {
        final Map<String, String> map = getPendingMap(context);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            final String uniqid = entry.getKey();
            final String channel = entry.getValue();
            PushAmplifyUtils.logDebug(context, "PushAmplify", "sending pending recv of uniqid '" + uniqid + "'");
            sendMarkReceived(context, uniqid, channel);
        }
    }
}
