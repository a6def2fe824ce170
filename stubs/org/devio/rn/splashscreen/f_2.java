package org.devio.rn.splashscreen;

/** Stand-in for a third-party React Native package; it creates no modules here. */
public class f_2 implements com.facebook.o.M {
}
