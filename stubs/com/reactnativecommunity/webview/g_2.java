package com.reactnativecommunity.webview;

/** Stand-in for a third-party React Native package; it creates no modules here. */
public class g_2 implements com.facebook.o.M {
}
