package com.reactnativecommunity.netinfo;

/** Stand-in for a third-party React Native package; it creates no modules here. */
public class f_2 implements com.facebook.o.M {
}
