/*
 * Host subclass of L that returns a fixed set of packages from g() and the string "index" from
 * e(). It keeps the MainApplication so the unimodules adapter package can receive that
 * application's unimodulesAdapter.
 */
package com.telsaza.learning;

import android.app.Application;

import com.agontuk.RNFusedLocation.h_2;
import com.dylanvann.fastimage.FastImageViewPackage;
import com.facebook.o.L;
import com.facebook.o.M;
import com.reactnativecommunity.asyncstorage.j_2;
import com.swmansion.reanimated.q;

import io.invertase.firebase.analytics.s;
import io.invertase.firebase.config.k_2;

import java.util.Arrays;
import java.util.List;

class MainReactNativeHost extends L {
  /**
   * Read in g() when the package list is built; it must be the same object as the application
   * argument for that adapter to be this application's.
   */
  final MainApplication mainApplication;

  MainReactNativeHost(MainApplication mainApplication, Application application) {
    super(application);
    this.mainApplication = mainApplication;
  }

  @Override
  public boolean k() {
    return false;
  }

  @Override
  protected List<M> g() {
    // Arrays.asList gives a fixed-size list, so callers cannot add or remove packages from it. A
    // new list, with new package instances, is built on every call.
    @SuppressWarnings("UnnecessaryLocalVariable")
    List<M> packages = Arrays
      .<M>asList(new com.facebook.o.e.c_2(),
        new com.facebook.reactnative.androidsdk.d_2(),
        new org.wonday.orientation.c_2(),
        new com.learnium.RNDeviceInfo.b_2(),
        new FastImageViewPackage(),
        new k_2(),
        new d.c.a.c_2(),
        new com.faizal.OtpVerify.e_2(),        
        new j_2(),
        new io.sentry.c_2(),
        new com.airbnb.android.react.lottie.f_2(),
        new com.reactnativecommunity.webview.g_2(),
        new h_2(),
        new com.th3rdwave.safeareacontext.c_2(),
        new com.reactnativecommunity.netinfo.f_2(),
        new org.devio.rn.splashscreen.f_2(),
        new q(),
        new com.swmansion.gesturehandler.react.g_2(),
        new com.swmansion.rnscreens.a_2(),
        new io.invertase.firebase.app.b_2(),
        new io.invertase.firebase.crashlytics.b_2(),
        new s(),
        new org.unimodules.adapters.react.d_2(mainApplication.unimodulesAdapter),
        new AppPackage()
      );
    return packages;
  }

  @Override
  protected String e() {
    // Returned as a constant string.
    return "index";
  }
}
