/*
 * Runs the client against NordaliaServer in three stages. First comes a session start. Next, an
 * event and a property are queued while the server answers 503 and arrive with their values once
 * it stops refusing. Last come identify calls, the second for an identity the server already holds
 * under another visitor, which switches the client's visitor id and keeps the old one stored. A
 * separate test checks that identify rejects blank or null elements with ClientException.
 */
package com.nordalia.targetact.client;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import standin.NordaliaServer;
import support.HostedTest;
import support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class EventQueueTest extends HostedTest {
    private NordaliaServer server;


    @Test
    public void queuedItemsReachTheirEndpointsAndAreRetriedWhileTheServerRefuses() throws Exception {
        server = Sdk.startServer();
        Context app = RuntimeEnvironment.getApplication();
        TargetActClient client = TargetActClient.getInstance();
        client.init(app, true);
        // init alone sends one event, and its visitor id is read back from the server as the first
        // visitor.
        Sdk.await("session start", () -> server.events.size() == 1);
        String vid = server.visitorIds.get(0);

        // failWith makes the server refuse requests with that status, and 0 lets them through
        // again.
        server.failWith = 503;
        client.trackEvent("lesson done", new JSONObject().put("lesson", 3));
        client.pushProperty("plan", "gold");
        // the item at the head of the queue is tried again and again; /pm/ is the poller's
        Sdk.await("two refused tries", () -> server.refused.size() - Collections.frequency(server.refused, "/pm/") >= 2);
        // Still one event, so the refused request was not recorded as received.
        assertEquals(1, server.events.size());
        server.failWith = 0;
        Sdk.await("the retried event and property", () -> server.events.size() == 2
                && server.properties.stream().anyMatch(p -> p.name.equals("plan")));
        assertEquals("lesson done", server.events.get(1).name);
        assertEquals(3, ((JSONObject) server.events.get(1).value).getInt("lesson"));
        NordaliaServer.Record plan = server.properties.stream().filter(p -> p.name.equals("plan")).findFirst().get();
        assertEquals("gold", plan.value);
        assertEquals(vid, plan.visitor);

        // Values holding +, &, = and a space must come back unchanged, which shows that their
        // encoding in the request holds.
        client.identify(new String[]{"email", "mia+quiz@example.org", "A&B=C", "Ana Lima"});
        Sdk.await("identify", () -> server.identifies.size() == 1);
        NordaliaServer.Identify first = server.identifies.get(0);
        assertEquals(Arrays.asList("email", "mia+quiz@example.org", "A&B=C", "Ana Lima"), first.identity);
        // The identify request also carries the regId "1:" and the client's push device id.
        assertEquals("1:", first.regId);
        assertEquals(client.getPushDeviceId(), first.deviceId);
        // An identity the server does not know leaves the visitor id unchanged.
        assertEquals(vid, client.visitorId);

        // the identity is known under another visitor: the server's id becomes this visitor's
        new URL("https://" + server.host() + "/id/?c=x&v=aaaabbbbccccdddd&u=email&u=bo@example.org").openStream().close();
        client.identify(new String[]{"email", "bo@example.org"});
        Sdk.await("the other visitor id", () -> "aaaabbbbccccdddd".equals(client.visitorId));
        // The switch is stored: vid holds the server's id and dvid the original one.
        SharedPreferences prefs = app.getSharedPreferences("__nordalia", Context.MODE_PRIVATE);
        assertEquals("aaaabbbbccccdddd", prefs.getString("vid", null));
        assertEquals(vid, prefs.getString("dvid", null));
        client.trackEvent("after identify", new JSONObject());
        Sdk.await("event as the new visitor", () -> server.events.size() == 3);
        // Events sent after the switch go out under the new visitor.
        assertEquals("aaaabbbbccccdddd", server.events.get(2).visitor);
    }

    @Test
    public void identifyWithABlankElementThrows() {
        // Both a whitespace-only element and a null element throw ClientException.
        assertThrows(ClientException.class, () -> TargetActClient.getInstance().identify(new String[]{"email", " "}));
        assertThrows(ClientException.class, () -> TargetActClient.getInstance().identify(new String[]{null}));
    }
}
