package com.th3rdwave.safeareacontext;

/** Stand-in for a third-party React Native package; it creates no modules here. */
public class c_2 implements com.facebook.o.M {
}
