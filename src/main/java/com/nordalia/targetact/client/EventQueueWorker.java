/*
 * Runs a background consumer that drains client.messageQueue and turns each tagged string into an
 * HTTP GET against client.evbkServer. The thread waits on the queue monitor while the queue is
 * empty. It then polls items one by one, chooses the path from the first character, builds the
 * query from client fields such as scheme, companyId and visitorId, and calls client.httpGet
 * outside the lock. Each item with a known tag is then passed to client.enqueueWithBackoff along
 * with whether its request completed, and the worker keeps no retry state of its own. A successful
 * identification reply can replace client.visitorId and the stored ids, which changes the v
 * parameter of every later request.
 */
package com.nordalia.targetact.client;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single consumer of client.messageQueue. Each item is a string whose first character picks the
 * endpoint. Every recognized item is handed back to enqueueWithBackoff with a flag saying whether
 * its request went through.
 */
class EventQueueWorker extends Thread {
    /**
     * Client shared with the code that fills the queue. This worker reads its connection fields
     * and, after an identification reply, writes visitorId, so a later item in the same drain
     * already carries the new id.
     */
    final TargetActClient client;

    /**
     * Only stores the client; the loop in run() begins once start() is called on this thread.
     */
    EventQueueWorker(TargetActClient targetActClient) {
        this.client = targetActClient;
    }

