/*
 * Shared test plumbing. metaData edits the package info that Robolectric reports, so the SDK sees
 * changes on its next read. startServer makes one NordaliaServer per JVM and points system
 * properties, meta-data and Firebase at it. await polls a condition while draining the main
 * looper.
 */
package support;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.NordaliaServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Does Android's and the backend's part for the tests: servers, meta-data, Firebase, waiting. */
public final class Sdk {
    private Sdk() {
    }

    /** The app's meta-data bundle, as the SDK reads it. */
    public static Bundle metaData() {
        Context app = RuntimeEnvironment.getApplication();
        // This is the live bundle, not a copy, so puts and removes change what the app reads.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    private static NordaliaServer server;

    /**
     * Starts the stand-in backend once a JVM (TargetActClient is a process-wide singleton that keeps
     * the address it was started with) and points the SDK, its reachability probe and Firebase at
     * this machine.
     */
    public static NordaliaServer startServer() throws Exception {
        if (server == null) {
            server = new NordaliaServer();
        }
        // These values are set on every call, not only when the server is made, so each test's
        // meta-data points at the kept server.
        System.setProperty("nordalia.reachability.host", "127.0.0.1");
        System.setProperty("nordalia.reachability.port", String.valueOf(server.port()));
        metaData().putString("NORDALIA_EVBKSERVER", server.host());
        metaData().putString("NORDALIA_VISERVER", server.host());
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.telsaza.learning.firebaseinitprovider");
        return server;
    }

    public static void await(String what, BooleanSupplier condition) {
        // Gives up after 20 seconds, checking every 50 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Only the main thread may idle its looper; from other threads the condition is just
            // polled.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test as an AssertionError.
                throw new AssertionError(e);
            }
        }
    }
}
