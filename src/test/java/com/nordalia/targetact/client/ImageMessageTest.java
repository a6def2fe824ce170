/*
 * Sends polled image messages through the InApp helper and checks the dialog's size, that the
 * in-app close button is the visible one, and that a click opens the message's link. It also
 * checks the view, click, close and view-error reports sent under each trigger id. Images are
 * requested from the server at sizes derived from the screen width, so every expected window size
 * can be computed from that one number.
 */
package com.nordalia.targetact.client;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import support.HostedTest;
import support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics: the legacy BitmapFactory shadow makes a bitmap of any bytes, an image or not. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageMessageTest extends HostedTest {
    /**
     * Returns the latest dialog once one exists and is showing. Earlier dialogs are never looked
     * at.
     */
    private static Dialog awaitImageDialog() {
        Sdk.await("the image dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void polledImageIsSizedToTheScreenAndItsClickAndCloseReachTheServer() throws Exception {
        InApp inApp = new InApp();
        int screen = inApp.activity.getResources().getDisplayMetrics().widthPixels;
        // The image is 0.7 of the screen width wide and the full width tall: on a 1000-pixel
        // screen, 700 by 1000.
        JSONObject image = new JSONObject().put("nst", "1").put("iurl", inApp.server.imageUrl(screen * 7 / 10, screen))
                .put("bc", "#000000").put("bgc", "#FFFFFF").put("typeofact", "1").put("aact", "https://learn.example/offer");
        inApp.show("trig-i", image);
        Dialog dialog = awaitImageDialog();
        ImageView shown = dialog.findViewById(ViewIdResources.image);
        assertEquals(View.VISIBLE, shown.getVisibility());
        // The bitmap's height ends up equal to the screen width, 1000 in the example.
        assertEquals(screen, ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight());
        assertEquals(View.GONE, dialog.findViewById(ViewIdResources.close_img).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(ViewIdResources.close_img_inapp).getVisibility());
        // it fits the 0.75-width box as it is, less the margin
        assertEquals(screen * 7 / 10 - 10, dialog.getWindow().getAttributes().width);
        // The height loses the same 10-pixel margin: 990 on a 1000-pixel screen.
        assertEquals(screen - 10, dialog.getWindow().getAttributes().height);
        Sdk.await("the view event", () -> inApp.sent("^mobile notif view - trig-i"));

        // Clicking the image closes the dialog and starts an activity for the aact address.
        shown.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("https://learn.example/offer", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        Sdk.await("the click event", () -> inApp.sent("^mobile notif click - trig-i"));

        // a very wide image is scaled to the maximum width
        inApp.show("trig-w", new JSONObject(image.toString()).put("iurl", inApp.server.imageUrl(screen * 2, screen / 2)));
        // Comparing against the first dialog keeps the await from succeeding on the one already
        // seen.
        Sdk.await("the second dialog", () -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog wide = ShadowDialog.getLatestDialog();
        assertEquals((int) (screen * 0.75) - 10, wide.getWindow().getAttributes().width);
        // The 4:1 image keeps its ratio. On a 1000-pixel screen the width is 750 - 10 = 740, and
        // the height is (int)(750 / 4f) = 187, minus 10, giving 177.
        assertEquals((int) ((int) (screen * 0.75) / 4f) - 10, wide.getWindow().getAttributes().height);
        // The in-app close button dismisses the dialog, which then sends the close report.
        wide.findViewById(ViewIdResources.close_img_inapp).performClick();
        assertFalse(wide.isShowing());
        Sdk.await("the close event", () -> inApp.sent("^mobile notif close - trig-w"));

        // a message without its background colour is reported as a view error and not shown
        JSONObject broken = new JSONObject(image.toString());
        broken.remove("bgc");
        inApp.show("trig-bad", broken);
        Sdk.await("the view error", () -> inApp.sent("^mobile notif view error - trig-bad"));
        // The latest dialog is still the dismissed wide one, so a dialog that is not showing means
        // no new one opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // an image address that answers with no image: reported, and no dialog shows
        inApp.show("trig-none", new JSONObject(image.toString()).put("iurl", "https://" + inApp.server.host() + "/nv/"));
        Sdk.await("the view error", () -> inApp.sent("^mobile notif view error - trig-none"));
        // As before, the latest dialog not showing means this message opened none.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
