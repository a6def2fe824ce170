package com.airbnb.android.react.lottie;

/** Stand-in for a third-party React Native package; it creates no modules here. */
public class f_2 implements com.facebook.o.M {
}
