/*
 * Registers 26 channels through the client, creating each system channel only after the client
 * accepts it. It then checks which channels the client still tracks and which ones the
 * NotificationManager still holds.
 */
package com.nordalia.targetact.client;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import support.HostedTest;
import support.Sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The ringtone channels of S5: at most 25 are tracked, the least recently used one goes first. */
public class NotificationChannelTest extends HostedTest {
    @Test
    public void aTwentySixthChannelDropsTheLeastRecentlyUsedOne() throws Exception {
        Sdk.startServer();
        Context app = RuntimeEnvironment.getApplication();
        TargetActClient client = TargetActClient.getInstance();
        client.init(app, true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 26; i++) {
            String id = "nordalia_tone" + i;
            // Marking tone0 used just before the 26th registration makes tone1 the least recently
            // used, so tone1 is evicted and tone0 is kept.
            if (i == 25) {
                client.markChannelUsed("nordalia_tone0");
            }
            assertTrue(client.registerChannel(id, nm));
            nm.createNotificationChannel(new NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT));
            Thread.sleep(2);
        }
        assertTrue(client.hasChannel("nordalia_tone0"));
        assertFalse(client.hasChannel("nordalia_tone1"));
        // The test created tone1's system channel itself, so its absence shows that eviction also
        // deletes the channel from the NotificationManager.
        assertNull(nm.getNotificationChannel("nordalia_tone1"));
        assertNotNull(nm.getNotificationChannel("nordalia_tone25"));
        assertTrue(client.hasChannel("nordalia_tone25"));
    }
}
