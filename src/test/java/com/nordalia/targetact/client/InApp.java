/*
 * Starts the server from Sdk.startServer, a resumed Robolectric activity and the client bound to
 * it, then waits for the client's visitor id. Every queued message is addressed to that id. show
 * and queue build the message the server hands out on the next poll, and sent looks up event names
 * the server has received.
 */
package com.nordalia.targetact.client;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import standin.NordaliaServer;
import support.Sdk;

/** Starts the SDK with a resumed activity and queues in-app messages on the stand-in server. */
final class InApp {
    final NordaliaServer server;
    final Activity activity;
    final String visitorId;

    InApp() throws Exception {
        server = Sdk.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TargetActClient.getInstance().init(activity, true);
        Sdk.await("a visitor id", () -> TargetActClient.getInstance().visitorId != null);
        visitorId = TargetActClient.getInstance().visitorId;
    }

    /** Queues a show_mobile_notif message for the visitor's next poll. */
    void show(String trigger, JSONObject mobileNotif) throws Exception {
        // The mnid is built from the trigger, so show("trig-m", ...) sends the mnid "mn-trig-m".
        queue(trigger, new JSONObject().put("r", "show_mobile_notif")
                .put("args", new JSONObject().put("mnid", "mn-" + trigger).put("mobile_notif", mobileNotif)));
    }

    void queue(String trigger, JSONObject... actions) throws Exception {
        server.queueMessage(visitorId, new JSONObject().put("t", trigger).put("a", new JSONArray(actions)).put("d", new JSONObject()));
    }

    boolean sent(String event) {
        return server.eventNames().contains(event);
    }
}
