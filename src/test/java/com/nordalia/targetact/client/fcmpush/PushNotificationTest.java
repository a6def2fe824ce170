/*
 * Tests how the FCM path handles pushes. Push.deliver hands a data bundle to the client,
 * Push.posted finds the resulting notification by push tag and run id, and GcmActivityShower is
 * created with a notification's saved content intent to play the user's click. Every test starts
 * the server and installs a PushCallback that records each RemoteMessage passed to onPushMessage,
 * so deliveries can be counted alongside what the server records.
 */
package com.nordalia.targetact.client.fcmpush;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.nordalia.targetact.client.GcmActivityShower;
import com.nordalia.targetact.client.PushCallback;
import com.nordalia.targetact.client.TargetActClient;
import com.telsaza.learning.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.NordaliaServer;
import support.HostedTest;
import support.Push;
import support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushNotificationTest extends HostedTest {
    /**
     * Empty receiver that only gives the click broadcast a component to target; the test finds the
     * broadcast by this class name.
     */
    public static class OpenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private NordaliaServer server;
    /**
     * Filled by onPushMessage and read by the tests to count which pushes reached the listener.
     */
    private final List<RemoteMessage> delivered = new CopyOnWriteArrayList<>();
    private final PushCallback callback = new PushCallback() {
        @Override
        public void onPushMessage(RemoteMessage message) {
            delivered.add(message);
        }

        @Override
        public void onPushEvent(String event) {
        }
    };

    @Before
    public void start() throws Exception {
        server = Sdk.startServer();
        TargetActClient.getInstance().setActionListener(callback);
    }


    /**
     * Full push payload for one trigger and run id. The run id becomes the notification id that
     * Push.posted looks up, so "42" is found with Push.posted("lesson", 42).
     */
    private Bundle plain(String trigger, String runId) {
        return Push.data("__nordalia", "true", "trig_id", trigger, "__push_tag", "lesson", "__run_id", runId,
                "__trace_id", "trace-" + trigger, "title", "New lesson", "message", "Fractions are ready",
                "subtext", "Maths", "icon", "nordalia_logo", "color", "1976D2",
                "activity", MainActivity.class.getName(), "typeofaction", "0", "kvs", "{\"lesson\":\"3\"}");
    }

    @Test
    public void aPlainPushIsPostedAndItsClickOpensTheActivity() throws Exception {
        Bundle data = plain("t1", "42");
        data.putString("bigimg", server.imageUrl(200, 100));
        Push.deliver(data);
        Notification n = Push.posted("lesson", 42);
        assertEquals("New lesson", shadowOf(n).getContentTitle());
        assertEquals("Fractions are ready", shadowOf(n).getContentText());
        assertEquals("Maths", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        // The colour string has no alpha, yet the posted colour is opaque: "1976D2" becomes
        // 0xFF1976D2.
        assertEquals(0xFF1976D2, n.color);
        assertEquals(android.R.drawable.ic_dialog_info, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        // The big picture keeps the served size: imageUrl(200, 100) yields a bitmap 200 pixels
        // wide.
        assertEquals(200, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
        assertEquals("id_alert", n.getChannelId());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("alerts1", nm.getNotificationChannel("id_alert").getName());
        assertEquals(1, delivered.size());
        Sdk.await("the received event", () -> server.eventNames().contains("^push recved - t1"));

        // the click: GcmActivityShower cancels, reports, broadcasts and opens the target with the kvs
        Sdk.metaData().putString("NORDALIA_PUSH_OPEN_CLICK_EVENT_RECEIVER", OpenReceiver.class.getName());
        Intent click = shadowOf(n.contentIntent).getSavedIntent();
        Activity shower = Robolectric.buildActivity(GcmActivityShower.class, click).create().get();
        // The shower finishes during create. By then it has cancelled the notification and started
        // the target.
        assertTrue(shower.isFinishing());
        assertNull(Push.posted("lesson", 42));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The kvs JSON is spread into extras, so {"lesson":"3"} gives the string extra lesson with
        // the value "3".
        assertEquals("3", opened.getStringExtra("lesson"));
        assertTrue(opened.getBooleanExtra("__nordalia", false));
        assertEquals("t1", opened.getBundleExtra("__push_body").getString("trig_id"));
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getComponent() != null && i.getComponent().getClassName().equals(OpenReceiver.class.getName()))
                .findFirst().get();
        assertTrue(broadcast.getBooleanExtra("is_push_clicked", false));
        Sdk.await("the open event", () -> server.eventNames().contains("^push open - t1"));
    }

    @Test
    public void aDeepLinkOpensTheUrlAndAnUnknownClassIsReported() throws Exception {
        Bundle link = plain("t2", "43");
        link.putString("activity", "https://learn.example/lesson?id=3");
        link.putString("typeofaction", "1");
        Push.deliver(link);
        Robolectric.buildActivity(GcmActivityShower.class, shadowOf(Push.posted("lesson", 43).contentIntent).getSavedIntent()).create();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // With typeofaction "1", activity is a URL opened through ACTION_VIEW with the marker
        // parameter appended. The URL already has a query, so the marker is joined with &.
        assertEquals("https://learn.example/lesson?id=3&__nordalia=true", opened.getDataString());

        Bundle unknown = plain("t3", "44");
        // Action type "0" names a class. This one is not in the app, so the click is reported as
        // an open error and nothing starts.
        unknown.putString("activity", "com.telsaza.learning.NoSuchActivity");
        Push.deliver(unknown);
        Robolectric.buildActivity(GcmActivityShower.class, shadowOf(Push.posted("lesson", 44).contentIntent).getSavedIntent()).create();
        Sdk.await("the open error", () -> server.eventNames().contains("^push open error - t3"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void silentBadAndForeignPushesPostNothing() throws Exception {
        Bundle silent = plain("t4", "45");
        silent.putString("is_silent", "true");
        Push.deliver(silent);
        Bundle bad = plain("t5", "46");
        bad.putString("bigimg", "https://" + server.host() + "/missing.png");
        Push.deliver(bad);
        // A bundle without the SDK's marker keys is another sender's push; it posts nothing
        // either.
        Push.deliver(Push.data("from", "another sender", "title", "Hello"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        Sdk.await("the silent push tracked and the bad image reported", () -> server.eventNames().contains("^push recved - t4")
                && server.eventNames().contains("^push recved error - t5"));
        assertEquals(2, delivered.size());
    }

    @Test
    public void aNewTokenIsStoredAndSentUntilTheAppVersionChanges() throws Exception {
        // The new token is stored at once, then sent to the server as the _push_regid property,
        // together with the _push_pa_devid property.
        Robolectric.setupService(NordaliaFCMListener.class).onNewToken("tok-1");
        TargetActClient client = TargetActClient.getInstance();
        assertEquals("tok-1", client.getPushRegId());
        Sdk.await("the token and device id properties", () -> server.properties.stream().anyMatch(p -> p.name.equals("_push_regid") && "1:tok-1".equals(p.value))
                && server.properties.stream().anyMatch(p -> p.name.equals("_push_pa_devid")));
        // Raising the package's version code to 2 makes the stored token read as empty, so it is
        // not returned once the app version has changed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.telsaza.learning").versionCode = 2;
        assertEquals("", client.getPushRegId());
    }
}
