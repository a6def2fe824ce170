package com.dylanvann.fastimage;

/** Stand-in for a third-party React Native package; it creates no modules here. */
public class FastImageViewPackage implements com.facebook.o.M {
}
