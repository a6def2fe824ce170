/*
 * createNativeModules makes a fresh DeviceModule bound to the given context on every call. It
 * returns it in an immutable one-element list, so callers cannot add to that list.
 */
package com.telsaza.learning;

import com.facebook.o.M;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * The app's own React Native package: it hands the host the Device module.
 */
class AppPackage implements M {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.<NativeModule>singletonList(new DeviceModule(reactContext));
  }
}
