/*
 * Checks that once init has run on a created activity, every later resume makes that activity the
 * client's topActivity and sends one viewed_screen event. The event's screen_name is the
 * activity's simple class name. init runs before the first activity resumes, so both resumes are
 * seen. The events are then gathered into a JSON object that maps screen name to app_version.
 */
package com.nordalia.targetact.client;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.NordaliaServer;
import support.HostedTest;
import support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class ActivityTrackingTest extends HostedTest {
    public static class LessonActivity extends Activity {
    }

    @Test
    public void everyResumedActivityIsTrackedAndBecomesTheTopActivity() throws Exception {
        NordaliaServer server = Sdk.startServer();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create();
        TargetActClient client = TargetActClient.getInstance();
        client.init(first.get(), true);
        first.start().resume();
        // LessonActivity is a separate subclass so that its screen_name differs from the plain
        // Activity's. setup() resumes it after the first activity, so it becomes the top one.
        LessonActivity lesson = Robolectric.buildActivity(LessonActivity.class).setup().get();
        assertSame(lesson, client.topActivity);
        Sdk.await("two screen views", () -> server.eventNames().stream().filter("viewed_screen"::equals).count() == 2);
        // The map is keyed by screen name, so a repeated view of one screen would overwrite its
        // entry. The await's exact count of two is what rules that out.
        JSONObject screens = new JSONObject();
        for (NordaliaServer.Record r : server.events) {
            if (r.name.equals("viewed_screen")) {
                screens.put(((JSONObject) r.value).getString("screen_name"), ((JSONObject) r.value).getInt("app_version"));
            }
        }
        assertEquals(1, screens.getInt("Activity"));
        assertEquals(1, screens.getInt("LessonActivity"));
    }
}
