/*
 * Schedules PushAmplifyFallbackService through the Firebase job dispatcher on its own thread.
 * Every failure is printed and ignored, so initialize goes on to set the alarm either way.
 */
package com.nordalia.targetact.client.pushamplify;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;

final class FallbackJobScheduler implements Runnable {
    final Context context;

    FallbackJobScheduler(final Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            final FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
            final Job.Builder builder = dispatcher.newJobBuilder();
            builder.setService(PushAmplifyFallbackService.class);
            // The fixed tag gives every call the same job identity rather than a new one each
            // time.
            builder.setTag("__pushamplifyjob");
            builder.b(true);
            builder.a(2);
            // The window is in seconds: 4 * 60 * 60 = 14400, so the job may run any time within
            // four hours.
            builder.setTrigger(Trigger.executionWindow(0, 4 * 60 * 60));
            builder.a(true);
            dispatcher.a(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
