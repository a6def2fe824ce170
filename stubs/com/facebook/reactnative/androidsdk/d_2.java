package com.facebook.reactnative.androidsdk;

/** Stand-in for a third-party React Native package; it creates no modules here. */
public class d_2 implements com.facebook.o.M {
}
