/*
 * Helpers shared by the push-polling classes. They read manifest metadata, make blocking HTTP GET
 * and POST calls, test connectivity and log only in development mode. The HTTP and reachability
 * calls block, so callers run them on worker threads. Manifest lookup failures are swallowed and
 * give the default or null.
 */
package com.nordalia.targetact.client.pushamplify;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.nordalia.targetact.client.TargetActClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;

class PushAmplifyUtils {
    /**
     * Bundle.getInt returns the default when the key is missing or holds a non-int value. The
     * default also applies when package lookup fails.
     */
    static int getMetaDataInt(final Context context, final String name, final int default_prop) {
        int property = default_prop;
        try {
            final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = ai.metaData;
            if (bundle != null) {
                property = bundle.getInt(name, default_prop);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return property;
    }

    /**
     * Returns null when the key is missing or is not a string. A purely numeric manifest value is
     * stored as a number, so it reads as null here.
     */
    static String getMetaDataString(final Context context, final String name) {
        String property = null;
        try {
            final ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = ai.metaData;
            if (bundle != null) {
                property = bundle.getString(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return property;
    }

    /**
     * Lines are joined without separators, so line breaks in the response are dropped. Error
     * status codes make getInputStream throw IOException to the caller.
     */
    static String httpGet(final String uri) throws IOException {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            final URL url = new URL(uri);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            in = conn.getInputStream();
            final BufferedReader br = new BufferedReader(new InputStreamReader(in));
            final StringBuilder sb = new StringBuilder();
            String str;
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
            return sb.toString();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * The response is read the same way as in httpGet. Errors while closing the streams or
     * connection are ignored, so only failures in the request itself reach the caller.
     */
    static String httpPost(final String uri, final String data) throws IOException {
        HttpURLConnection conn = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            final URL url = new URL(uri);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            out = conn.getOutputStream();
            final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
            bw.write(data);
            bw.flush();
            in = conn.getInputStream();
            final BufferedReader br = new BufferedReader(new InputStreamReader(in));
            final StringBuilder sb = new StringBuilder();
            String str;
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
            return sb.toString();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * When development mode is off, the message is still built by the caller but is not logged.
     */
    static void logDebug(final Context context, final String tag, final String msg) {
        if (isDevelopmentMode(context)) {
            Log.d(tag, msg);
        }
    }

    static void logDebugWithError(final Context context, final String tag, final String msg, final Throwable tr) {
        if (isDevelopmentMode(context)) {
            Log.d(tag, msg, tr);
        }
    }

    /**
     * Attempts a plain TCP connect to the address from TargetActClient with a 1500 ms timeout. Any
     * connect failure, including a timeout, gives false.
     */
    private static boolean isInternetReachable() {
        try {
            final int timeoutMs = 1500;
            Socket sock = new Socket();
            SocketAddress sockaddr = TargetActClient.reachabilityAddress();

            sock.connect(sockaddr, timeoutMs);
            sock.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The log text is built before logDebug checks the mode, so each call tries the socket connect
     * twice. That can take about 3 s when the address is unreachable. The result is true only with
     * an active, connected network and a successful connect.
     */
    public static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        logDebug(context, "PushAmplify", ": isNetworkAvailable : " +
                (activeNetwork != null && activeNetwork.isConnected() && isInternetReachable()));
        return activeNetwork != null && activeNetwork.isConnected() && isInternetReachable();
    }

    /**
     * Only the exact, case-sensitive value "yes" turns on logging.
     */
    private static boolean isDevelopmentMode(final Context context) {
        final String debugString = getMetaDataString(context, "PUSHAMPLIFY_DEVEL");
        return debugString != null && debugString.equals("yes");
    }
}
