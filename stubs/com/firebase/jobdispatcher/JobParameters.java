package com.firebase.jobdispatcher;

/** Stand-in for FirebaseJobDispatcher's job parameters (not served): which start of the service runs the job. */
public class JobParameters {
    final int startId;

    JobParameters(int startId) {
        this.startId = startId;
    }
}
