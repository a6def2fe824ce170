/*
 * A React Native UI event for one view that delivers its WritableMap payload to JS as
 * "topLoadingStart" and is never coalesced.
 */
package com.reactnativecommunity.webview.events;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Event emitted when loading starts.
 */
public final class LoadingStartEvent extends Event<LoadingStartEvent> {
    public static final Companion companion = new Companion();
    private final WritableMap eventData;

    public LoadingStartEvent(int viewId, WritableMap eventData) {
        super(viewId);
        this.eventData = eventData;
    }

    /**
     * Has no members; its private constructor lets only the enclosing class create it, as the
     * static companion field does once.
     */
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
        return "topLoadingStart";
    }

    @Override
    public short getCoalescingKey() {
        return 0;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), this.eventData);
    }
}
