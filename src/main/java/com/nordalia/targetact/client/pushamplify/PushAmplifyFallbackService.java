/*
 * Dispatcher job that hands alarm restoration to a FallbackAlarmSetter thread and reports the job
 * finished at once, with the reschedule flag set.
 */
package com.nordalia.targetact.client.pushamplify;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class PushAmplifyFallbackService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters jobParams) {
        new Thread(new FallbackAlarmSetter(this)).start();
        jobFinished(jobParams, true);
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters jobParams) {
        return false;
    }
}
