package com.reactnativecommunity.asyncstorage;

/** Stand-in for a third-party React Native package; it creates no modules here. */
public class j_2 implements com.facebook.o.M {
}
