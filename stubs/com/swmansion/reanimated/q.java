package com.swmansion.reanimated;

/** Stand-in for a third-party React Native package; it creates no modules here. */
public class q implements com.facebook.o.M {
}
