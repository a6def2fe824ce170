package com.facebook.o.e;

/** Stand-in for React Native's main package; it creates no modules here. */
public class c_2 implements com.facebook.o.M {
}
