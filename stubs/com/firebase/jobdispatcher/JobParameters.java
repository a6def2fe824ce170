package com.firebase.jobdispatcher;

/** Stand-in for FirebaseJobDispatcher's job parameters (not served). */
public class JobParameters {
    private final String tag;
    final int startId;

    JobParameters(String tag, int startId) {
        this.tag = tag;
        this.startId = startId;
    }

    public String getTag() {
        return tag;
    }
}
