package com.faizal.OtpVerify;

/** Stand-in for a third-party React Native package; it creates no modules here. */
public class e_2 implements com.facebook.o.M {
}
