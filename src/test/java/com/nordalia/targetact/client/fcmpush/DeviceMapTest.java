/*
 * Points the PUSHAMPLIFY_SERVER meta-data at a second server, registers this device to get its id,
 * and delivers a push whose device map gives that id the message id m-1. The notification is
 * posted under its push tag and run id, and the message is marked received over the fcm channel.
 * The notification is then cancelled, and the same push delivered again posts nothing.
 */
package com.nordalia.targetact.client.fcmpush;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.nordalia.targetact.client.pushamplify.PushAmplifyClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.PushAmplifyServer;
import support.HostedTest;
import support.Push;
import support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A push addressed through a device map is shown once per message on this device. */
public class DeviceMapTest extends HostedTest {
    @Test
    public void aDeviceMapPushIsShownOnceAndMarkedReceived() throws Exception {
        Sdk.startServer();
        PushAmplifyServer pa = new PushAmplifyServer("telsaza-learning");
        Sdk.metaData().putString("PUSHAMPLIFY_SERVER", pa.url());
        String deviceId = PushAmplifyClient.initialize(RuntimeEnvironment.getApplication());
        Bundle data = Push.data("__nordalia", "true", "trig_id", "t6", "__push_tag", "lesson", "__run_id", "47",
                "title", "New lesson", "message", "Fractions are ready", "activity", "com.telsaza.learning.MainActivity", "typeofaction", "0");
        data.putString("_gmg_device_map", new JSONObject().put(deviceId, "m-1").toString());
        Push.deliver(data);
        assertNotNull(Push.posted("lesson", 47));
        assertTrue(pa.isMarked(deviceId, "m-1"));
        assertEquals("fcm", pa.marks.get(0).getString("channel"));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without cancelling, the first notification would still be found, and a skipped repeat
        // could not be told apart from a shown one.
        nm.cancelAll();
        Push.deliver(data);
        assertNull(Push.posted("lesson", 47));
        pa.stop();
    }
}
