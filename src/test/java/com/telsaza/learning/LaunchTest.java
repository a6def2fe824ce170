/*
 * Launches MainActivity through Robolectric and checks what it builds: a showing splash dialog, a
 * secure window, a gesture-handler root view started for the freemium component, and 24 packages,
 * which create between them only the Device module. The second test rotates to landscape and
 * expects the same activity to survive and broadcast the new configuration.
 */
package com.telsaza.learning;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.o.M;
import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import support.HostedTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends HostedTest {
    @Test
    public void launchShowsTheSplashAndTheGestureRootForFreemiumWithEveryPackage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // With FLAG_SECURE set, the window's content is kept out of screenshots and screen
        // recording.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The root view is the first child of android.R.id.content.
        com.swmansion.gesturehandler.react.a_2 root = (com.swmansion.gesturehandler.react.a_2) content.getChildAt(0);
        assertEquals("freemium", root.getJSModuleName());

        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        List<M> packages = ((MainReactNativeHost) app.a()).g();
        // Order matters: AppPackage must be last, at index 23. The package at index 22 must hold
        // the very registry provider the application keeps, with 8 packages in it.
        assertEquals(24, packages.size());
        assertTrue(packages.get(23) instanceof AppPackage);
        org.unimodules.adapters.react.d_2 unimodules = (org.unimodules.adapters.react.d_2) packages.get(22);
        assertSame(app.unimodulesAdapter, unimodules.registryProvider);
        assertEquals(8, unimodules.registryProvider.packages.size());
        List<NativeModule> modules = app.a().getNativeModules();
        // Of all 24 packages, only one module is created.
        assertEquals(1, modules.size());
        assertEquals("Device", modules.get(0).getName());
    }

    @Test
    public void aConfigurationChangeIsBroadcast() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric recreates the activity unless its manifest says it handles the change, so
        // assertSame checks that MainActivity handles it.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast sent carries the new Configuration as its newConfig extra.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("onConfigurationChanged", broadcast.getAction());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, ((Configuration) broadcast.getParcelableExtra("newConfig")).orientation);
    }
}
