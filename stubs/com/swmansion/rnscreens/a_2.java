package com.swmansion.rnscreens;

/** Stand-in for a third-party React Native package; it creates no modules here. */
public class a_2 implements com.facebook.o.M {
}
