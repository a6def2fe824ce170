/*
 * Helpers for push delivery. data builds a string Bundle from alternating keys and values, and
 * deliver hands that Bundle to a newly set-up NordaliaFCMListener as a RemoteMessage. posted and
 * apply then let a test read the resulting notification and render its views.
 */
package support;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.google.firebase.messaging.RemoteMessage;
import com.nordalia.targetact.client.fcmpush.NordaliaFCMListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Does Play services' part: delivers a data message to the app's messaging service. */
public final class Push {
    private Push() {
    }

    public static Bundle data(String... keysAndValues) {
        Bundle data = new Bundle();
        // Pairs are read two at a time. An odd count leaves a key with no value and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    public static void deliver(Bundle data) {
        // Each call creates a new service instance before delivering.
        Robolectric.setupService(NordaliaFCMListener.class).onMessageReceived(new RemoteMessage(data));
    }

    public static Notification posted(String tag, int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(tag, id);
    }

    /** What a notification's RemoteViews show, applied as the system would. */
    public static View apply(RemoteViews views) {
        Context app = RuntimeEnvironment.getApplication();
        // The FrameLayout serves only as the parent for inflation; the returned view is not added
        // to it.
        return views.apply(app, new FrameLayout(app));
    }
}
