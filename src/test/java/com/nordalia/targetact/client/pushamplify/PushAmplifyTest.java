/*
 * Tests the PushAmplify polling client against a local PushAmplifyServer, which setup names in the
 * app's meta-data. The tests drive the client in three ways: by firing its repeating broadcast
 * alarm, by calling fetchPushes directly, or through the reboot receiver and the fallback service.
 * Each fetch is judged by what reaches the push handler, which notifications are posted, and which
 * marks, events and properties the two servers record. The request code 98760 and the receiver
 * intent must match the ones the client registers, because FLAG_NO_CREATE only finds an existing
 * PendingIntent.
 */
package com.nordalia.targetact.client.pushamplify;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.nordalia.targetact.client.TargetActClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.NordaliaServer;
import standin.PushAmplifyServer;
import support.HostedTest;
import support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushAmplifyTest extends HostedTest {
    /** A handler that leaves every push unhandled. */
    public static class Refusing implements PushMessageListener {
        /**
         * This list is static and never cleared, so it collects offers from every test in the JVM.
         * Being copy-on-write, it can be read while another thread adds to it.
         */
        static final List<Bundle> offered = new CopyOnWriteArrayList<>();

        @Override
        public boolean onMessageReceived(Context context, Bundle message) {
            offered.add(message);
            // Returning false leaves the push unhandled, so it stays unmarked on the server and is
            // offered again on the next fetch, as anUnhandledPushIsFetchedAgain checks.
            return false;
        }
    }

    private Application app;
    private NordaliaServer nordalia;
    private PushAmplifyServer pa;

    @Before
    public void servers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        nordalia = Sdk.startServer();
        pa = new PushAmplifyServer("telsaza-learning");
        // The client reads this key when it makes a request, so changing it later redirects the
        // next request. The offline-marks test relies on this.
        Sdk.metaData().putString("PUSHAMPLIFY_SERVER", pa.url());
    }

    @After
    public void stop() {
        // Only the PushAmplify server is stopped; Sdk.startServer keeps the Nordalia server for
        // the whole JVM.
        pa.stop();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm goes off: its PendingIntent's broadcast reaches PushAmplifyReceiver. */
    private void alarmFires() throws Exception {
        // FLAG_NO_CREATE returns the PendingIntent the client registered, or null if there is
        // none, which makes send() throw. send() delivers the intent as the alarm would, and
        // idling the main looper then runs the receiver.
        PendingIntent.getBroadcast(app, 98760, new Intent(app, PushAmplifyReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE).send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject push(String uniqid) throws Exception {
        // __push_tag and __run_id hold the tag and id ("pa", 7) that the first test looks up.
        // trig_id yields the event name "^push recved - t-<uniqid>".
        return new JSONObject().put("__pa_uniqid", uniqid).put("__nordalia", 1).put("trig_id", "t-" + uniqid)
                .put("title", "New lesson").put("message", "Fractions are ready").put("__push_tag", "pa")
                .put("__run_id", "7").put("activity", "com.telsaza.learning.MainActivity").put("typeofaction", "0");
    }

    @Test
    public void aQueuedPushReachesTheHandlerOnceAndIsMarked() throws Exception {
        List<Bundle> handled = new CopyOnWriteArrayList<>();
        TargetActClient.getInstance().setPushListener(handled::add);
        String deviceId = PushAmplifyClient.initialize(app);
        // A second initialize must return the same device id, so the id is kept, not made anew on
        // each call.
        assertEquals(deviceId, PushAmplifyClient.initialize(app));
        assertTrue(PushAmplifyClient.isAlarmSet(app));
        // The repeating alarm is the one whose operation is a broadcast, since the fallback job is
        // a service; its interval is 30 × 60 × 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000, alarms().getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).isBroadcast()).findFirst().get().getIntervalMs());

        pa.queue(deviceId, push("u1"));
        alarmFires();
        // The fetch and the mark finish off the test thread, so the test polls for them.
        Sdk.await("the push marked", () -> pa.isMarked(deviceId, "u1"));
        assertEquals("pa", pa.marks.get(0).getString("channel"));
        assertEquals(1, handled.size());
        // The handler sees __nordalia as the string "true", although the payload held the number
        // 1.
        assertEquals("true", handled.get(0).getString("__nordalia"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("New lesson", shadowOf(shadowOf(nm).getNotification("pa", 7)).getContentTitle());
        Sdk.await("the received event", () -> nordalia.eventNames().contains("^push recved - t-u1"));
        Sdk.await("the device id property", () -> nordalia.properties.stream()
                .anyMatch(p -> p.name.equals("_push_pa_devid") && deviceId.equals(p.value)));

        alarmFires();
        // A second alarm fetches again, giving two /get requests, but the marked push must not be
        // delivered twice. The sleep gives any late delivery time to show before the count is
        // checked.
        Sdk.await("a second fetch", () -> Collections.frequency(pa.requests, "/get") == 2);
        Thread.sleep(300);
        assertEquals(1, handled.size());
    }

    @Test
    public void anUnhandledPushIsFetchedAgain() throws Exception {
        // The client finds its handler by this class name, so Refusing is offered the push instead
        // of TargetActClient's listener.
        Sdk.metaData().putString("PUSHAMPLIFY_HANDLER", Refusing.class.getName());
        String deviceId = PushAmplifyClient.initialize(app);
        pa.queue(deviceId, push("u2"));
        // The count is checked straight after these calls, so each direct fetch finishes its
        // delivery before returning.
        PushAmplifyClient.fetchPushes(app);
        PushAmplifyClient.fetchPushes(app);
        assertEquals(2, Refusing.offered.size());
        assertFalse(pa.isMarked(deviceId, "u2"));
    }

    @Test
    public void marksMadeOfflineAreKeptAndSentOnTheNextFetch() throws Exception {
        String deviceId = PushAmplifyClient.initialize(app);
        // Nothing listens at this address, so the mark cannot be sent and must be kept locally.
        Sdk.metaData().putString("PUSHAMPLIFY_SERVER", "http://127.0.0.1:9/");
        PushAmplifyClient.markReceived(app, "u3");
        // isPushReceived answers from local state: it is true here although the server holds no
        // mark.
        assertTrue(PushAmplifyClient.isPushReceived(app, "u3"));
        assertFalse(pa.isMarked(deviceId, "u3"));

        Sdk.metaData().putString("PUSHAMPLIFY_SERVER", pa.url());
        // This fetch first sends the kept mark. Its channel is fcm, unlike the pa mark of an alarm
        // fetch, and afterwards the pending_markrecved set in the __pushamplify preferences is
        // empty.
        PushAmplifyClient.fetchPushes(app);
        assertTrue(pa.isMarked(deviceId, "u3"));
        assertEquals("fcm", pa.marks.get(0).getString("channel"));
        assertTrue(app.getSharedPreferences("__pushamplify", Context.MODE_PRIVATE).getStringSet("pending_markrecved", null).isEmpty());
        // Sending clears only the pending set: u3 still reads as received, and an id that was
        // never marked reads false.
        assertTrue(PushAmplifyClient.isPushReceived(app, "u3"));
        assertFalse(PushAmplifyClient.isPushReceived(app, "u4"));
    }

    @Test
    public void rebootInitialisesOnlyWithAnApiKey() {
        // A blank key counts as no key, so the receiver makes no device id and sets no alarm.
        Sdk.metaData().putString("PUSHAMPLIFY_APIKEY", " ");
        new PushAmplifyRebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(PushAmplifyClient.getDeviceId(app));
        assertFalse(PushAmplifyClient.isAlarmSet(app));

        Sdk.metaData().putString("PUSHAMPLIFY_APIKEY", "telsaza-learning");
        new PushAmplifyRebootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(PushAmplifyClient.getDeviceId(app));
        assertTrue(PushAmplifyClient.isAlarmSet(app));
    }

    @Test
    public void theFallbackJobReArmsACancelledAlarm() throws Exception {
        PushAmplifyClient.initialize(app);
        // The fallback job is a service PendingIntent scheduled on AlarmManager. It can appear
        // after initialize returns, hence the wait.
        Sdk.await("the fallback job", () -> alarms().getScheduledAlarms().stream()
                .anyMatch(a -> shadowOf(a.operation).isService()));
        PendingIntent job = alarms().getScheduledAlarms().stream().filter(a -> shadowOf(a.operation).isService())
                .findFirst().get().operation;
        assertEquals(PushAmplifyFallbackService.class.getName(), shadowOf(job).getSavedIntent().getComponent().getClassName());

        PendingIntent alarm = PendingIntent.getBroadcast(app, 98760, new Intent(app, PushAmplifyReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
        // The alarm is removed from AlarmManager and the PendingIntent itself is cancelled, which
        // leaves no alarm for isAlarmSet to see.
        alarm.cancel();
        assertFalse(PushAmplifyClient.isAlarmSet(app));

        // Starting the service with the job's saved intent does what the job would do when it
        // fires; the arguments are flags 0 and start id 1.
        Robolectric.buildService(PushAmplifyFallbackService.class, shadowOf(job).getSavedIntent()).create().startCommand(0, 1);
        Sdk.await("the alarm set again", () -> PushAmplifyClient.isAlarmSet(app));
    }
}
