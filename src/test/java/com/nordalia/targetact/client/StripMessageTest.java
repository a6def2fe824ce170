/*
 * Checks strip and top-bar in-app messages. These are added straight to the activity's window
 * rather than shown as a dialog. windowViews reads those views through Robolectric's window
 * manager shadow, and awaitStrip waits for one with a given title. The single test walks through
 * show, click, close and two failure cases, and it removes each strip before the next message is
 * queued.
 */
package com.nordalia.targetact.client;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import support.HostedTest;
import support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StripMessageTest extends HostedTest {
    private static List<View> windowViews(InApp inApp) {
        // Views added to the activity's window manager, as recorded by Robolectric's
        // ShadowWindowManagerImpl.
        return ((ShadowWindowManagerImpl) Shadow.extract(inApp.activity.getWindowManager())).getViews();
    }

    private static View awaitStrip(InApp inApp, String title) {
        Sdk.await("the strip " + title, () -> windowViews(inApp).stream().anyMatch(v -> v.findViewById(ViewIdResources.title_strip) != null
                && ((TextView) v.findViewById(ViewIdResources.title_strip)).getText().toString().equals(title)));
        // Returns the first window view holding any strip title. Each step removes its strip
        // before the next message, so that is the one just awaited.
        return windowViews(inApp).stream().filter(v -> v.findViewById(ViewIdResources.title_strip) != null).findFirst().get();
    }

    private static JSONObject strip(String nst, String title, String imageUrl) throws Exception {
        // Strip payload with an image URL; typeofact "1" makes the click open aact as a URL, as
        // the click check below shows.
        return new JSONObject().put("nst", nst).put("ttl", title).put("ctext", "Tap to continue").put("iurl", imageUrl)
                .put("tc", "#FFFFFF").put("cc", "#EEEEEE").put("bc", "#000000").put("bgc", "#303F9F")
                .put("typeofact", "1").put("aact", "https://learn.example/streak");
    }

    @Test
    public void polledStripAndTopBarShowInTheWindowAndTheirClickAndCloseRemoveThem() throws Exception {
        InApp inApp = new InApp();
        inApp.show("trig-s", strip("3", "Streak: 5 days", inApp.server.imageUrl(48, 48)));
        View strip = awaitStrip(inApp, "Streak: 5 days");
        assertEquals("Tap to continue", ((TextView) strip.findViewById(ViewIdResources.message_strip)).getText().toString());
        assertEquals(View.VISIBLE, strip.findViewById(ViewIdResources.strip).getVisibility());
        assertEquals(View.GONE, strip.findViewById(ViewIdResources.modal).getVisibility());
        // a fraction of the screen height: the strip stands half way down
        assertEquals(0.5f, ((WindowManager.LayoutParams) strip.getLayoutParams()).verticalMargin, 0);
        Sdk.await("the view event", () -> inApp.sent("^mobile notif view - trig-s"));
        // Clicking the strip body removes the view from the window and opens the aact URL.
        strip.findViewById(ViewIdResources.strip).performClick();
        // Compared by identity, so only this strip instance has to be gone.
        assertEquals(0, windowViews(inApp).stream().filter(v -> v == strip).count());
        assertEquals("https://learn.example/streak", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        Sdk.await("the click event", () -> inApp.sent("^mobile notif click - trig-s"));

        inApp.show("trig-t", strip("2", "Top news", inApp.server.imageUrl(48, 48)));
        View top = awaitStrip(inApp, "Top news");
        // With nst "2" the view's layout y is 50, whereas the nst "3" strip above was placed by a
        // 0.5 vertical margin.
        assertEquals(50, ((WindowManager.LayoutParams) top.getLayoutParams()).y);
        top.findViewById(ViewIdResources.close_img).performClick();
        assertEquals(0, windowViews(inApp).stream().filter(v -> v == top).count());
        Sdk.await("the close event", () -> inApp.sent("^mobile notif close - trig-t"));

        // an image that cannot be had is reported and nothing shows
        inApp.show("trig-e", strip("3", "No image", "https://" + inApp.server.host() + "/missing.png"));
        // A missing image ends in a launching error, and no strip view is left in the window.
        Sdk.await("the launching error", () -> inApp.sent("^mobile notif launching error - trig-e"));
        assertEquals(0, windowViews(inApp).stream().filter(v -> v.findViewById(ViewIdResources.title_strip) != null).count());

        // a strip without its title colour is reported as a view error and nothing shows
        JSONObject broken = strip("3", "No colour", inApp.server.imageUrl(48, 48));
        broken.remove("tc");
        inApp.show("trig-bad", broken);
        Sdk.await("the view error", () -> inApp.sent("^mobile notif view error - trig-bad"));
        assertEquals(0, windowViews(inApp).stream().filter(v -> v.findViewById(ViewIdResources.title_strip) != null).count());
    }
}
