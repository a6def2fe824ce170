package com.firebase.jobdispatcher;

/** Stand-in for FirebaseJobDispatcher's triggers (not served): an execution window in seconds. */
public final class Trigger {
    /** The job runs at the end of the window here. */
    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        // windowStart is ignored here.
        return new JobTrigger(windowEnd);
    }

    public static final class JobTrigger {
        final int windowEnd;

        JobTrigger(int windowEnd) {
            this.windowEnd = windowEnd;
        }
    }
}
