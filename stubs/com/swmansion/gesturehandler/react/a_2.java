package com.swmansion.gesturehandler.react;

import android.content.Context;

/** Stand-in for react-native-gesture-handler's root view. */
public class a_2 extends com.facebook.o.S {
    public a_2(Context context) {
        super(context);
    }
}
