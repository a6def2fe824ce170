/*
 * Turns on developer options and ADB, sets the motion-event meta-data flag and a version name, and
 * adds an accelerometer. It then inits the client, waits for a visitor id and resumes the
 * activity, so a ShakeDetector registers with the sensor manager. Readings are fed as a flip, a
 * shake and a flip, with real sleeps between them. The test then checks every field of the visitor
 * dialog, long-press copying to the clipboard, and that pausing and stopping the activity
 * dismisses the dialog.
 */
package com.nordalia.targetact.client;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import support.HostedTest;
import support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeveloperDialogTest extends HostedTest {
    /**
     * Sleeps before each reading so the detector sees real time pass between events. x, y and z
     * are accelerations along the device axes.
     */
    private static void feed(SensorEventListener listener, float x, float y, float z, long pauseMs) throws InterruptedException {
        Thread.sleep(pauseMs);
        listener.onSensorChanged(SensorEventBuilder.newBuilder().setValues(new float[]{x, y, z})
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).build());
    }

    @Test
    public void flipShakeFlipOpensTheVisitorDialog() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // the code reads them through Settings.Secure, which Android hands on to Settings.Global
        Settings.Secure.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Secure.putInt(resolver, Settings.Global.ADB_ENABLED, 1);
        Sdk.metaData().putString("NORDALIA_MOTION_EVENT", "yes");
        // This versionName is what appears as "v3.7.1" in the dialog's version line.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.7.1";
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Sdk.startServer();

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        TargetActClient client = TargetActClient.getInstance();
        client.init(controller.get(), true);
        // Waiting for the visitor id first gives the Vid line and the clipboard check a value to
        // compare.
        Sdk.await("a visitor id", () -> client.visitorId != null);
        controller.start().resume();
        // Resuming registered the listener, and the first listener on the sensor manager is taken
        // as the detector.
        SensorEventListener detector = shadowOf(sensors).getListeners().get(0);
        assertTrue(detector instanceof ShakeDetector);

        // GRAVITY_EARTH is about 9.81 m/s². z = +g means lying face up and -g face down.
        float g = SensorManager.GRAVITY_EARTH;
        feed(detector, 0, 0, g, 0);
        feed(detector, 0, 0, -g, 150);
        feed(detector, 0, 0, g, 150);
        // A flip with no shake before it opens nothing.
        assertNull(ShadowDialog.getLatestDialog());
        // Three readings of 3g along x, each 350 ms apart, make up the shake.
        for (int i = 0; i < 3; i++) {
            feed(detector, 3 * g, 0, 0, 350);
        }
        // This flip, coming after the shake, is the one that opens the dialog.
        feed(detector, 0, 0, -g, 150);
        feed(detector, 0, 0, g, 150);

        VisitorInfoDialog dialog = (VisitorInfoDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Vid: " + client.visitorId, ((TextView) dialog.findViewById(ViewIdResources.visitor_id)).getText().toString());
        assertEquals("Cid: tlsz", ((TextView) dialog.findViewById(ViewIdResources.company_id)).getText().toString());
        assertEquals("Pid: " + client.getPushDeviceId(), ((TextView) dialog.findViewById(ViewIdResources.pa_device_id)).getText().toString());
        assertEquals("Telsaza Learning", ((TextView) dialog.findViewById(ViewIdResources.app_name)).getText().toString());
        // The app version and the SDK version each get a leading v and are joined by " | ".
        assertEquals("v3.7.1 | v1.0", ((TextView) dialog.findViewById(ViewIdResources.app_sdk_version)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) dialog.findViewById(ViewIdResources.app_icon)).getDrawable()).getBitmap());

        // A long press copies the field's value and shows a toast. The second long press replaces
        // the clip with the company id.
        dialog.findViewById(ViewIdResources.visitor_id).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(client.visitorId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Visitor ID copied to clipboard", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(ViewIdResources.company_id).performLongClick();
        assertEquals("tlsz", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Pausing and stopping the activity has to dismiss the dialog as well.
        controller.pause().stop();
        assertFalse(dialog.isShowing());
    }
}
