/*
 * Tests the HTML in-app message, shown as a dialog holding a WebView. The test reaches the page's
 * script bridge by reflection on the JavaScript interface the client registers as "app". It drives
 * the WebViewClient callbacks by hand and checks what the server receives. Four messages run in
 * sequence, each awaited as a new dialog, because every one is dismissed by its script call, link
 * or close image.
 */
package com.nordalia.targetact.client;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

import support.HostedTest;
import support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewMessageTest extends HostedTest {
    private static Dialog awaitWebDialog(String after) {
        // The toString of a dialog without its own override carries the object's identity.
        // Comparing against after therefore keeps an earlier dialog from being returned again, and
        // a null after accepts any dialog.
        Sdk.await("the web view dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(ViewIdResources.webView) != null
                && !String.valueOf(ShadowDialog.getLatestDialog()).equals(after));
        return ShadowDialog.getLatestDialog();
    }

    /** JavaScript calls window.app.name(args). */
    private static void js(WebView view, String name, Object... args) throws Exception {
        Object app = shadowOf(view).getJavascriptInterface("app");
        // Calls every declared method of that name. setAccessible lets the call through when the
        // interface class or method is not public.
        for (Method m : app.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(app, args);
            }
        }
    }

    @Test
    public void polledHtmlShowsAndItsScriptInterfaceAndLinksWork() throws Exception {
        InApp inApp = new InApp();
        // nst "4" payload whose code is loaded into the web view; icon_style "1" leaves the close
        // image hidden, as asserted below.
        JSONObject html = new JSONObject().put("nst", "4").put("typeofact", "0").put("icon_style", "1")
                .put("code", "<html><body><a href='https://learn.example/x'>Go</a></body></html>");
        inApp.show("trig-w", html);
        Dialog dialog = awaitWebDialog(null);
        WebView view = dialog.findViewById(ViewIdResources.webView);
        ShadowWebView.LoadData loaded = shadowOf(view).getLastLoadData();
        assertEquals(html.getString("code"), loaded.data);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(View.GONE, dialog.findViewById(ViewIdResources.close_img).getVisibility());

        // the page finishes loading, then its script and a link are used
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Robolectric's WebView renders nothing, so the page-finished callback is invoked
        // directly, with a data URL of the loaded HTML.
        client.onPageFinished(view, "data:text/html," + loaded.data);
        // Property values are JSON text: "{\"unit\":4}" arrives as an object with unit 4, and
        // "\"gold\"" arrives as the string gold.
        js(view, "pushVisProps", "level", "{\"unit\":4}");
        js(view, "pushVisProps", "plan", "\"gold\"");
        js(view, "pushEvent", "quiz_opened", "{\"from\":\"banner\"}");
        js(view, "pushEvent", "broken", "not json");
        js(view, "makeToast", "Saved", false);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        Sdk.await("the view, event, error and properties", () -> inApp.sent("^mobile notif view - trig-w") && inApp.sent("quiz_opened")
                && inApp.sent("^mobile notif click error - trig-w") && inApp.server.properties.stream().anyMatch(p -> "gold".equals(p.value)));
        assertEquals(4, ((JSONObject) inApp.server.properties.stream().filter(p -> p.name.equals("level")).findFirst().get().value).getInt("unit"));

        // put changes html itself, so icon_style stays "0" for the trig-d and trig-c messages too;
        // that is why the fourth dialog has a visible close image to click.
        inApp.show("trig-l", html.put("icon_style", "0"));
        Dialog second = awaitWebDialog(dialog.toString());
        WebView secondView = second.findViewById(ViewIdResources.webView);
        assertEquals(View.VISIBLE, second.findViewById(ViewIdResources.close_img).getVisibility());
        // Returning true means the client handles the link itself: it opens the URL as an activity
        // and dismisses the dialog.
        assertTrue(shadowOf(secondView).getWebViewClient().shouldOverrideUrlLoading(secondView, "https://learn.example/x"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://learn.example/x", opened.getDataString());
        assertFalse(second.isShowing());
        Sdk.await("the link click", () -> inApp.sent("^mobile notif click - trig-l"));

        inApp.show("trig-d", html);
        Dialog third = awaitWebDialog(second.toString());
        js(third.findViewById(ViewIdResources.webView), "openDeepLink", "https://learn.example/deep");
        assertEquals("https://learn.example/deep", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertFalse(third.isShowing());
        inApp.show("trig-c", html);
        Dialog fourth = awaitWebDialog(third.toString());
        fourth.findViewById(ViewIdResources.close_img).performClick();
        assertFalse(fourth.isShowing());
        Sdk.await("the close event", () -> inApp.sent("^mobile notif close - trig-c"));
    }
}
