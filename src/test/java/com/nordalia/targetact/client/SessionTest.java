/*
 * Covers client start-up against the server. A fresh install gets a 16-character visitor id,
 * stores it with the visitor info in private preferences, and sends the session start ahead of an
 * event tracked right after init. A repeat init is ignored, and a company id missing from the
 * manifest meta-data makes init abort.
 */
package com.nordalia.targetact.client;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.NordaliaServer;
import support.HostedTest;
import support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class SessionTest extends HostedTest {
    private NordaliaServer server;


    @Test
    public void newVisitorGetsAnIdAndTheSessionStartsBeforeQueuedEvents() throws Exception {
        server = Sdk.startServer();
        Context app = RuntimeEnvironment.getApplication();
        TargetActClient client = TargetActClient.getInstance();
        client.init(app, true);
        client.trackEvent("early", new JSONObject().put("k", "v"));
        // trackEvent is called before the visitor id arrives, so the test waits for two events.
        // The order asserted below shows the early event was held until the session start had been
        // sent.
        Sdk.await("two events", () -> server.events.size() >= 2);

        SharedPreferences prefs = app.getSharedPreferences("__nordalia", Context.MODE_PRIVATE);
        String vid = server.visitorIds.get(0);
        assertEquals(16, vid.length());
        assertEquals(vid, prefs.getString("vid", null));
        assertEquals("started session", server.events.get(0).name);
        assertEquals("early", server.events.get(1).name);
        assertEquals(vid, server.events.get(0).visitor);
        assertEquals("tlsz2f9k", server.events.get(0).company);
        JSONObject info = (JSONObject) server.events.get(0).value;
        assertEquals("Localland", info.getString("country"));
        assertEquals(false, info.getBoolean("repeat"));
        assertEquals("Localland", new JSONObject(prefs.getString("vis_info", null)).getString("country"));

        // a second init is skipped: no second visitor id is asked for
        client.initWithIdsAndSession("other", "fe", app, true);
        client.trackEventForContext("other", app);
        // Gives any request the second init might send time to reach the server before the visitor
        // id count is checked.
        Thread.sleep(300);
        assertEquals(1, server.visitorIds.size());
        assertTrue(client.isInited());
    }

    @Test
    public void missingCompanyIdAborts() throws Exception {
        server = Sdk.startServer();
        Sdk.metaData().remove("NORDALIA_COMPANY_ID");
        assertThrows(AbortException.class, () -> TargetActClient.getInstance().initWithCompanyId(RuntimeEnvironment.getApplication()));
    }
}
