package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/** Stand-in for react-native-splash-screen: b(Activity) shows a full-screen splash dialog. */
public class e_2 {
    public static void b(Activity activity) {
        Dialog splash = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        // The view is blank here, unlike the library's launch-screen layout.
        splash.setContentView(new View(activity));
        splash.setCancelable(false);
        splash.show();
    }
}
