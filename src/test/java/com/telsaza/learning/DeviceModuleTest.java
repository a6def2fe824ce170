/*
 * Drives the Device native module as JavaScript would: it finds the module in the host's module
 * list after MainActivity is set up, then checks what reaches the shared Nordalia server (session
 * start, events, user properties and identify calls). The first test also compares the JSON sent
 * with ReadableMapConverter's output, covering how numbers and nulls come out. The second test
 * removes the company id from meta-data and expects the failure to be printed to stdout instead of
 * thrown.
 */
package com.telsaza.learning;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.nordalia.targetact.client.TargetActClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import standin.NordaliaServer;
import support.HostedTest;
import support.Sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DeviceModuleTest extends HostedTest {
    private NordaliaServer server;


    /** The Device module as JS finds it: by name among the modules that the host created. */
    private DeviceModule device() {
        // Setting up the activity runs MainActivity's onCreate before the module list is read.
        Robolectric.buildActivity(MainActivity.class).setup();
        return (DeviceModule) ((MainApplication) RuntimeEnvironment.getApplication()).a().getNativeModules().stream()
                .filter(m -> m.getName().equals("Device")).findFirst().get();
    }

    @Test
    public void jsCallsReachTheServer() throws Exception {
        server = Sdk.startServer();
        DeviceModule device = device();
        device.startNordaliaEvent();
        assertTrue(TargetActClient.getInstance().isInited());
        // Starting sends exactly one event, "started session", before any other call.
        Sdk.await("session start", () -> server.events.size() == 1);
        assertEquals("started session", server.events.get(0).name);

        // JavaOnlyMap.of takes alternating keys and values. The mix covers a string, an int, a
        // boolean, a null, a nested array and a nested map.
        JavaOnlyMap params = JavaOnlyMap.of("course", "algebra", "score", 3, "passed", true, "none", null,
                "tags", JavaOnlyArray.of("a", 1, JavaOnlyMap.of("x", 2)), "meta", JavaOnlyMap.of("level", 2));
        device.sendNordaliaEvent("quiz", params);
        // A null map is sent as an empty JSON object, as the check on events.get(2) shows.
        device.sendNordaliaEvent("opened", null);
        device.sendNordaliaUserProperty("plan", "free");
        // An identify with a null value sends nothing; only the next call reaches the server, so
        // identifies.size() is 1.
        device.sendNordaliaIdentify("email", null);
        device.sendNordaliaIdentify("email", "ana@example.org");
        // Three events in all: the session start, quiz and opened.
        Sdk.await("events, property and identify", () -> server.events.size() == 3
                && server.properties.stream().anyMatch(p -> p.name.equals("plan")) && server.identifies.size() == 1);

        JSONObject converted = new ReadableMapConverter().toJSONObject(params);
        // Numbers come out as doubles, including nested ones: 3 becomes 3.0.
        assertEquals(3.0, converted.get("score"));
        assertEquals(1.0, converted.getJSONArray("tags").get(1));
        assertEquals(2.0, converted.getJSONArray("tags").getJSONObject(2).get("x"));
        assertEquals(2.0, converted.getJSONObject("meta").get("level"));
        JSONObject quiz = (JSONObject) server.events.get(1).value;
        assertEquals("quiz", server.events.get(1).name);
        // The quiz payload on the server is the same JSON string that the converter gives.
        assertEquals(converted.toString(), quiz.toString());
        assertEquals("algebra", quiz.getString("course"));
        assertEquals(true, quiz.get("passed"));
        // A null entry is dropped, not sent as a JSON null.
        assertFalse(quiz.has("none"));
        assertEquals("a", quiz.getJSONArray("tags").get(0));
        assertEquals("opened", server.events.get(2).name);
        assertEquals(0, ((JSONObject) server.events.get(2).value).length());
        assertEquals(Arrays.asList("email", "ana@example.org"), server.identifies.get(0).identity);
    }

    @Test
    public void startWithoutACompanyIdIsCaught() throws Exception {
        server = Sdk.startServer();
        // Sdk.startServer never sets this key, so its removal lasts. The resulting AbortException
        // is expected to be caught and printed to System.out.
        Sdk.metaData().remove("NORDALIA_COMPANY_ID");
        DeviceModule device = device();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The PrintStream flushes on every write, and stdout is restored in finally even if the
        // call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            device.startNordaliaEvent();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("AbortException"));
    }
}
