/*
 * Application that supplies one MainReactNativeHost through a() and calls SoLoader.init in
 * onCreate.
 */
package com.telsaza.learning;

import android.app.Application;

import com.facebook.o.L;
import com.facebook.o.v;
import com.facebook.soloader.SoLoader;
import com.telsaza.learning.unimodules.UnimodulePackageList;

import java.util.Arrays;

import k.b.a.c.o;

public class MainApplication extends Application implements v {

  /**
   * Package-visible because MainReactNativeHost reads it when building its package list; built
   * from UnimodulePackageList plus an empty list.
   */
  final org.unimodules.adapters.react.g_2 unimodulesAdapter =
      new org.unimodules.adapters.react.g_2(
          new UnimodulePackageList().getModules(),
          Arrays.<o>asList());

  /**
   * Created during field initialization, before onCreate runs.
   */
  private final L reactNativeHost =
      new MainReactNativeHost(this, this);

  @Override
  public L a() {
    return reactNativeHost;
  }  

  @Override
  public void onCreate() {
    super.onCreate();
    SoLoader.init(this, false);
  }
}
