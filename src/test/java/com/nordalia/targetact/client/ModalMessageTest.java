/*
 * Drives the modal in-app message end to end. Messages are queued on the server through InApp, the
 * client polls and shows them as a dialog, and the test clicks the button or close image and waits
 * for the matching event names on the server. All steps run in one test and share one client, so
 * each later dialog is found as the latest one ShadowDialog recorded.
 */
package com.nordalia.targetact.client;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import support.HostedTest;
import support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ModalMessageTest extends HostedTest {
    /**
     * Builds a modal payload where only the action type and target vary; callers put or remove
     * single keys to get the close and error cases.
     */
    private static JSONObject modal(String action, String target) throws Exception {
        return new JSONObject().put("nst", "0").put("ttl", "Keep going").put("ctext", "Your next lesson is ready")
                .put("cta", "Open").put("tc", "#212121").put("cc", "#424242").put("ctabgc", "#FFEB3B")
                .put("bc", "#000000").put("bgc", "#FFFFFF").put("typeofact", action).put("aact", target);
    }

    /**
     * Waits until the latest dialog is showing and carries this title; the showing check skips an
     * earlier dismissed dialog that had the same title.
     */
    private static Dialog awaitDialog(String title) {
        Sdk.await("the dialog " + title, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(ViewIdResources.title)).getText().toString().equals(title));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void polledModalShowsAndItsButtonAndCloseReachTheServer() throws Exception {
        InApp inApp = new InApp();
        List<String> custom = new CopyOnWriteArrayList<>();
        // Collects the custom_action payloads the client passes to onPushEvent, for the check
        // after the modal appears.
        PushCallback callback = new PushCallback() {
            @Override
            public void onPushMessage(com.google.firebase.messaging.RemoteMessage message) {
            }

            @Override
            public void onPushEvent(String event) {
                custom.add(event);
            }
        };
        TargetActClient.getInstance().setActionListener(callback);
        // One message with two actions: a show_notif and a custom_action whose args reach the
        // callback as {"reward":"badge"}.
        inApp.queue("trig-c", new JSONObject().put("r", "show_notif").put("args", new JSONObject().put("nid", "n").put("notif", "x")),
                new JSONObject().put("r", "custom_action").put("args", new JSONObject().put("reward", "badge")));
        inApp.show("trig-m", modal("1", "https://learn.example/next"));

        Dialog dialog = awaitDialog("Keep going");
        assertEquals("Your next lesson is ready", ((TextView) dialog.findViewById(ViewIdResources.message)).getText().toString());
        Button cta = dialog.findViewById(ViewIdResources.button);
        assertEquals("Open", cta.getText().toString());
        // The call-to-action text is black and the strip layout is hidden, so only the modal part
        // of the shared layout is in use.
        assertEquals(Color.BLACK, cta.getCurrentTextColor());
        assertEquals(View.GONE, dialog.findViewById(ViewIdResources.strip).getVisibility());
        assertEquals(Color.WHITE, ((GradientDrawable) dialog.findViewById(ViewIdResources.modal).getBackground()).getColor().getDefaultColor());
        // This is checked without waiting: by the time the modal from trig-m shows, the custom
        // action from trig-c must already have reached the listener.
        assertEquals("[{\"reward\":\"badge\"}]", custom.toString());
        Sdk.await("the view event", () -> inApp.sent("^mobile notif view - trig-m"));

        // With action type "1" the click dismisses the dialog and starts an activity whose data is
        // the aact URL.
        cta.performClick();
        assertFalse(dialog.isShowing());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://learn.example/next", opened.getDataString());
        Sdk.await("the click event", () -> inApp.sent("^mobile notif click - trig-m"));

        // an activity target that the app does not have: the click error is reported
        inApp.show("trig-x", modal("0", "com.telsaza.learning.NoSuchActivity"));
        dialog = awaitDialog("Keep going");
        dialog.findViewById(ViewIdResources.button).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Sdk.await("the click error", () -> inApp.sent("^mobile notif click error - trig-x"));

        inApp.show("trig-close", modal("1", "https://learn.example/next").put("ttl", "Closable"));
        dialog = awaitDialog("Closable");
        dialog.findViewById(ViewIdResources.close_img).performClick();
        assertFalse(dialog.isShowing());
        Sdk.await("the close event", () -> inApp.sent("^mobile notif close - trig-close"));

        // a message without its CTA colour is reported as a view error and not shown
        JSONObject broken = modal("1", "https://learn.example/next");
        broken.remove("ctabgc");
        inApp.show("trig-bad", broken);
        Sdk.await("the view error", () -> inApp.sent("^mobile notif view error - trig-bad"));
        // Not showing here means the broken message left no visible dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
