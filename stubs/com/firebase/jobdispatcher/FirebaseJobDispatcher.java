package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Stand-in for FirebaseJobDispatcher (not served): a(job) schedules the job's service with an
 * alarm at the end of its execution window; the service then runs the job (JobService).
 */
public class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job; a job with the same tag is replaced. */
    public int a(Job job) {
        Context context = driver.context;
        Intent intent = new Intent(context, job.service);
        PendingIntent operation = PendingIntent.getService(context, job.tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long at = SystemClock.elapsedRealtime() + job.trigger.windowEnd * 1000L;
        if (job.recurring) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, Math.max(1, job.trigger.windowEnd) * 1000L, operation);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, operation);
        }
        // Always success here, whereas the library can also return failure codes, such as when no
        // driver is available.
        return SCHEDULE_RESULT_SUCCESS;
    }
}
