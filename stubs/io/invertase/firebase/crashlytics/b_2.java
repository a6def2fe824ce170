package io.invertase.firebase.crashlytics;

/** Stand-in for a third-party React Native package; it creates no modules here. */
public class b_2 implements com.facebook.o.M {
}
