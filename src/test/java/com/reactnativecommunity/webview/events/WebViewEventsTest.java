/*
 * Checks each WebView event class against a recording RCTEventEmitter. Every event, built with
 * view tag 7 and one shared data map, must refuse coalescing and, when dispatched, pass that very
 * map object under its top-prefixed name.
 */
package com.reactnativecommunity.webview.events;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import support.HostedTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

public class WebViewEventsTest extends HostedTest {
    @Test
    public void eachEventDispatchesItsDataUnderItsNameAndViewTag() {
        WritableMap data = JavaOnlyMap.of("url", "https://learn.example/");
        List<Event<?>> events = Arrays.asList(new HttpErrorEvent(7, data), new LoadingErrorEvent(7, data),
                new LoadingFinishEvent(7, data), new LoadingStartEvent(7, data), new LoadingProgressEvent(7, data),
                new MessageEvent(7, data));
        List<String> names = new ArrayList<>();
        RCTEventEmitter emitter = new RCTEventEmitter() {
            @Override
            public void receiveEvent(int targetTag, String eventName, WritableMap event) {
                assertEquals(7, targetTag);
                // assertSame requires the event to pass on the map it was given, not a copy.
                assertSame(data, event);
                names.add(eventName);
            }

            @Override
            public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) {
            }
        };
        for (Event<?> event : events) {
            assertFalse(event.canCoalesce());
            event.dispatch(emitter);
        }
        // The expected names follow the order of the events list, one per event.
        assertEquals(Arrays.asList("topHttpError", "topLoadingError", "topLoadingFinish", "topLoadingStart",
                "topLoadingProgress", "topMessage"), names);
    }
}
