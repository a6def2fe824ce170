/*
 * Delegate that MainActivity.p() creates; it keeps that activity so a() can hand it to the object
 * it builds.
 */
package com.telsaza.learning;

import com.facebook.o.S;
import com.facebook.o.q;
import com.facebook.o.t;

/**
 * Activity delegate whose root view is provided by
 * "react-native-gesture-handler".
 */

 class GestureHandlerActivityDelegate extends t {
  final MainActivity activity;
  GestureHandlerActivityDelegate(MainActivity activity, q activityContext, String mainComponentName) {
    super(activityContext, mainComponentName);
    this.activity = activity;
  }
@Override
  protected S a() {
    return new com.swmansion.gesturehandler.react.a_2(this.activity);
  }
}
