package io.invertase.firebase.analytics;

/** Stand-in for a third-party React Native package; it creates no modules here. */
public class s implements com.facebook.o.M {
}
