package com.firebase.jobdispatcher;

import android.content.Context;

/**
 * Stand-in for FirebaseJobDispatcher (not served): the driver that runs jobs, here through the
 * platform's AlarmManager.
 */
public class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}
