package io.invertase.firebase.config;

/** Stand-in for a third-party React Native package; it creates no modules here. */
public class k_2 implements com.facebook.o.M {
}
