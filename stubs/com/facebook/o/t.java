package com.facebook.o;

/**
 * Stand-in for React Native's activity delegate: takes the host from the application, builds the
 * root view with a() and shows it for the activity's component.
 */
public class t {
    private final q activity;
    private final String mainComponentName;

    protected t(q activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected S a() {
        return new S(activity);
    }

    void onCreate() {
        L host = ((v) activity.getApplication()).a();
        S rootView = a();
        rootView.startReactApplication(host, mainComponentName);
        activity.setContentView(rootView);
    }
}
