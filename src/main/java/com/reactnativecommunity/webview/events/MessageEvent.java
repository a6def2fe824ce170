/*
 * A React Native UI event for one view that delivers its WritableMap payload to JS as "topMessage"
 * and is never coalesced.
 */
package com.reactnativecommunity.webview.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Event emitted when the WebView posts a message.
 */
public final class MessageEvent extends Event<MessageEvent> {
    public static final Companion companion = new Companion();
    private final WritableMap eventData;

    public MessageEvent(int viewId, WritableMap eventData) {
        super(viewId);
        this.eventData = eventData;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    @Override
    public boolean canCoalesce() {
        return false;
    }

    @Override
    public String getEventName() {
        return "topMessage";
    }

    @Override
    public short getCoalescingKey() {
        return 0;
    }

    /**
     * Uses the literal name instead of getEventName(); the two strings match, so changing one
     * means changing the other.
     */
    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), "topMessage", this.eventData);
    }
}
