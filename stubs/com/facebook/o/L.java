package com.facebook.o;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's host (no JavaScript engine runs here): on start it makes the
 * ReactApplicationContext and has every package of g() create its native modules, which it keeps,
 * as JS's NativeModules would find them.
 */
public abstract class L {
    private final Application application;
    private final List<NativeModule> nativeModules = new ArrayList<>();

    protected L(Application application) {
        this.application = application;
    }

    /** Whether developer support is on. */
    public abstract boolean k();

    /** The packages, in registration order. */
    protected abstract List<M> g();

    /** The JS main module name. */
    protected abstract String e();

    public synchronized List<NativeModule> getNativeModules() {
        if (nativeModules.isEmpty()) {
            // Modules get a context with no bridge behind it, unlike React Native's host, whose
            // instance manager builds them for a running bridge.
            ReactApplicationContext reactContext = new ReactApplicationContext(application);
            for (M reactPackage : g()) {
                nativeModules.addAll(reactPackage.createNativeModules(reactContext));
            }
        }
        return nativeModules;
    }
}
