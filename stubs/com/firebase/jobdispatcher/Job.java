package com.firebase.jobdispatcher;

/**
 * Stand-in for FirebaseJobDispatcher's job (not served), with the builder members that
 * FallbackJobScheduler calls.
 */
public class Job {
    final Class<? extends JobService> service;
    final String tag;
    final boolean recurring;
    final Trigger.JobTrigger trigger;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        recurring = builder.recurring;
        trigger = builder.trigger;
    }

    public static class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean recurring;
        private Trigger.JobTrigger trigger;

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Recurring. */
        public Builder b(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        /** Lifetime; alarms here last until reboot whatever it is. */
        public Builder a(int lifetime) {
            // The library can keep a job across reboots when given its forever lifetime.
            return this;
        }

        /** Replace current; a job under the same tag is always replaced here. */
        public Builder a(boolean replaceCurrent) {
            // The library keeps the existing job when this is false, which is its default.
            return this;
        }

        public Builder setTrigger(Trigger.JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
