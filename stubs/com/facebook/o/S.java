package com.facebook.o;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for React Native's root view: it holds the component it was started for.
 */
public class S extends FrameLayout {
    private String moduleName;

    public S(Context context) {
        super(context);
    }

    public void startReactApplication(L host, String moduleName) {
        // This only builds the modules and keeps the name. React Native's root view runs the
        // JavaScript application.
        host.getNativeModules();
        this.moduleName = moduleName;
    }

    public String getJSModuleName() {
        return moduleName;
    }
}
