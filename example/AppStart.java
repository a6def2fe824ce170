/*
 * Runs the app the way Android would: Robolectric's setup() takes MainActivity through to a
 * resumed, visible state, and the test prints the content view's first child and its JS module
 * name. It then takes the module named "Device" from getNativeModules and calls it four times:
 * session start, user property, identify and event. It waits until NordaliaServer has recorded the
 * results, prints every event, property and identify that the server received, and stops the
 * server last.
 */
import android.view.ViewGroup;

import com.facebook.o.S;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.telsaza.learning.DeviceModule;
import com.telsaza.learning.MainActivity;
import com.telsaza.learning.MainApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.NordaliaServer;
import support.HostedTest;
import support.Sdk;

/**
 * Starts the app as Android would (MainApplication, then MainActivity) against the stand-in
 * Nordalia server, then plays JS's part: it finds the Device module among the host's modules and
 * calls it. Run: mvn -q test -Dtest=AppStart
 */
public class AppStart extends HostedTest {
    @Test
    public void start() throws Exception {
        NordaliaServer server = Sdk.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content view exists only because setup() has already run the activity through create
        // and resume.
        S root = (S) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("screen: " + root.getClass().getName() + " showing component \"" + root.getJSModuleName() + "\"");

        DeviceModule device = null;
        // If several modules are named "Device", the loop keeps the last one.
        for (NativeModule module : ((MainApplication) RuntimeEnvironment.getApplication()).a().getNativeModules()) {
            if (module.getName().equals("Device")) {
                device = (DeviceModule) module;
            }
        }
        device.startNordaliaEvent();
        device.sendNordaliaUserProperty("plan", "free");
        device.sendNordaliaIdentify("email", "learner@example.org");
        device.sendNordaliaEvent("lesson_started", JavaOnlyMap.of("lesson", 1, "topic", "fractions"));
        // The await covers the effects of all four calls. Without it, the loops below could print
        // lists that are still filling.
        Sdk.await("the server", () -> server.events.size() >= 2 && !server.identifies.isEmpty()
                && server.properties.stream().anyMatch(p -> p.name.equals("plan")));
        for (NordaliaServer.Record r : server.events) {
            System.out.println("server /mev/  visitor " + r.visitor + ": " + r.name + " " + r.value);
        }
        for (NordaliaServer.Record r : server.properties) {
            System.out.println("server /mvpr/ visitor " + r.visitor + ": " + r.name + " = " + r.value);
        }
        for (NordaliaServer.Identify i : server.identifies) {
            System.out.println("server /id/   visitor " + i.visitor + ": " + i.identity + " -> " + i.answeredVid);
        }
        server.stop();
    }
}
