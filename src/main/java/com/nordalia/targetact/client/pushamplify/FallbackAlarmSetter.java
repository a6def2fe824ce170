/*
 * Restores the repeating alarm from the dispatcher job's thread when no matching PendingIntent
 * exists, so a lost alarm comes back on the next job run.
 */
package com.nordalia.targetact.client.pushamplify;

class FallbackAlarmSetter implements Runnable {
    final PushAmplifyFallbackService service;

    FallbackAlarmSetter(final PushAmplifyFallbackService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The check keeps an existing alarm's schedule as it is, because setAlarm would restart
        // its first trigger at the current time.
        if (!PushAmplifyClient.isAlarmSet(service)) {
            PushAmplifyUtils.logDebug(service, "PushAmplifyFallbackService", "alarm is not set, setting now");
            PushAmplifyClient.setAlarm(service);
        } else {
            PushAmplifyUtils.logDebug(service, "PushAmplifyFallbackService", "alarm is already set, nothing to do");
        }
    }
}