    /**
     * Items must be non-empty strings: charAt(0) below runs outside every handler, so an empty
     * item throws and ends this thread. Otherwise run() never returns, since interrupts are
     * swallowed and only an exception rethrown by a branch leaves the loop.
     */
    @Override
    public void run() {
        String item;
        while (true) {
            // The queue lock is held only to check, wait and poll, and HTTP calls run outside it,
            // so producers can add items during a slow request. Producers must notify on
            // messageQueue after adding, because this wait returns only on notify, interrupt or a
            // spurious wakeup.
            synchronized (this.client.messageQueue) {
                // An if rather than a while is enough here: when the wait ends with the queue
                // still empty, the drain loop polls null, breaks, and control comes back to this
                // check.
                if (this.client.messageQueue.isEmpty()) {
                    try {
                        // The interrupt is caught and ignored, so it acts only as a wakeup and
                        // never stops the worker; the thread's interrupt status is cleared when
                        // the exception is thrown.
                        this.client.messageQueue.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Drains until poll returns null, so items added while a request was running are
            // handled in the same pass without waiting again.
            while (true) {
                synchronized (this.client.messageQueue) {
                    item = this.client.messageQueue.poll();
                }
                // A null poll means the queue is empty for now; break returns to the outer loop
                // and its wait.
                if (item == null) {
                    break;
                }
                // Stays false when the network check fails, so such items are reported as not sent
                // without any request being made.
                boolean sent = false;
                // The first character tags the kind of queued item; the rest is its payload.
                switch (item.charAt(0)) {
                    // The payload after 'e' goes after data= without Uri.encode, so it has to be
                    // URL-safe already. For example, the item "eX" requests /mev/ with c, v and s
                    // taken from the client, t=abc and data=X.
                    case 'e':
                        // The inner catch handles only IOException. Anything else reaches this
                        // outer catch, which reports the item as not sent and rethrows, so run()
                        // exits and the worker thread ends with the item already handed back.
                        try {
                            try {
                                if (this.client.isNetworkAvailable()) {
                                    this.client.httpGet(this.client.scheme + "://" + this.client.evbkServer + "/mev/?c=" + this.client.companyId + "&v=" + this.client.visitorId + "&s=" + this.client.sessionKey + "&t=abc&data=" + item.substring(1));
                                    // The return value of httpGet is ignored: reaching this line
                                    // without an exception counts as delivered, whatever the
                                    // server replied.
                                    sent = true;
                                }
                            } catch (IOException e) {
                                TargetActClient.logDebugWithError(this.client.context, "NordaliaClient", "Error pushing event", e);
                            }
                        } catch (Throwable th) {
                            this.client.enqueueWithBackoff(false, item);
                            throw th;
                        }
                        // break leads to the enqueueWithBackoff call after the switch, which
                        // reports the current value of sent.
                        break;
                    // The 'i' payload is a JSON array of identity values; the request also carries
                    // the push registration id and, when one exists, the device id.
                    case 'i':
                        try {
                            try {
                                if (this.client.isNetworkAvailable()) {
                                    String pushRegId = this.client.getPushRegId();
                                    String pushDeviceId = this.client.getPushDeviceId();
                                    JSONArray identity = new JSONArray(item.substring(1));
                                    String userParams = "";
                                    // Each array element becomes its own encoded u parameter: ["a","b"]
                                    // gives "&u=a&u=b".
                                    for (int i = 0; i < identity.length(); i++) {
                                        userParams = userParams + "&u=" + Uri.encode(String.valueOf(identity.get(i)));
                                    }
                                    // This log line and the request below build the same URL
                                    // separately, so a change to one must be copied to the other.
                                    // Uri.encode escapes the colon, so a registration id abc gives
                                    // r=1%3Aabc, and the d parameter is left out when pushDeviceId
                                    // is null.
                                    TargetActClient.logDebug(this.client.context, "NordaliaClient", this.client.scheme + "://" + this.client.evbkServer + "/id/?c=" + Uri.encode(this.client.companyId) + "&v=" + Uri.encode(this.client.visitorId) + "&r=" + Uri.encode("1:" + pushRegId) + userParams + (pushDeviceId != null ? "&d=" + Uri.encode(pushDeviceId) : ""));
                                    JSONObject httpGet = this.client.httpGet(this.client.scheme + "://" + this.client.evbkServer + "/id/?c=" + Uri.encode(this.client.companyId) + "&v=" + Uri.encode(this.client.visitorId) + "&r=" + Uri.encode("1:" + pushRegId) + userParams + (pushDeviceId != null ? "&d=" + Uri.encode(pushDeviceId) : ""));
                                    // The "response" field is itself a JSON string and is parsed
                                    // again. A missing key throws JSONException, which leaves sent
                                    // false.
                                    JSONObject result = new JSONObject(httpGet.getString("response"));
                                    // Any result other than success changes nothing locally but
                                    // still sets sent to true below, because a reply was parsed.
                                    if (result.getString("result").equals("success")) {
                                        String newVisitorId = result.getString("vid");
                                        // The previous id is written under dvid before the new one
                                        // goes under vid. commit() writes synchronously, so both
                                        // are stored before the in-memory visitorId changes.
                                        SharedPreferences.Editor edit = this.client.prefs.edit();
                                        edit.putString("dvid", this.client.visitorId);
                                        edit.putString("vid", newVisitorId);
                                        edit.commit();
                                        // visitorId is not yet updated at this point, so the log
                                        // shows the old id in its second slot.
                                        TargetActClient.logDebug(this.client.context, "NordaliaClient", "New identified visitor, visitor id: " + newVisitorId + ", Old visitor id: " + this.client.visitorId);
                                        // The notification thread starts only when the server
                                        // returned a different visitor id, after the field holds it.
                                        if (!newVisitorId.equals(this.client.visitorId)) {
                                            this.client.visitorId = newVisitorId;
                                            this.client.startNotificationThread();
                                        }
                                        // markChannelUsed runs only for a non-empty registration
                                        // id.
                                        if (!pushRegId.isEmpty()) {
                                            this.client.markChannelUsed(pushRegId);
                                        }
                                    }
                                    sent = true;
                                }
                            } catch (IOException e) {
                                TargetActClient.logDebugWithError(this.client.context, "NordaliaClient", "Error pushing visitor property", e);
                            } catch (JSONException e) {
                                TargetActClient.logDebugWithError(this.client.context, "NordaliaClient", "Error pushing visitor property", e);
                            }
                        } catch (Throwable th) {
                            this.client.enqueueWithBackoff(false, item);
                            throw th;
                        }
                        break;
                    // The 'r' and 'v' branches differ only in path, rmvpr versus mvpr. Both append
                    // the raw payload after data= with unencoded c and v values, and both log the
                    // full URL with Log.i before requesting it.
                    case 'r':
                        try {
                            try {
                                if (this.client.isNetworkAvailable()) {
                                    Log.i("NordaliaClient", "link: " + (this.client.scheme + "://" + this.client.evbkServer + "/rmvpr/?c=" + this.client.companyId + "&v=" + this.client.visitorId + "&data=" + item.substring(1)));
                                    this.client.httpGet(this.client.scheme + "://" + this.client.evbkServer + "/rmvpr/?c=" + this.client.companyId + "&v=" + this.client.visitorId + "&data=" + item.substring(1));
                                    sent = true;
                                }
                            } catch (IOException e) {
                                TargetActClient.logDebugWithError(this.client.context, "NordaliaClient", "Error pushing visitor property", e);
                            }
                        } catch (Throwable th) {
                            this.client.enqueueWithBackoff(false, item);
                            throw th;
                        }
                        break;
                    case 'v':
                        try {
                            try {
                                if (this.client.isNetworkAvailable()) {
                                    Log.i("NordaliaClient", "link: " + (this.client.scheme + "://" + this.client.evbkServer + "/mvpr/?c=" + this.client.companyId + "&v=" + this.client.visitorId + "&data=" + item.substring(1)));
                                    this.client.httpGet(this.client.scheme + "://" + this.client.evbkServer + "/mvpr/?c=" + this.client.companyId + "&v=" + this.client.visitorId + "&data=" + item.substring(1));
                                    sent = true;
                                }
                            } catch (IOException e) {
                                TargetActClient.logDebugWithError(this.client.context, "NordaliaClient", "Error pushing visitor property", e);
                            }
                        } catch (Throwable th) {
                            this.client.enqueueWithBackoff(false, item);
                            throw th;
                        }
                        break;
                    // Items with any other first character skip enqueueWithBackoff through
                    // continue, so they are dropped: "x1" is polled and is never sent or handed
                    // back.
                    default:
                        continue;
                }
                // Every recognized branch that finishes normally ends here, reporting true only
                // when its request completed.
                this.client.enqueueWithBackoff(sent, item);
            }
        }
    }
}
