package com.agontuk.RNFusedLocation;

/** Stand-in for a third-party React Native package; it creates no modules here. */
public class h_2 implements com.facebook.o.M {
}
