/*
 * Activity that rebroadcasts configuration changes, sets FLAG_SECURE on its window after creation,
 * and gives its delegate the main component name "freemium".
 */
package com.telsaza.learning;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.facebook.o.q;
import com.facebook.o.t;

public class MainActivity extends q {

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // No package or component is set, so any receiver registered for this action string can
    // receive it.
    Intent intent = new Intent("onConfigurationChanged");
    intent.putExtra("newConfig", newConfig);
    this.sendBroadcast(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate.
    org.devio.rn.splashscreen.e_2.b(this);

    super.onCreate(savedInstanceState);

    // disallow screenshot
    this.getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE);
  }

  @Override
  protected String q() {
    return "freemium";
  }

  @Override
  protected t p() {
    // Passes this twice, once as MainActivity and once as q.
    return new GestureHandlerActivityDelegate(this, this, q());
  }
}
