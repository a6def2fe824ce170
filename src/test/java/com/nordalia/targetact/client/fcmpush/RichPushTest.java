/*
 * Tests the rich push layouts: carousel, slider, banner with buttons, animated banner and GIF.
 * Each test delivers a push, inflates the posted notification's expanded RemoteViews with
 * Push.apply, and reads titles, visibility and bitmap pixels from the result. Clicks act on a
 * fresh inflation of whatever notification is posted at that moment. Navigation and animation
 * repost the notification, so later states are awaited rather than read at once. carousel builds
 * the item list shared by the carousel and slider tests.
 */
package com.nordalia.targetact.client.fcmpush;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.nordalia.targetact.client.GcmActivityShower;
import com.nordalia.targetact.client.ViewIdResources;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.NordaliaServer;
import support.HostedTest;
import support.Push;
import support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics: the legacy Bitmap shadow makes a posted bitmap immutable, which Android does not. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RichPushTest extends HostedTest {
    /**
     * Serves the images the pushes refer to; started again before each test.
     */
    private NordaliaServer server;

    @Before
    public void start() throws Exception {
        server = Sdk.startServer();
    }

    /**
     * Reads the centre pixel of the ImageView's bitmap; comparing it between inflations tells
     * whether a different frame is shown.
     */
    private static int pixel(View view) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks a view of the posted notification's expanded view, as the system UI would. */
    private static void click(String tag, int runId, int viewId) {
        // Inflates the expanded view of the notification posted now and clicks the given view, so
        // the click uses the intents of the latest repost.
        Push.apply(Push.posted(tag, runId).bigContentView).findViewById(viewId).performClick();
    }

    /**
     * Each item's image width is 100 + 10 × index, so three items are 100, 110 and 120 pixels wide
     * and distinct, and item i deep-links to /item/i.
     */
    private String carousel(String... titles) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < titles.length; i++) {
            items.put(new JSONObject().put("url", server.imageUrl(100 + i * 10, 80)).put("title", titles[i])
                    .put("subtitle", "part " + i).put("deeplink", "https://learn.example/item/" + i));
        }
        // The push-level action is a URL with typeofaction "1"; the items carry their own deep
        // links, which the middle image uses.
        return new JSONObject().put("activity", "https://learn.example/week").put("typeofaction", "1")
                .put("title", "This week").put("title_open", "Three new lessons").put("icon", "nordalia_logo")
                .put("sicon", "").put("msg", "Swipe through").put("data", items).toString();
    }

    @Test
    public void carouselShowsItsItemsAndNextAndPreviousMoveThrough() throws Exception {
        // carousel_type chooses the layout; carouselInfo carries the JSON built by carousel.
        Push.deliver(Push.data("__nordalia", "true", "carousel_type", "carousel", "trig_id", "c1", "__push_tag", "car",
                "__run_id", "5", "__trace_id", "trace-c1", "carouselInfo", carousel("Fractions", "Decimals", "Ratios")));
        View shown = Push.apply(Push.posted("car", 5).bigContentView);
        assertEquals("This week", text(shown, ViewIdResources.imagetitleopen));
        assertEquals("Three new lessons", text(shown, ViewIdResources.imagesubtitleopen));
        assertEquals("Fractions", text(shown, ViewIdResources.imagetitle));
        assertEquals(View.GONE, shown.findViewById(ViewIdResources.maintitlebar).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(ViewIdResources.subtitlebar).getVisibility());
        Sdk.await("the received event", () -> server.eventNames().contains("^push recved - c1"));

        click("car", 5, ViewIdResources.imagenotiright);
        Sdk.await("the next item", () -> text(Push.apply(Push.posted("car", 5).bigContentView), ViewIdResources.imagetitle).equals("Decimals"));
        click("car", 5, ViewIdResources.imagenotileft);
        Sdk.await("the first item", () -> text(Push.apply(Push.posted("car", 5).bigContentView), ViewIdResources.imagetitle).equals("Fractions"));
        // Left from the first item wraps to the last, so Fractions goes to Ratios.
        click("car", 5, ViewIdResources.imagenotileft);
        Sdk.await("the last item", () -> text(Push.apply(Push.posted("car", 5).bigContentView), ViewIdResources.imagetitle).equals("Ratios"));
        // Moving through the items reposts the notification, yet the received event is sent only
        // once.
        assertEquals(1, server.eventNames().stream().filter("^push recved - c1"::equals).count());

        // the middle image opens the selected item's own deep link, by the push's action type
        Push.apply(Push.posted("car", 5).bigContentView).findViewById(ViewIdResources.imagenotimiddle).performClick();
        Intent click = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GcmActivityShower.class.getName(), click.getComponent().getClassName());
        Robolectric.buildActivity(GcmActivityShower.class, click).create();
        // The selected item is Ratios, index 2, so /item/2 opens. That URL has no query, so the
        // marker parameter follows a ?.
        assertEquals("https://learn.example/item/2?__nordalia=true", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void sliderShowsTwoItemsAndHidesTitlesWhenOneIsMissing() throws Exception {
        Push.deliver(Push.data("__nordalia", "true", "carousel_type", "slider", "trig_id", "s1", "__push_tag", "sl",
                "__run_id", "6", "__trace_id", "trace-s1", "carouselInfo", carousel("Fractions", "Decimals", "")));
        View shown = Push.apply(Push.posted("sl", 6).bigContentView);
        assertEquals("Fractions", text(shown, ViewIdResources.imagetitle1));
        assertEquals("Decimals", text(shown, ViewIdResources.imagetitle2));
        assertEquals(View.VISIBLE, shown.findViewById(ViewIdResources.title_layout_one).getVisibility());
        // One step right moves the slider by one item: the pair Fractions, Decimals becomes
        // Decimals and the untitled third.
        click("sl", 6, ViewIdResources.imagenotiright);
        Sdk.await("the next pair", () -> text(Push.apply(Push.posted("sl", 6).bigContentView), ViewIdResources.imagetitle1).equals("Decimals"));
        View next = Push.apply(Push.posted("sl", 6).bigContentView);
        // With one title of the pair missing, both title layouts are hidden, not only the empty
        // one.
        assertEquals(View.GONE, next.findViewById(ViewIdResources.title_layout_one).getVisibility());
        assertEquals(View.GONE, next.findViewById(ViewIdResources.title_layout_two).getVisibility());
    }

    @Test
    public void bannerShowsTheImageAndItsActionButtons() throws Exception {
        // Two buttons select the two-button row; each carries its own target and action type.
        JSONArray buttons = new JSONArray()
                .put(new JSONObject().put("title", "Start").put("activity", "com.telsaza.learning.MainActivity").put("type", "0"))
                .put(new JSONObject().put("title", "Later").put("activity", "https://learn.example/later").put("type", "1"));
        Push.deliver(Push.data("__nordalia", "true", "type", "image", "image_type", "banner", "trig_id", "b1",
                "__push_tag", "ban", "__run_id", "8", "bigimg", server.imageUrl(300, 150), "action_buttons", buttons.toString()));
        Notification n = Push.posted("ban", 8);
        View shown = Push.apply(n.bigContentView);
        Bitmap banner = ((BitmapDrawable) ((ImageView) shown.findViewById(ViewIdResources.imagebanner)).getDrawable()).getBitmap();
        // The banner keeps the served width: imageUrl(300, 150) gives 300.
        assertEquals(300, banner.getWidth());
        assertEquals(View.VISIBLE, shown.findViewById(ViewIdResources.image2buttons).getVisibility());
        assertEquals(View.GONE, shown.findViewById(ViewIdResources.image1button).getVisibility());
        assertEquals("Start", text(shown, ViewIdResources.button2_1));
        assertEquals("Later", text(shown, ViewIdResources.button2_2));
        // Clicking a button starts an activity with that button's target and type as string
        // extras, here the URL and "1" of Later.
        shown.findViewById(ViewIdResources.button2_2).performClick();
        Intent later = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://learn.example/later", later.getStringExtra("activity"));
        assertEquals("1", later.getStringExtra("typeofaction"));
    }

    @Test
    public void animatedBannerAnimatesUntilItsDeleteIntentStopsIt() throws Exception {
        Push.deliver(Push.data("__nordalia", "true", "type", "image", "image_type", "animated_banner", "trig_id", "b2",
                "__push_tag", "anim", "__run_id", "9", "bigimg", server.gifUrl(3)));
        Notification first = Push.posted("anim", 9);
        // Records the first frame so that the wait below can see the animation repost a different
        // one.
        int firstFrame = pixel(Push.apply(first.bigContentView).findViewById(ViewIdResources.imagebanner));
        Sdk.await("another frame", () -> pixel(Push.apply(Push.posted("anim", 9).bigContentView)
                .findViewById(ViewIdResources.imagebanner)) != firstFrame);
        // a carousel's actions are not held up by the running animation
        Push.deliver(Push.data("__nordalia", "true", "carousel_type", "carousel", "trig_id", "c2", "__push_tag", "car2",
                "__run_id", "11", "carouselInfo", carousel("Fractions", "Decimals")));
        click("car2", 11, ViewIdResources.imagenotiright);
        Sdk.await("the next item", () -> text(Push.apply(Push.posted("car2", 11).bigContentView), ViewIdResources.imagetitle).equals("Decimals"));

        // a second animated banner stops the first one's animation
        Push.deliver(Push.data("__nordalia", "true", "type", "image", "image_type", "animated_banner", "trig_id", "b3",
                "__push_tag", "anim", "__run_id", "12", "bigimg", server.gifUrl(3)));
        // Waiting for run 9 to vanish shows that the stop also cancels its notification, while run
        // 12 stays posted for the step below.
        Sdk.await("the first animation stopped and cancelled", () -> Push.posted("anim", 9) == null);

        // The delete intent carries the FCM receive action. Its extras, delivered as a push, stop
        // the animation and remove run 12.
        Intent stop = shadowOf(Push.posted("anim", 12).deleteIntent).getSavedIntent();
        assertEquals("com.google.android.c2dm.intent.RECEIVE", stop.getAction());
        Push.deliver(stop.getExtras());
        Sdk.await("the animation stopped and cancelled", () -> Push.posted("anim", 12) == null);
    }

    @Test
    public void gifShowsItsFirstFrameAndThePlayButtonPlaysIt() throws Exception {
        Push.deliver(Push.data("__nordalia", "true", "type", "image", "image_type", "gif", "trig_id", "g1",
                "__push_tag", "gif", "__run_id", "10", "bigimg", server.gifUrl(3), "title", "Watch", "text", "A short clip"));
        View shown = Push.apply(Push.posted("gif", 10).bigContentView);
        // Frame before play; checked below to be non-zero, so a real first frame was drawn before
        // playback.
        int firstFrame = pixel(shown.findViewById(ViewIdResources.imagegif));
        assertEquals(View.VISIBLE, shown.findViewById(ViewIdResources.imagegifplay).getVisibility());
        assertEquals("Watch", shadowOf(Push.posted("gif", 10)).getContentTitle());

        // The play button turns invisible while the GIF plays and visible again when it ends; each
        // state is awaited on a fresh inflation.
        shown.findViewById(ViewIdResources.imagegifplay).performClick();
        Sdk.await("playing", () -> Push.apply(Push.posted("gif", 10).bigContentView)
                .findViewById(ViewIdResources.imagegifplay).getVisibility() == View.INVISIBLE);
        Sdk.await("played to the end", () -> Push.apply(Push.posted("gif", 10).bigContentView)
                .findViewById(ViewIdResources.imagegifplay).getVisibility() == View.VISIBLE);
        assertNotEquals(0, firstFrame);
        // Playback reposts do not resend the received event.
        assertEquals(1, server.eventNames().stream().filter("^push recved - g1"::equals).count());
    }
}
