package com.facebook.o;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for React Native's activity: onCreate hands over to the delegate from p().
 */
public abstract class q extends Activity {
    protected String q() {
        return null;
    }

    protected t p() {
        return new t(this, q());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delegate is made here and gets no saved state, whereas React Native's activity makes
        // it in its constructor and passes on the Bundle.
        p().onCreate();
    }
}
