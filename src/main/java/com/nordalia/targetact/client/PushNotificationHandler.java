/*
 * Turns an incoming push data bundle into a system notification, choosing a plain, banner,
 * animated-banner, GIF, carousel or slider layout from the bundle's keys. handlePush is the entry
 * point: it checks the push flag, fills a default run id, and dispatches to one show method. Each
 * show method records a receipt event, fetches images, builds RemoteViews and PendingIntents,
 * picks or creates a channel through ensureChannel on Android O and later, and posts under the
 * bundle's push tag and run id. Posting again with the same tag and id replaces the shown
 * notification, which is how image switches and animation frames update in place. Downloaded
 * images, GIF bytes and the running banner animation live in static fields, so they outlive any
 * one handler instance.
 */
package com.nordalia.targetact.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Builds and shows the notifications for Nordalia pushes (plain, banner, GIF, carousel and slider).
public class PushNotificationHandler {
    private Context context;
    /**
     * Builder of the most recently prepared notification; the animation tasks rebuild from this
     * field, so a later show call on the same handler changes what they post.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Manager used to post notifications; each show method assigns it before posting, and the
     * animation tasks read it from their background threads.
     */
    private NotificationManager notifier;
    /**
     * Manager used for channel lookups; ensureChannel assigns it first, and getChannelName and
     * getChannelId read it, so they must only run after that assignment.
     */
    private NotificationManager channelNotifier;

    /**
     * Last set of downloaded carousel images; the same array is stored in bitmapCache under the
     * push's trace id.
     */
    private static Bitmap[] carouselBitmaps;
    private static Bitmap[] sliderBitmaps;
    /**
     * Downloaded carousel or slider images keyed by trace id, reused when an arrow tap re-shows
     * the same push; evictBitmaps removes an entry.
     */
    private static Map<String, Bitmap[]> bitmapCache = new HashMap<>();
    /**
     * URL whose bytes are held in gifBytes; a banner or GIF push with a different URL triggers a
     * new download.
     */
    private static String lastImageUrl = null;
    /**
     * Raw bytes of the last banner or GIF image, shared by showBanner and showGif; they are
     * decoded as a GIF for animated content and as a plain bitmap otherwise.
     */
    private static byte[] gifBytes = null;
    /**
     * Currently running banner animation, if any; cancelAnimation stops it before a new one starts
     * so only one loop re-posts frames at a time.
     */
    private static BannerAnimationTask animationTask = null;

    public PushNotificationHandler(Context context) {
        this.context = context;
    }

    /**
     * Returns otherwise unless the app's integer metadata for meta reads 0, in which case it
     * returns 0; with the importance key this yields either the default importance or
     * IMPORTANCE_NONE, and never any other value.
     */
    private int enabledOr(Context ctx, String meta, int otherwise) {
        int value = TargetActClient.getInstance().getMetaDataInt(ctx, meta);
        if (value == 0)
            otherwise = 0;
        return otherwise;
    }

    /**
     * Reads a string value from the app's manifest meta-data; a missing package entry, a missing
     * meta-data bundle or an absent key all yield null.
     */
    private String getMetaData(Context ctx, String meta) {
        try {
            ApplicationInfo ai = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            if (aBundle != null)
                return aBundle.getString(meta);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return null;
    }

    /**
     * Manifest string or the given fallback; an empty string is returned as is, since only null
     * triggers the fallback.
     */
    private String getMetaDataOr(Context ctx, String meta, String otherwise) {
        String c = getMetaData(ctx, meta);
        if (c == null)
            c = otherwise;
        return c;
    }

    /**
     * Names a new channel: reuses the name of an existing channel for this tone if it has a
     * non-blank one, otherwise builds the configured base name plus a counter. For example, a base
     * name of alerts and a channel map holding two entries gives alerts3. The notificationManager
     * argument is not read; lookups go through channelNotifier.
     */
    private String getChannelName(Bundle bundle, NotificationManager notificationManager) {
        String oldchannelName = null;
        if (channelNotifier.getNotificationChannel("nordalia_" + bundle.getString("ctone")) != null) {
            oldchannelName = (String) channelNotifier.getNotificationChannel("nordalia_" + bundle.getString("ctone"))
                    .getName();
        }

        if (oldchannelName == null || oldchannelName.trim().equalsIgnoreCase("")) {
            oldchannelName = getMetaDataOr(context, "NORDALIA_PUSH_CHANNEL_NAME", "alerts")
                    + (TargetActClient.getInstance().loadChannelMap().size() + 1);
        }
        return oldchannelName;
    }

    private String ensureChannel(Bundle bundle, Uri soundUri, boolean useCustomRingtone) {
        // Channels exist only from Android O; callers on older versions never reach this branch,
        // and the null return would leave the builder without a channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return null;
        channelNotifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId;
        // Custom-ringtone pushes get a per-tone channel from getChannelId, because a channel's
        // sound cannot be changed after creation; silent re-posts share one rich channel whose
        // sound is cleared below.
        if (useCustomRingtone)
            channelId = getChannelId(bundle);
        else
            channelId = getMetaDataOr(context, "NORDALIA_RICH_PUSH_CHANNEL_ID", "id_rich_alert");

        // A channel is created only once per id; if it already exists, its stored name, importance
        // and sound are kept and the values computed here are not applied.
        if (channelNotifier.getNotificationChannel(channelId) == null) {
            String channelName = getChannelName(bundle, notifier);
            int importance = enabledOr(context, "NORDALIA_PUSH_CHANNEL_IMPORTANCE", NotificationManager.IMPORTANCE_DEFAULT);
            String description = getMetaDataOr(context, "NORDALIA_PUSH_CHANNEL_DESCRIPTION",
                    "Notifications regarding our products and services");
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.enableVibration(false);
            if (mChannel.canShowBadge()) {
                mChannel.setShowBadge(true);
            }
            AudioAttributes att = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // The rich channel is made soundless so that image switches and frame updates posted
            // on it make no sound; per-tone channels carry the tone's sound URI.
            if (!useCustomRingtone)
                mChannel.setSound(null, null);
            else
                mChannel.setSound(soundUri, att);
            mChannel.setLightColor(Color.BLUE);
            channelNotifier.createNotificationChannel(mChannel);
        }

        return channelId;
    }

    /**
     * Flags the running banner task to stop and drops the reference; the task ends its loop after
     * its current sleep and then cancels its notification itself.
     */
    private static void cancelAnimation() {
        if (animationTask != null)
            animationTask.setStopped(true);

        animationTask = null;
    }

    /**
     * Reports a failure while handling a push as a tracked event carrying the exception message,
     * its stack trace and the whole bundle as URL-encoded JSON. Bundle values that JSONObject
     * rejects are skipped one by one, and any exception in the reporting itself is swallowed, so
     * this call never throws back into handlePush's catch block.
     */
    private void reportError(Bundle b, Exception e, String eventName) {
        try {
            String et = Log.getStackTraceString(e);
            String ex = e.getMessage();
            JSONObject jb = new JSONObject();
            for (String x : b.keySet()) {
                try {
                    jb.put(x, b.get(x));
                } catch (JSONException ex2) {
                }
            }
            JSONObject options = new JSONObject();
            try {
                options.put("extype", ex);
                options.put("extrace", et);
                options.put("args", URLEncoder.encode(jb.toString(), "UTF-8"));
            } catch (JSONException ex2) {
            }
            // The tracking client may not be initialised when a push arrives with the app not
            // running, so it is started before the event is sent.
            if (!TargetActClient.getInstance().isInited()) {
                TargetActClient.getInstance().init(context, false);
            }
            TargetActClient.getInstance().trackEvent(eventName, options);
        } catch (Exception ex2) {
        }

    }

    /**
     * Shows a three-image carousel: the selected image in the middle with its neighbours to the
     * left and right, arrow buttons that rebroadcast the push with a shifted index, and a tap
     * target that opens the push's activity. The first delivery downloads every image and caches
     * them by trace id; an image switch, marked by the imageSwitch extra, reuses the cache and
     * skips the receipt event. Missing required JSON keys log an error and show nothing.
     */
    private void showCarousel(Bundle message, String triggerId, String carouselInfo) {
        JSONObject extra = new JSONObject();
        String _run_id = message.getString("__run_id");
        String _trace_id = message.getString("__trace_id");
        String _push_tag = message.getString("__push_tag");
        // Only the first delivery counts as a receipt; arrow taps carry imageSwitch and would
        // otherwise record the same push again.
        if (message.getString("imageSwitch") == null) {
            try {
                extra.put("trace_id", _trace_id);
                extra.put("device", getDeviceType(message));
                extra.put("device_make", android.os.Build.MANUFACTURER);
                extra.put("device_model", android.os.Build.MODEL);
                // handlePush stores run id 0 when the bundle has none, so the receipt then carries
                // a placeholder pair instead of a run id.
                if (!_run_id.equals("0"))
                    extra.put("run_id", _run_id);
                else
                    extra.put("-", "-");

            } catch (JSONException e1) {

            }
            if (!TargetActClient.getInstance().isInited()) {
                try {
                    TargetActClient.getInstance().init(context, false);
                    TargetActClient.getInstance().trackEvent("^push recved - " + triggerId, extra);
                } catch (AbortException e) {

                }
            } else
                TargetActClient.getInstance().trackEvent("^push recved - " + triggerId, extra);
        }
        notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteViews carouselView = new RemoteViews(context.getPackageName(), LayoutIds.carouselnotificationv2);
        JSONObject json = null;
        String activity = null;
        String selectedImage = null;
        String typeofaction = null;
        int size;
        // Defaults to true for a fresh push; the switch intents built below put false here so
        // re-posts after an arrow tap stay silent.
        boolean useCustomRingtone = message.getBoolean("custom_rich_ringtone", true);
        try {
            json = new JSONObject(carouselInfo);
            activity = json.getString("activity");
            JSONArray jArray = json.getJSONArray("data");
            size = jArray.length();
            boolean atleastOneHasTitle = false;
            selectedImage = message.getString("selectedImage");
            // With no index in the bundle, the carousel starts at the first image.
            if (selectedImage == null) selectedImage = "0";
            typeofaction = json.getString("typeofaction");
            // The cache is used only for a switch whose trace id has a cached array with a
            // non-null first image; in that case the loop below merely rescans titles, and every
            // other case downloads all images again.
            if (message.getString("imageSwitch") != null && bitmapCache != null && bitmapCache.get(_trace_id) != null && bitmapCache.get(_trace_id)[0] != null) {
                atleastOneHasTitle = false;
                for (int i = 0; i < size; i++) {
                    JSONObject json2 = jArray.getJSONObject(i);
                    if (json2.getString("title") != null && !json2.getString("title").isEmpty())
                        atleastOneHasTitle = true;
                }
            } else {
                // Each URL is fetched in order on the calling thread; a bad or unreachable URL
                // records an error event and puts the close drawable in that slot, so one failed
                // image does not stop the carousel.
                carouselBitmaps = new Bitmap[size];
                for (int i = 0; i < size; i++) {
                    JSONObject json2 = jArray.getJSONObject(i);
                    String link = json2.getString("url");
                    try {
                        InputStream is = new URL(link).openStream();
                        carouselBitmaps[i] = BitmapFactory.decodeStream(is);
                        is.close();
                    } catch (MalformedURLException ex) {
                        TargetActClient.logDebugWithError(context, "NordaliaClient", "Unable to open URL, MalformedURL", ex);
                        try {
                            extra.put("error", "MalformedURL");
                        } catch (JSONException e) {

                        }
                        TargetActClient.getInstance().trackEvent("^push recved error - " + triggerId, extra);
                        carouselBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), DrawableIds.nordalia_close_black);
                    } catch (IOException ex) {
                        TargetActClient.logDebugWithError(context, "NordaliaClient", "Unable to load URL, IOException", ex);
                        try {
                            extra.put("error", "IOException");
                        } catch (JSONException e) {

                        }
                        TargetActClient.getInstance().trackEvent("^push recved error - " + triggerId, extra);
                        carouselBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), DrawableIds.nordalia_close_black);
                    }
                    if (json2.getString("title") != null && !json2.getString("title").isEmpty())
                        atleastOneHasTitle = true;
                }
                // Storing the array under the trace id lets later arrow taps for the same push
                // skip the downloads.
                bitmapCache.put(_trace_id, carouselBitmaps);
            }
            if (atleastOneHasTitle) {
                carouselView.setViewVisibility(ViewIdResources.subtitlebar, View.VISIBLE);
                carouselView.setViewVisibility(ViewIdResources.maintitlebar, View.GONE);
            } else {
                carouselView.setViewVisibility(ViewIdResources.subtitlebar, View.GONE);
                carouselView.setViewVisibility(ViewIdResources.maintitlebar, View.VISIBLE);
            }

            // Neighbours wrap around the ends. With size 4 and selectedImage 0, the middle shows
            // index 0, the right shows (0+1)%4 = 1 and the left shows size-1 = 3; with
            // selectedImage 3 the right wraps to 0. A non-numeric index throws
            // NumberFormatException, which reaches handlePush's catch block.
            int startpoint = Integer.valueOf(selectedImage);
            carouselView.setImageViewBitmap(ViewIdResources.imagenotimiddle, bitmapCache.get(_trace_id)[startpoint]);
            carouselView.setImageViewBitmap(ViewIdResources.imageright, bitmapCache.get(_trace_id)[(startpoint + 1) % size]);
            carouselView.setImageViewBitmap(ViewIdResources.imageleft,
                    bitmapCache.get(_trace_id)[(startpoint > 0) ? (startpoint - 1) : (size - 1)]);
            JSONObject currentEntry = jArray.getJSONObject(Integer.valueOf(selectedImage));
            carouselView.setTextViewText(ViewIdResources.imagetitleopen, json.getString("title"));
            if (json.has("title_open")) {
                carouselView.setViewVisibility(ViewIdResources.imagesubtitleopen, View.VISIBLE);
                carouselView.setTextViewText(ViewIdResources.imagesubtitleopen, json.getString("title_open"));
            } else
                carouselView.setViewVisibility(ViewIdResources.imagesubtitleopen, View.GONE);
            if (currentEntry.has("title") && !currentEntry.getString("title").toString().trim().equalsIgnoreCase("")) {
                carouselView.setViewVisibility(ViewIdResources.imagetitle, View.VISIBLE);
                carouselView.setTextViewText(ViewIdResources.imagetitle, currentEntry.getString("title"));
            } else
                carouselView.setViewVisibility(ViewIdResources.imagetitle, View.GONE);
            if (currentEntry.has("subtitle") && !currentEntry.getString("subtitle").toString().trim().equalsIgnoreCase("")) {
                carouselView.setViewVisibility(ViewIdResources.imagesubtitle, View.VISIBLE);
                carouselView.setTextViewText(ViewIdResources.imagesubtitle, currentEntry.getString("subtitle"));
            } else
                carouselView.setViewVisibility(ViewIdResources.imagesubtitle, View.GONE);

            // A selected item without a non-blank title hides the title bar, even though other
            // items may have titles.
            if (!currentEntry.has("title") || currentEntry.getString("title").toString().trim().equalsIgnoreCase("")) {
                carouselView.setViewVisibility(ViewIdResources.subtitlebar, View.GONE);
            }

        } catch (JSONException e) {
            // A missing data array, activity, typeofaction or item title or url ends the method
            // here without posting anything.
            TargetActClient.logDebugWithError(context, "JSONException:", "eror parsing", e);
            return;
        }

        // Center and first image with text
        int requestCode = (int) System.currentTimeMillis();
        // Initiate the Pending intent that results from a click on notification
        Intent intent = new Intent(context, GcmActivityShower.class);
        // The tap intent carries the full carousel description and current index, so the opened
        // activity can see which image was showing.
        intent.putExtra("activity", activity);
        intent.putExtra("__run_id", _run_id);
        intent.putExtra("__trace_id", _trace_id);
        intent.putExtra("__push_tag", _push_tag);
        intent.putExtra("trig_id", triggerId);
        intent.putExtra("typeofaction", typeofaction);
        intent.putExtra("carouselInfo", carouselInfo);
        intent.putExtra("selectedImage", selectedImage);
        // The re-posted notification that follows a tap must not sound again, so this flag is
        // forced to false.
        intent.putExtra("custom_rich_ringtone", false);
        // The whole incoming bundle travels along so the receiving side has every original key.
        intent.putExtra("__push_body", message);

        // The request code comes from the low 32 bits of the current time, and the arrow intents
        // use code + 1 and code + 2; PendingIntents that differ only in extras would otherwise be
        // merged, with FLAG_UPDATE_CURRENT overwriting each other's index.
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        carouselView.setOnClickPendingIntent(ViewIdResources.imagenotimiddle, contentIntent);
        carouselView.setOnClickPendingIntent(ViewIdResources.subtitlebar, contentIntent);

        // next arrow code handling
        carouselView.setImageViewResource(ViewIdResources.imagenotileft, DrawableIds.ic_image_prev);
        carouselView.setImageViewResource(ViewIdResources.imagenotiright, DrawableIds.ic_image_next);

        Intent next = new Intent(context, RichPushActionReceiver.class);
        next.putExtra("trig_id", triggerId);
        next.putExtra("type", "carousel");
        next.putExtra("__run_id", _run_id);
        next.putExtra("__trace_id", _trace_id);
        next.putExtra("__push_tag", _push_tag);
        next.putExtra("carousel_type", "carousel");
        next.putExtra("__nordalia", "true");
        next.putExtra("imageSwitch", "true");
        next.putExtra("carouselInfo", carouselInfo);
        // The next index wraps forward: with size 4 and selectedImage 3 it becomes (3+1)%4 = 0.
        // These extras carry the carousel type, imageSwitch and index that handlePush and
        // showCarousel read when re-showing.
        next.putExtra("selectedImage", String.valueOf((Integer.valueOf(selectedImage) + 1) % size));
        next.putExtra("custom_rich_ringtone", false);
        // The right arrow and the right-hand image both step forward; the left arrow and left
        // image, below, both step back.
        PendingIntent nextIntent = PendingIntent.getBroadcast(context, (requestCode + 1), next,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        carouselView.setOnClickPendingIntent(ViewIdResources.imagenotiright, nextIntent);
        carouselView.setOnClickPendingIntent(ViewIdResources.imageright, nextIntent);

        Intent previous = new Intent(context, RichPushActionReceiver.class);
        previous.putExtra("trig_id", triggerId);
        previous.putExtra("type", "carousel");
        previous.putExtra("__run_id", _run_id);
        previous.putExtra("__trace_id", _trace_id);
        previous.putExtra("__push_tag", _push_tag);
        previous.putExtra("carousel_type", "carousel");
        previous.putExtra("__nordalia", "true");
        previous.putExtra("imageSwitch", "true");
        previous.putExtra("carouselInfo", carouselInfo);
        // The previous index wraps backward: selectedImage 0 with size 4 gives 3, and 2 gives 1.
        previous.putExtra("selectedImage",
                String.valueOf(
                        (Integer.valueOf(selectedImage) > 0) ? (Integer.valueOf(selectedImage) - 1) : (size - 1)));
        previous.putExtra("custom_rich_ringtone", false);
        PendingIntent previousIntent = PendingIntent.getBroadcast(context, (requestCode + 2), previous,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        carouselView.setOnClickPendingIntent(ViewIdResources.imagenotileft, previousIntent);
        carouselView.setOnClickPendingIntent(ViewIdResources.imageleft, previousIntent);

        String icon = null;
        String sicon = null;
        String title = null;
        String color = null;
        String msg = null;
        int resId = 0, sresId = 0;
        try {
            // The carousel JSON is parsed again to read icon, small icon, title, message and
            // colour; any of the first four, or msg, being missing ends the method without
            // posting.
            json = new JSONObject(carouselInfo);
            icon = json.getString("icon");
            sicon = json.getString("sicon");
            title = json.getString("title");
            if (json.has("color")) {
                color = json.getString("color");
                if (color != null && !color.isEmpty()) {
                    // A colour without a leading # gets one, so 336699 becomes #336699; an empty
                    // or absent colour falls back to the app's manifest default or the built-in
                    // code. A value Color.parseColor cannot read throws and is reported through
                    // handlePush.
                    if (!color.startsWith("#"))
                        color = "#" + color.trim();
                } else {
                    color = getMetaDataOr(context, "NORDALIA_DEFAULT_SMALL_ICON_COLOR", "#EF0707");
                }
            } else {
                color = getMetaDataOr(context, "NORDALIA_DEFAULT_SMALL_ICON_COLOR", "#EF0707");
            }
            msg = json.getString("msg");

        } catch (JSONException e) {
            TargetActClient.logDebugWithError(context, "JSONException:", "eror parsing", e);
            return;
        }
        // Icon names are resolved to resource ids with fallbacks, so these are never 0.
        resId = resolveNotifIcon(icon);
        sresId = resolveSmallIcon(sicon);

        carouselView.setImageViewBitmap(ViewIdResources.imageopenicon_bottom,
                BitmapFactory.decodeResource(context.getResources(), resId));

        Notification notification = null;
        // Before Android O the expanded layout is set directly on the built notification and the
        // sound on the builder; from O the sound comes from the channel chosen by ensureChannel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(msg);
            notificationBuilder.setSmallIcon(sresId);
            notificationBuilder.setSound(useCustomRingtone ? getSoundUri(message) : null);
            notificationBuilder.setColor(Color.parseColor(color));
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId));
            notification = notificationBuilder.build();
            // Replaces the expanded view after build, since this path does not pass the carousel
            // layout to the builder.
            notification.bigContentView = carouselView;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chId = ensureChannel(message, getSoundUri(message), useCustomRingtone);
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(msg);
            notificationBuilder.setSmallIcon(sresId);
            notificationBuilder.setColor(Color.parseColor(color));
            notificationBuilder.setChannelId(chId);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId));
            // On O and later the custom expanded view is handed to the builder, so build() applies
            // it.
            notificationBuilder.setCustomBigContentView(carouselView);
            notification = notificationBuilder.build();
        }

        // Tag and parsed run id identify the notification, so each switch replaces the previous
        // carousel instead of adding one; a run id that is not an integer throws here.
        notifier.notify(_push_tag, Integer.parseInt(_run_id), notification);
    }

    /**
     * Shows a full-width image notification, either static or animated, with up to three action
     * buttons. The image bytes are shared with showGif through gifBytes and lastImageUrl and
     * downloaded only when nothing is cached or the URL differs. Animated banners start a
     * BannerAnimationTask that keeps re-posting frames until the notification is dismissed or
     * another banner replaces it.
     */
    private void showBanner(Bundle message, String triggerId, String bannerUrl, String activity, String kvs,
            String typeofaction) {
        JSONObject extra = new JSONObject();
        String _run_id = message.getString("__run_id");
        String _trace_id = message.getString("__trace_id");
        String _push_tag = message.getString("__push_tag");
        String iconS = message.getString("icon");
        String sicon = message.getString("sicon");
        try {
            extra.put("trace_id", _trace_id);
            extra.put("device", getDeviceType(message));
            extra.put("device_make", android.os.Build.MANUFACTURER);
            extra.put("device_model", android.os.Build.MODEL);
            if (!_run_id.equals("0"))
                extra.put("run_id", _run_id);
            else
                extra.put("-", "-");
        } catch (JSONException e1) {

        }
        // Unlike the carousel and GIF paths, the banner records a receipt on every call, since
        // nothing re-shows it with a switch flag.
        if (!TargetActClient.getInstance().isInited()) {
            try {
                TargetActClient.getInstance().init(context, false);
                TargetActClient.getInstance().trackEvent("^push recved - " + triggerId, extra);
            } catch (AbortException e) {

            }
        } else
            TargetActClient.getInstance().trackEvent("^push recved - " + triggerId, extra);
        // Cached bytes are reused when a URL was stored and matches this one; for example, two
        // pushes with the same banner URL download only once. A push with no URL returns here
        // without posting when a download would be needed.
        if (gifBytes == null || (lastImageUrl != null && !lastImageUrl.equals(bannerUrl))) {
            // An empty or null URL ends the method without a notification, and no error event is
            // sent.
            if (bannerUrl == null || bannerUrl.equals("")) {
                return;
            }
            try {
                InputStream is = new URL(bannerUrl).openStream();
                gifBytes = readBytes(is);
                lastImageUrl = bannerUrl;
                is.close();
            } catch (MalformedURLException ex) {
                TargetActClient.logDebugWithError(context, "NordaliaClient", "Unable to open URL, MalformedURL", ex);
                try {
                    extra.put("error", "MalformedURL");
                } catch (JSONException e) {

                }
                TargetActClient.getInstance().trackEvent("^push recved error - " + triggerId, extra);
                return;
            } catch (IOException ex) {
                TargetActClient.logDebugWithError(context, "NordaliaClient", "Unable to load URL, IOException", ex);
                try {
                    extra.put("error", "IOException");
                } catch (JSONException e) {
                }
                TargetActClient.getInstance().trackEvent("^push recved error - " + triggerId, extra);

                return;
            }
        }
        // Initiate the Pending intent that results from a click on notification
        Intent intent = new Intent(context, GcmActivityShower.class);
        intent.putExtra("activity", activity);
        intent.putExtra("__run_id", _run_id);
        intent.putExtra("__trace_id", _trace_id);
        intent.putExtra("__push_tag", _push_tag);
        intent.putExtra("kvs", kvs);
        intent.putExtra("trig_id", triggerId);
        intent.putExtra("typeofaction", typeofaction);
        intent.putExtra("__push_body", message);

        // handlePush routes here only when image_type is banner or animated_banner, so this value
        // is never null at this point.
        if (message.getString("image_type").equals("animated_banner")) {
            intent.putExtra("animated_banner", "true");
        }
        // Time-based request code keeps this tap intent separate from those of earlier banners.
        int requestCode = (int) System.currentTimeMillis();

        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int resId = resolveNotifIcon(iconS);
        int sresId = resolveSmallIcon(sicon);
        // Before Android O the sound is set on the builder; from O the builder is tied to the
        // per-tone channel, which carries the sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(sresId);
            notificationBuilder.setSound(getSoundUri(message));
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chId = ensureChannel(message, getSoundUri(message), true);
            notificationBuilder = new NotificationCompat.Builder(context, chId);
            notificationBuilder.setSmallIcon(sresId);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId));
        }
        // All button rows start hidden, so a push without action buttons shows only the image.
        RemoteViews bannerView = new RemoteViews(context.getPackageName(), LayoutIds.bannernotification);
        try {

            bannerView.setViewVisibility(ViewIdResources.titlebar, View.GONE);
            bannerView.setViewVisibility(ViewIdResources.image1button, View.GONE);
            bannerView.setViewVisibility(ViewIdResources.image2buttons, View.GONE);
            bannerView.setViewVisibility(ViewIdResources.image3buttons, View.GONE);
            // action_buttons is a JSON array of objects with title, activity and type and an
            // optional kvs; one to three entries show the matching row and title bar.
            if (message.getString("action_buttons") != null) {
                String actionbutton = message.getString("action_buttons");
                JSONArray jArray = new JSONArray(actionbutton);
                if (jArray.length() > 0) {
                    bannerView.setViewVisibility(ViewIdResources.titlebar, View.VISIBLE);
                    if (jArray.length() == 1) {
                        bannerView.setViewVisibility(ViewIdResources.image1button, View.VISIBLE);
                    } else {
                        if (jArray.length() == 2) {
                            bannerView.setViewVisibility(ViewIdResources.image2buttons, View.VISIBLE);

                        } else {
                            if (jArray.length() == 3)
                                bannerView.setViewVisibility(ViewIdResources.image3buttons, View.VISIBLE);

                        }
                    }
                    // Row n-1 holds the view ids for n buttons. With two buttons,
                    // jArray.length()-1 = 1 selects button2_1 and button2_2. Four or more buttons
                    // index past the table and throw an ArrayIndexOutOfBoundsException, which only
                    // handlePush's catch block handles.
                    int converted[][] = { { ViewIdResources.button1_1, 0, 0 }, { ViewIdResources.button2_1, ViewIdResources.button2_2, 0 },
                            { ViewIdResources.button3_1, ViewIdResources.button3_2, ViewIdResources.button3_3 } };
                    // Each button gets code + i as its request code, so the buttons'
                    // PendingIntents stay distinct.
                    int code = (int) System.currentTimeMillis();
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json1 = jArray.getJSONObject(i);
                        String title = json1.getString("title");
                        String activityB = json1.getString("activity");
                        String type = json1.getString("type");
                        Intent intentB = new Intent(context, GcmActivityShower.class);
                        intentB.putExtra("activity", activityB);
                        intentB.putExtra("__run_id", _run_id);
                        intentB.putExtra("__trace_id", _trace_id);
                        intentB.putExtra("__push_tag", _push_tag);
                        // A button's own kvs overrides the push-level kvs.
                        if (json1.has("kvs"))
                            intentB.putExtra("kvs", json1.getString("kvs"));
                        else
                            intentB.putExtra("kvs", kvs);
                        intentB.putExtra("trig_id", triggerId);
                        intentB.putExtra("typeofaction", type);
                        intentB.putExtra("__push_body", message);

                        PendingIntent contentIntentB = PendingIntent.getActivity(context, (code + i), intentB,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        bannerView.setTextViewText(converted[(jArray.length() - 1)][i], title);
                        bannerView.setOnClickPendingIntent(converted[(jArray.length() - 1)][i], contentIntentB);
                    }
                }
            }
        } catch (JSONException e) {
            TargetActClient.logDebugWithError(context, "JSONException:", "eror parsing", e);
            return;
        }
        // Animated banners decode the shared bytes as a GIF and show the first frame immediately;
        // the task then cycles through the frames.
        if (message.getString("image_type").equals("animated_banner")) {
            GifDecoder gifDecoder = new GifDecoder();
            gifDecoder.decode(gifBytes);
            gifDecoder.advance();
            Bitmap bitmap = gifDecoder.getNextFrame();
            bannerView.setImageViewBitmap(ViewIdResources.imagebanner, bitmap);

            // Any earlier banner loop is stopped first, so two tasks never post frames for
            // different banners at once.
            cancelAnimation();
            animationTask = new BannerAnimationTask(bannerView, gifDecoder, _push_tag, _run_id);
            // The thread-pool executor lets this endless loop run without holding AsyncTask's
            // default serial queue, which GifAnimationTask uses.
            animationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // When the user dismisses the notification, this broadcast targets the app's own
            // package with the stop-animation flag that handlePush answers by calling
            // cancelAnimation.
            Intent widgetListener = new Intent("com.google.android.c2dm.intent.RECEIVE");
            widgetListener.setPackage(context.getPackageName());
            widgetListener.putExtra("__nordalia", "true");
            widgetListener.putExtra("__stopAnimation", "true");
            widgetListener.putExtra("__run_id", _run_id);
            widgetListener.putExtra("__trace_id", _trace_id);
            widgetListener.putExtra("__push_tag", _push_tag);
            // Request code 0 is fixed, so every animated banner shares one delete PendingIntent,
            // whose extras are replaced by FLAG_UPDATE_CURRENT.
            PendingIntent contentIntentCancel = PendingIntent.getBroadcast(context, 0, widgetListener,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setDeleteIntent(contentIntentCancel);
        } else {
            // Static banners decode the same bytes as an ordinary bitmap.
            Bitmap bitmap = BitmapFactory.decodeByteArray(gifBytes, 0, gifBytes.length);
            bannerView.setImageViewBitmap(ViewIdResources.imagebanner, bitmap);
        }
        bannerView.setOnClickPendingIntent(ViewIdResources.imagebanner, contentIntent);
        notificationBuilder.setCustomContentView(bannerView);
        Notification notification = notificationBuilder.build();
        // The banner layout is used for both the collapsed view and the expanded view.
        notification.bigContentView = bannerView;
        notifier.notify(_push_tag, Integer.parseInt(_run_id), notification);

        return;
    }

    /**
     * Drops the cached carousel or slider images for one trace id; unknown ids are ignored.
     */
    public static void evictBitmaps(String traceId) {
        if (bitmapCache != null) {
            if (bitmapCache.containsKey(traceId)) {
                bitmapCache.remove(traceId);
            }
        }
    }

    /**
     * Shows a plain notification with an optional big picture after recording a receipt event. A
     * silent push stops after the receipt, and a big-picture URL that fails to load stops the
     * whole notification after reporting an error event. Colour, icons, sound and channel are
     * resolved the same way as in the rich layouts.
     */
    private void showNotification(String title, String message, String bigImageURL, String iconS, String sicon,
            String color, String activity, String kvs, String triggerId, String typeofaction, String is_silent,
            String _run_id, String _push_tag, String _trace_id, Bundle extraMsg) {

        JSONObject extra = new JSONObject();
        try {
            extra.put("trace_id", _trace_id);
            extra.put("device", getDeviceType(extraMsg));
            extra.put("device_make", android.os.Build.MANUFACTURER);
            extra.put("device_model", android.os.Build.MODEL);
            if (!_run_id.equals("0"))
                extra.put("run_id", _run_id);
            else
                extra.put("-", "-");

        } catch (JSONException e1) {

        }
        if (!TargetActClient.getInstance().isInited()) {
            try {
                TargetActClient.getInstance().init(context, false);
                TargetActClient.getInstance().trackEvent("^push recved - " + triggerId, extra);
            } catch (AbortException e) {

            }
        } else
            TargetActClient.getInstance().trackEvent("^push recved - " + triggerId, extra);

        // A silent push is tracked but never shown; is_silent counts only when exactly true or 1.
        if (is_silent != null && (is_silent.equals("true") || is_silent.equals("1"))) {
            Log.i("NordaliaClient", "Push notif is silent, returning");
            return;
        }

        Bitmap bigPicture = null;
        // The literal string null is treated like a missing URL.
        if (bigImageURL != null && !bigImageURL.equals("") && !bigImageURL.equals("null")) {
            try {
                InputStream is = new URL(bigImageURL).openStream();
                bigPicture = BitmapFactory.decodeStream(is);
                is.close();
            } catch (MalformedURLException ex) {
                TargetActClient.logDebugWithError(context, "NordaliaClient", "Unable to open URL, MalformedURL", ex);
                try {
                    extra.put("error", "MalformedURL");
                } catch (JSONException e) {

                }
                TargetActClient.getInstance().trackEvent("^push recved error - " + triggerId, extra);
                return;
            } catch (IOException ex) {
                TargetActClient.logDebugWithError(context, "NordaliaClient", "Unable to load URL, IOException", ex);
                try {
                    extra.put("error", "IOException");
                } catch (JSONException e) {

                }
                TargetActClient.getInstance().trackEvent("^push recved error - " + triggerId, extra);
                return;
            }
        }

        // Unlike the carousel, a failed big picture above returns before this point, so the user
        // sees nothing for that push.
        notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Initiate the Pending intent that results from a click on notification
        Intent intent = new Intent(context, GcmActivityShower.class);
        intent.putExtra("activity", activity);
        intent.putExtra("__run_id", _run_id);
        intent.putExtra("__trace_id", _trace_id);
        intent.putExtra("__push_tag", _push_tag);
        intent.putExtra("kvs", kvs);
        intent.putExtra("trig_id", triggerId);
        intent.putExtra("typeofaction", typeofaction);
        intent.putExtra("__push_body", extraMsg);

        // Get a unique ID so that multiple notifications can be shown
        int requestCode = (int) System.currentTimeMillis();
        // Each push gets its own time-based request code, so tapping one notification does not
        // open another push's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int resId = resolveNotifIcon(iconS);
        int sresId = resolveSmallIcon(sicon);

        // Same colour rule as the rich layouts: empty or null uses the manifest default, and a
        // missing # is prepended.
        if (color == null || color.isEmpty())
            color = getMetaDataOr(context, "NORDALIA_DEFAULT_SMALL_ICON_COLOR", "#EF0707");
        else if (!color.startsWith("#"))
            color = "#" + color.trim();

        String subtext = extraMsg.getString("subtext");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(sresId);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId));
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setColor(Color.parseColor(color));
            notificationBuilder.setContentText(message);
            notificationBuilder.setSubText(subtext);
            notificationBuilder.setSound(getSoundUri(extraMsg));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The fixed custom channel id is removed on every O-and-later plain push before the
            // per-tone channel is ensured.
            notifier.deleteNotificationChannel("nordalia_custom_id");
            String chId = ensureChannel(extraMsg, getSoundUri(extraMsg), true);
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(sresId);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId));
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setSubText(subtext);
            notificationBuilder.setChannelId(chId);
            notificationBuilder.setColor(Color.parseColor(color));
            notificationBuilder.setContentText(message);
        }
        NotificationCompat.Style bigTextStyle;
        // A successfully loaded picture gets the big-picture style with the message as its
        // summary; otherwise the message is shown as expandable big text.
        if (bigPicture != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(bigPicture);
            bigPictureStyle.setSummaryText(message);
            bigTextStyle = bigPictureStyle;
        } else {
            NotificationCompat.BigTextStyle explodedBigTextStyle = new NotificationCompat.BigTextStyle();
            explodedBigTextStyle.bigText(message);
            bigTextStyle = explodedBigTextStyle;
        }
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setContentIntent(contentIntent);
        Notification notification = notificationBuilder.build();
        notifier.notify(_push_tag, Integer.parseInt(_run_id), notification);
    }

    /**
     * Resolves a resource name as a drawable first and then as a mipmap in the app's own package;
     * null, empty or unknown names give 0.
     */
    private int resolveIconResource(String resId) {
        int iconRes = 0;
        if (resId != null && resId.length() > 0)
            iconRes = context.getResources().getIdentifier(resId, "drawable",
                    context.getApplicationContext().getPackageName());
        if (resId != null && resId.length() > 0 && iconRes == 0)
            iconRes = context.getResources().getIdentifier(resId, "mipmap",
                    context.getApplicationContext().getPackageName());
        return iconRes;
    }

    /**
     * Picks the channel id for a custom-ringtone notification. A ctone that is missing, blank or
     * not found as a raw resource falls back to the manifest channel id or the built-in one;
     * otherwise the id is a fixed prefix plus the tone name, and the tracking client records it as
     * new or used. For example, a ctone of chime with a matching raw resource gives the prefix
     * plus chime.
     */
    private String getChannelId(Bundle bundleMsg) {
        String chId;
        if (!bundleMsg.containsKey("ctone") || bundleMsg.getString("ctone") == null
                || bundleMsg.getString("ctone").trim().equalsIgnoreCase("")
                || resolveRawId(bundleMsg.getString("ctone")) <= 0)
            chId = getMetaDataOr(context, "NORDALIA_PUSH_CHANNEL_ID", "id_alert");
        else {
            chId = "nordalia_" + bundleMsg.getString("ctone");
            try {
                // A failure to record the channel only prints a stack trace; the id is still
                // returned and used.
                if (!TargetActClient.getInstance().hasChannel(chId))
                    TargetActClient.getInstance().registerChannel(chId, channelNotifier);
                else
                    TargetActClient.getInstance().markChannelUsed(chId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return chId;
    }

    /**
     * Shows two items side by side, the selected one and the next one, with arrows that
     * rebroadcast the push to shift both by one. Images are cached by trace id the same way as the
     * carousel, and each of the two panels opens the push's activity with its own index. Missing
     * required JSON keys log an error and show nothing.
     */
    private void showSlider(Bundle message, String triggerId, String carouselInfo) {
        JSONObject extra = new JSONObject();
        String _run_id = message.getString("__run_id");
        String _trace_id = message.getString("__trace_id");
        String _push_tag = message.getString("__push_tag");
        // As in the carousel, only the first delivery records a receipt; arrow taps carry
        // imageSwitch.
        if (message.getString("imageSwitch") == null) {
            try {
                extra.put("trace_id", _trace_id);
                extra.put("device", getDeviceType(message));
                extra.put("device_make", android.os.Build.MANUFACTURER);
                extra.put("device_model", android.os.Build.MODEL);
                if (!_run_id.equals("0"))
                    extra.put("run_id", _run_id);
                else
                    extra.put("-", "-");

            } catch (JSONException e1) {

            }
            if (!TargetActClient.getInstance().isInited()) {
                try {
                    TargetActClient.getInstance().init(context, false);
                    TargetActClient.getInstance().trackEvent("^push recved - " + triggerId, extra);
                } catch (AbortException e) {

                }
            } else
                TargetActClient.getInstance().trackEvent("^push recved - " + triggerId, extra);
        }
        notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteViews sliderView = new RemoteViews(context.getPackageName(), LayoutIds.slidernotification);
        JSONObject json1 = null;
        String activity = null;
        String selectedImage = null;
        String typeofaction = null;
        int size;
        boolean useCustomRingtone = message.getBoolean("custom_rich_ringtone", true);
        try {
            json1 = new JSONObject(carouselInfo);
            activity = json1.getString("activity");
            JSONArray jArray = json1.getJSONArray("data");
            size = jArray.length();
            selectedImage = message.getString("selectedImage");
            if (selectedImage == null)
                selectedImage = "0";
            typeofaction = json1.getString("typeofaction");
            // Images are downloaded unless this is a switch with a cached array whose first image
            // exists; failed images become the close drawable and an error event.
            if (message.getString("imageSwitch") == null || bitmapCache == null || bitmapCache.get(_trace_id) == null
                    || bitmapCache.get(_trace_id)[0] == null) {
                sliderBitmaps = new Bitmap[size];
                for (int i = 0; i < size; i++) {
                    JSONObject json2 = jArray.getJSONObject(i);
                    String link = json2.getString("url");
                    try {
                        InputStream is = new URL(link).openStream();
                        sliderBitmaps[i] = BitmapFactory.decodeStream(is);
                        is.close();
                    } catch (MalformedURLException ex) {
                        TargetActClient.logDebugWithError(context, "NordaliaClient", "Unable to open URL, MalformedURL", ex);
                        try {
                            extra.put("error", "MalformedURL");
                        } catch (JSONException e) {

                        }
                        TargetActClient.getInstance().trackEvent("^push recved error - " + triggerId, extra);
                        sliderBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), DrawableIds.nordalia_close_black);
                    } catch (IOException ex) {
                        TargetActClient.logDebugWithError(context, "NordaliaClient", "Unable to load URL, IOException", ex);
                        try {
                            extra.put("error", "IOException");
                        } catch (JSONException e) {

                        }
                        TargetActClient.getInstance().trackEvent("^push recved error - " + triggerId, extra);
                        sliderBitmaps[i] = BitmapFactory.decodeResource(context.getResources(), DrawableIds.nordalia_close_black);
                    }

                }
                bitmapCache.put(_trace_id, sliderBitmaps);
            }
            // Index into the data array; an index outside 0 to size-1 makes getJSONObject throw a
            // JSONException and the method returns.
            JSONObject currentEntry = jArray.getJSONObject(Integer.valueOf(selectedImage));
            sliderView.setTextViewText(ViewIdResources.imagetitleopen, json1.getString("title"));
            if (json1.has("title_open")) {
                sliderView.setViewVisibility(ViewIdResources.imagesubtitleopen, View.VISIBLE);
                sliderView.setTextViewText(ViewIdResources.imagesubtitleopen, json1.getString("title_open"));
            } else
                sliderView.setViewVisibility(ViewIdResources.imagesubtitleopen, View.GONE);

            sliderView.setImageViewBitmap(ViewIdResources.imagenotimiddle1,
                    bitmapCache.get(_trace_id)[(Integer.valueOf(selectedImage))]);
            if (currentEntry.has("title")) {
                sliderView.setViewVisibility(ViewIdResources.imagetitle1, View.VISIBLE);
                sliderView.setTextViewText(ViewIdResources.imagetitle1, currentEntry.getString("title"));
            } else
                sliderView.setViewVisibility(ViewIdResources.imagetitle1, View.GONE);
            if (currentEntry.has("subtitle")) {
                sliderView.setViewVisibility(ViewIdResources.imagesubtitle1, View.VISIBLE);
                sliderView.setTextViewText(ViewIdResources.imagesubtitle1, currentEntry.getString("subtitle"));
            } else
                sliderView.setViewVisibility(ViewIdResources.imagesubtitle1, View.GONE);
            // The second panel wraps: with size 3 and selectedImage 2, nextpoint is (2+1)%3 = 0.
            // With a single item both panels show the same image.
            int nextpoint = (Integer.valueOf(selectedImage) + 1) % size;
            JSONObject secondEntry = jArray.getJSONObject(nextpoint);
            // Next Text
            sliderView.setImageViewBitmap(ViewIdResources.imagenotimiddle2, bitmapCache.get(_trace_id)[nextpoint]);
            if (secondEntry.has("title")) {
                sliderView.setViewVisibility(ViewIdResources.imagetitle2, View.VISIBLE);
                sliderView.setTextViewText(ViewIdResources.imagetitle2, secondEntry.getString("title"));
            } else
                sliderView.setViewVisibility(ViewIdResources.imagetitle2, View.GONE);
            if (secondEntry.has("subtitle")) {
                sliderView.setViewVisibility(ViewIdResources.imagesubtitle2, View.VISIBLE);
                sliderView.setTextViewText(ViewIdResources.imagesubtitle2, secondEntry.getString("subtitle"));

            } else
                sliderView.setViewVisibility(ViewIdResources.imagesubtitle2, View.GONE);
            // Both title rows are hidden unless both shown items have a non-blank title, which
            // keeps the two panels level.
            if (!currentEntry.has("title") || !secondEntry.has("title")
                    || currentEntry.getString("title").toString().trim().equalsIgnoreCase("")
                    || secondEntry.getString("title").toString().trim().equalsIgnoreCase("")) {
                sliderView.setViewVisibility(ViewIdResources.title_layout_one, View.GONE);
                sliderView.setViewVisibility(ViewIdResources.title_layout_two, View.GONE);
            }
        } catch (JSONException e) {
            TargetActClient.logDebugWithError(context, "JSONException:", "eror parsing", e);
            return;
        }

        // Center and first image with text

        int requestCode = (int) System.currentTimeMillis();

        // Initiate the Pending intent that results from a click on notification
        Intent intent = new Intent(context, GcmActivityShower.class);
        intent.putExtra("activity", activity);
        intent.putExtra("__run_id", _run_id);
        intent.putExtra("__trace_id", _trace_id);
        intent.putExtra("__push_tag", _push_tag);
        intent.putExtra("trig_id", triggerId);
        intent.putExtra("typeofaction", typeofaction);
        intent.putExtra("carouselInfo", carouselInfo);
        // For an index already in range, the modulo leaves it unchanged, so this is the current
        // item.
        intent.putExtra("selectedImage", String.valueOf(((Integer.valueOf(selectedImage)) % size)));
        // The two panel intents differ in index and push flag; the first carries false and the
        // second true, and each uses its own request code.
        intent.putExtra("redirect_activity_shower", "true");
        intent.putExtra("__nordalia", "false");
        intent.putExtra("__push_body", message);
        intent.putExtra("custom_rich_ringtone", false);
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        sliderView.setOnClickPendingIntent(ViewIdResources.imagenotimiddle1, contentIntent);
        sliderView.setOnClickPendingIntent(ViewIdResources.title_layout_one, contentIntent);
        // Second Image
        Intent secondIntent = new Intent(context, GcmActivityShower.class);
        secondIntent.putExtra("activity", activity);
        secondIntent.putExtra("__run_id", _run_id);
        secondIntent.putExtra("__trace_id", _trace_id);
        secondIntent.putExtra("__push_tag", _push_tag);
        secondIntent.putExtra("trig_id", triggerId);
        secondIntent.putExtra("typeofaction", typeofaction);
        secondIntent.putExtra("carouselInfo", carouselInfo);
        secondIntent.putExtra("selectedImage", String.valueOf(((Integer.valueOf(selectedImage) + 1) % size)));
        secondIntent.putExtra("redirect_activity_shower", "true");
        secondIntent.putExtra("__nordalia", "true");
        secondIntent.putExtra("__push_body", message);
        secondIntent.putExtra("custom_rich_ringtone", false);
        PendingIntent secondContentIntent = PendingIntent.getActivity(context, requestCode + 1, secondIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        sliderView.setOnClickPendingIntent(ViewIdResources.imagenotimiddle2, secondContentIntent);
        sliderView.setOnClickPendingIntent(ViewIdResources.title_layout_two, secondContentIntent);

        // next arrow code handling
        sliderView.setImageViewResource(ViewIdResources.imagenotileft, DrawableIds.ic_image_prev);
        sliderView.setImageViewResource(ViewIdResources.imagenotiright, DrawableIds.ic_image_next);

        Intent next = new Intent(context, RichPushActionReceiver.class);
        next.putExtra("trig_id", triggerId);
        next.putExtra("type", "carousel");
        next.putExtra("__run_id", _run_id);
        next.putExtra("__trace_id", _trace_id);
        next.putExtra("__push_tag", _push_tag);
        next.putExtra("carousel_type", "slider");
        next.putExtra("__nordalia", "true");
        next.putExtra("imageSwitch", "true");
        next.putExtra("carouselInfo", carouselInfo);
        next.putExtra("custom_rich_ringtone", false);
        next.putExtra("selectedImage", String.valueOf(((Integer.valueOf(selectedImage) + 1) % size)));
        // Request codes run from requestCode to requestCode + 3 across the four PendingIntents so
        // none overwrites another's extras.
        PendingIntent nextIntent = PendingIntent.getBroadcast(context, requestCode + 2, next,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        sliderView.setOnClickPendingIntent(ViewIdResources.imagenotiright, nextIntent);

        Intent previous = new Intent(context, RichPushActionReceiver.class);
        previous.putExtra("trig_id", triggerId);
        previous.putExtra("type", "carousel");
        previous.putExtra("carousel_type", "slider");
        previous.putExtra("__nordalia", "true");
        previous.putExtra("__run_id", _run_id);
        previous.putExtra("__trace_id", _trace_id);
        previous.putExtra("__push_tag", _push_tag);
        previous.putExtra("imageSwitch", "true");
        previous.putExtra("carouselInfo", carouselInfo);
        previous.putExtra("custom_rich_ringtone", false);
        previous.putExtra("selectedImage",
                String.valueOf(
                        (Integer.valueOf(selectedImage) > 0) ? (Integer.valueOf(selectedImage) - 1) : (size - 1)));
        PendingIntent previousIntent = PendingIntent.getBroadcast(context, requestCode + 3, previous,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        sliderView.setOnClickPendingIntent(ViewIdResources.imagenotileft, previousIntent);

        String icon = null;
        String sicon = null;
        String title = null;
        String color = null;
        String msg = null;
        int resId = 0, sresId = 0;
        try {
            json1 = new JSONObject(carouselInfo);
            icon = json1.getString("icon");
            sicon = json1.getString("sicon");
            title = json1.getString("title");
            if (json1.has("color")) {
                color = json1.getString("color");
                if (color != null && !color.isEmpty()) {
                    if (!color.startsWith("#"))
                        color = "#" + color.trim();
                } else {
                    color = getMetaDataOr(context, "NORDALIA_DEFAULT_SMALL_ICON_COLOR", "#EF0707");
                }
            } else {
                color = getMetaDataOr(context, "NORDALIA_DEFAULT_SMALL_ICON_COLOR", "#EF0707");
            }
            msg = json1.getString("msg");

        } catch (JSONException e) {
            TargetActClient.logDebugWithError(context, "JSONException:", "eror parsing", e);
            return;
        }
        resId = resolveNotifIcon(icon);
        sresId = resolveSmallIcon(sicon);

        sliderView.setImageViewBitmap(ViewIdResources.imageopenicon,
                BitmapFactory.decodeResource(context.getResources(), resId));
        Notification notification = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(msg);
            notificationBuilder.setSmallIcon(sresId);
            // When the push came from a switch, the ringtone flag is false and pre-O re-posts
            // carry no sound.
            notificationBuilder.setSound(useCustomRingtone ? getSoundUri(message) : null);
            notificationBuilder.setColor(Color.parseColor(color));
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId));
            notification = notificationBuilder.build();
            notification.bigContentView = sliderView;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chId = ensureChannel(message, getSoundUri(message), useCustomRingtone);
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(msg);
            notificationBuilder.setSmallIcon(sresId);
            notificationBuilder.setChannelId(chId);
            notificationBuilder.setColor(Color.parseColor(color));
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId));
            notification = notificationBuilder.build();
            // Unlike the carousel, the O-and-later path also assigns the expanded view after
            // build.
            notification.bigContentView = sliderView;
        }

        notifier.notify(_push_tag, Integer.parseInt(_run_id), notification);

        return;
    }

    // ---------Code for GIF Handling
    private void showGif(Bundle message, String triggerId, String bannerUrl, String activity, String kvs,
            String typeofaction) {
        // Shows a GIF's first frame with a play button and up to three action buttons; tapping
        // play rebroadcasts the push with play_gif set, and that second call posts the
        // notification and then plays every frame once through GifAnimationTask. The GIF bytes
        // share the gifBytes and lastImageUrl cache with showBanner, so a replay of the same URL
        // does not download again.
        JSONObject extra = new JSONObject();
        String _run_id = message.getString("__run_id");
        String _trace_id = message.getString("__trace_id");
        String _push_tag = message.getString("__push_tag");
        // Only the first delivery records a receipt; the replay broadcast sets play_gif and skips
        // it.
        if (message.getString("play_gif") == null) {
            try {
                extra.put("trace_id", _trace_id);
                extra.put("device", getDeviceType(message));
                extra.put("device_make", android.os.Build.MANUFACTURER);
                extra.put("device_model", android.os.Build.MODEL);
                if (!_run_id.equals("0"))
                    extra.put("run_id", _run_id);
                else
                    extra.put("-", "-");
            } catch (JSONException e1) {
            }
            if (!TargetActClient.getInstance().isInited()) {
                try {
                    TargetActClient.getInstance().init(context, false);
                    TargetActClient.getInstance().trackEvent("^push recved - " + triggerId, extra);
                } catch (AbortException e) {
                }
            } else
                TargetActClient.getInstance().trackEvent("^push recved - " + triggerId, extra);
        }
        // Same caching rule as the banner: download only when nothing is cached or the stored URL
        // differs, and return silently when a download is needed but no URL was given.
        if (gifBytes == null || (lastImageUrl != null && !lastImageUrl.equals(bannerUrl))) {
            if (bannerUrl == null || bannerUrl.equals("")) {
                return;
            }
            try {
                InputStream is = new URL(bannerUrl).openStream();
                gifBytes = readBytes(is);
                lastImageUrl = bannerUrl;
                is.close();
            } catch (MalformedURLException ex) {
                TargetActClient.logDebugWithError(context, "NordaliaClient", "Unable to open URL, MalformedURL", ex);
                try {
                    extra.put("error", "MalformedURL");
                } catch (JSONException e) {
                }
                TargetActClient.getInstance().trackEvent("^push recved error - " + triggerId, extra);
                return;
            } catch (IOException ex) {
                TargetActClient.logDebugWithError(context, "NordaliaClient", "Unable to load URL, IOException", ex);
                try {
                    extra.put("error", "IOException");
                } catch (JSONException e) {
                }
                TargetActClient.getInstance().trackEvent("^push recved error - " + triggerId, extra);

                return;
            }
        }
        notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String icon = message.getString("icon");
        String sicon = message.getString("sicon");
        String color = message.getString("color");
        // Defaults to true; the replay broadcast sets it to false so pressing play does not sound
        // again.
        boolean useCustomRingtone = message.getBoolean("custom_rich_ringtone", true);
        if (color == null || color.isEmpty())
            color = getMetaDataOr(context, "NORDALIA_DEFAULT_SMALL_ICON_COLOR", "#EF0707");
        else if (!color.startsWith("#"))
            color = "#" + color.trim();

        String title = message.getString("title");
        String msg = message.getString("text");

        int resId = resolveNotifIcon(icon);
        int sresId = resolveSmallIcon(sicon);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(msg);
            notificationBuilder.setSmallIcon(sresId);
            notificationBuilder.setSound(useCustomRingtone ? getSoundUri(message) : null);
            notificationBuilder.setColor(Color.parseColor(color));
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chId = ensureChannel(message, getSoundUri(message), useCustomRingtone);
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(msg);
            notificationBuilder.setSmallIcon(sresId);
            notificationBuilder.setColor(Color.parseColor(color));
            notificationBuilder.setChannelId(chId);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), resId));
        }
        RemoteViews gifView = new RemoteViews(context.getPackageName(), LayoutIds.gifnotification);
        gifView.setImageViewBitmap(ViewIdResources.imageopenicon,
                BitmapFactory.decodeResource(context.getResources(), resId));
        try {
            gifView.setViewVisibility(ViewIdResources.titlebar, View.GONE);
            gifView.setViewVisibility(ViewIdResources.image1button, View.GONE);
            gifView.setViewVisibility(ViewIdResources.image2buttons, View.GONE);
            gifView.setViewVisibility(ViewIdResources.image3buttons, View.GONE);
            if (message.getString("action_buttons") != null) {
                String actionbutton = message.getString("action_buttons");
                JSONArray jArray = new JSONArray(actionbutton);
                if (jArray.length() > 0) {
                    gifView.setViewVisibility(ViewIdResources.titlebar, View.VISIBLE);
                    if (jArray.length() == 1) {
                        gifView.setViewVisibility(ViewIdResources.image1button, View.VISIBLE);
                    } else {
                        if (jArray.length() == 2) {
                            gifView.setViewVisibility(ViewIdResources.image2buttons, View.VISIBLE);

                        } else {
                            if (jArray.length() == 3)
                                gifView.setViewVisibility(ViewIdResources.image3buttons, View.VISIBLE);

                        }
                    }
                    // Same view-id table as the banner: n buttons use row n-1, and more than three
                    // buttons throw outside the JSONException catch.
                    int converted[][] = { { ViewIdResources.button1_1, 0, 0 }, { ViewIdResources.button2_1, ViewIdResources.button2_2, 0 },
                            { ViewIdResources.button3_1, ViewIdResources.button3_2, ViewIdResources.button3_3 } };
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject json1 = jArray.getJSONObject(i);
                        String title2 = json1.getString("title");
                        String activityB = json1.getString("activity");
                        String type = json1.getString("type");
                        Intent intent = new Intent(context, GcmActivityShower.class);
                        intent.putExtra("activity", activityB);
                        intent.putExtra("__run_id", _run_id);
                        intent.putExtra("__trace_id", _trace_id);
                        intent.putExtra("__push_tag", _push_tag);
                        if (json1.has("kvs"))
                            intent.putExtra("kvs", json1.getString("kvs"));
                        else
                            intent.putExtra("kvs", kvs);
                        intent.putExtra("trig_id", triggerId);
                        intent.putExtra("typeofaction", type);
                        intent.putExtra("__push_body", message);
                        intent.putExtra("custom_rich_ringtone", false);
                        // Each button reads the clock again and adds its index, so request codes
                        // stay distinct even when the clock value repeats.
                        int code = (int) System.currentTimeMillis();
                        PendingIntent contentIntentB = PendingIntent.getActivity(context, (code + i), intent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        gifView.setTextViewText(converted[(jArray.length() - 1)][i], title2);
                        gifView.setOnClickPendingIntent(converted[(jArray.length() - 1)][i], contentIntentB);
                    }
                }
            }
        } catch (JSONException e) {
            TargetActClient.logDebugWithError(context, "JSONException:", "eror parsing", e);
            return;
        }

        // The decoder is kept for the first frame shown below and, on replay, is handed to the
        // animation task.
        final GifDecoder gifDecoder = new GifDecoder();
        gifDecoder.decode(gifBytes);
        // The play button's broadcast repeats every field showGif reads from the bundle, so the
        // replay can rebuild the same notification.
        Intent button = new Intent(context, RichPushActionReceiver.class);

        button.putExtra("trig_id", triggerId);
        button.putExtra("type", "image");
        button.putExtra("__run_id", _run_id);
        button.putExtra("__trace_id", _trace_id);
        button.putExtra("__push_tag", _push_tag);
        button.putExtra("__nordalia", "true");
        button.putExtra("image_type", "gif");
        button.putExtra("activity", "activity");
        button.putExtra("color", color);
        button.putExtra("kvs", kvs);
        button.putExtra("typeofaction", typeofaction);
        button.putExtra("bigimg", bannerUrl);
        // play_gif marks the replay: it suppresses the receipt event and triggers the frame
        // animation after posting.
        button.putExtra("play_gif", "1");
        button.putExtra("icon", icon);
        button.putExtra("sicon", sicon);
        button.putExtra("title", title);
        button.putExtra("text", msg);
        button.putExtra("__push_body", message);
        button.putExtra("custom_rich_ringtone", false);
        if (message.getString("action_buttons") != null) {
            button.putExtra("action_buttons", message.getString("action_buttons"));
        }

        // Time-based request code keeps this play button from reusing another push's PendingIntent
        // and its extras.
        int requestCode = (int) System.currentTimeMillis();
        PendingIntent expandableButtonIntent = PendingIntent.getBroadcast(context, requestCode, button,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        gifView.setOnClickPendingIntent(ViewIdResources.imagegifplay, expandableButtonIntent);
        gifDecoder.advance();
        Bitmap bitmap = gifDecoder.getNextFrame();
        gifView.setImageViewBitmap(ViewIdResources.imagegif, bitmap);
        gifView.setImageViewResource(ViewIdResources.imagegifplay, DrawableIds.ic_gif_play);

        Notification notification = notificationBuilder.build();

        // The GIF layout is attached as the expanded view after build on every Android version.
        notification.bigContentView = gifView;
        notifier.notify(_push_tag, Integer.parseInt(_run_id), notification);
         // The first post must happen before the task starts so the animation replaces an existing
         // notification; the task uses execute(), which runs on AsyncTask's serial executor.
         if(message.getString("play_gif")!=null){
            new GifAnimationTask(gifView, gifDecoder, _push_tag, _run_id).execute();
        }
    }

/**
 * Plays a GIF once inside the notification by stepping through the decoder's frames, sleeping each
 * frame's delay, and re-posting the notification under the same tag and id. It rebuilds from the
 * handler's current notificationBuilder and notifier, so it depends on those fields still holding
 * the GIF push's builder and manager.
 */
private class GifAnimationTask extends AsyncTask<Void, Void, Void> {
    private RemoteViews views;
    private GifDecoder gifDecoder;
    private String notifTag;
    private String notifId;

    private GifAnimationTask(RemoteViews views, GifDecoder gifDecoder, String _push_tag, String _run_id) {
        this.views = views;
        this.gifDecoder = gifDecoder;
        this.notifTag = _push_tag;
        this.notifId = _run_id;
    }

    /**
     * Hides the play button during playback, posts one notification per frame, then shows the
     * button again and posts once more so the last frame is left with a visible play control. With
     * zero frames nothing is posted.
     */
    @Override
    protected Void doInBackground(Void... params) {
        views.setViewVisibility(ViewIdResources.imagegifplay, View.INVISIBLE);
        Notification n = null;
        for (int i = 0; i < gifDecoder.getFrameCount(); i++) {
            try {
                // An interrupted sleep simply shortens that frame's delay.
                Thread.sleep(gifDecoder.getDelay(i));
            } catch (InterruptedException e) {
                // Do nothing
            }
            gifDecoder.advance();
            Bitmap bitmap = gifDecoder.getNextFrame();
            views.setImageViewBitmap(ViewIdResources.imagegif, bitmap);
            // Clearing vibration keeps each frame update from vibrating again.
            notificationBuilder.setVibrate(null);
            n = notificationBuilder.build();
            n.bigContentView = views;
            notifier.notify(notifTag, Integer.parseInt(notifId), n);
        }
        // The final post needs the last built notification; if no frame was posted, n is null and
        // the button change is not shown.
        views.setViewVisibility(ViewIdResources.imagegifplay, View.VISIBLE);
        views.setImageViewResource(ViewIdResources.imagegifplay, DrawableIds.ic_gif_play);
        if (n != null)
            notifier.notify(notifTag, Integer.parseInt(notifId), n);
        return null;
    }
}

/**
 * Loops an animated banner forever, re-posting each frame under the push's tag and id, until
 * cancelAnimation sets the stop flag; it then removes the notification. It shares
 * notificationBuilder and notifier with the handler that started it.
 */
private class BannerAnimationTask extends AsyncTask<Void, Void, Void> {
    /**
     * Volatile so a stop set from another thread through setStopped is seen by the loop.
     */
    private volatile boolean stopped = false;
    private RemoteViews views;
    private GifDecoder gifDecoder;
    private String notifId;
    private String notifTag;

    private BannerAnimationTask(RemoteViews views, GifDecoder gifDecoder, String _push_tag, String _run_id) {
        this.views = views;
        this.gifDecoder = gifDecoder;
        this.notifTag = _push_tag;
        this.notifId = _run_id;
    }

    /**
     * The inner loop plays one pass of frames; the outer loop restarts the pass, and both check
     * the flag so a stop ends the task within one frame's delay.
     */
    @Override
    protected Void doInBackground(Void... params) {
        while (true) {
            for (int i = 0; i < gifDecoder.getFrameCount(); i++) {
                try {
                    Thread.sleep(gifDecoder.getDelay(i));
                } catch (InterruptedException e) {
                    // Do nothing
                }
                // Checked after the sleep so a stop requested during the delay does not post
                // another frame.
                if (stopped)
                    break;

                gifDecoder.advance();
                Bitmap bitmap = gifDecoder.getNextFrame();
                views.setImageViewBitmap(ViewIdResources.imagebanner, bitmap);
                notificationBuilder.setVibrate(null);

                Notification n = notificationBuilder.build();
                n.bigContentView = views;
                notifier.notify(notifTag, Integer.parseInt(notifId), n);
            }
            if (stopped)
                break;
        }

        // Stopping also removes the banner, so a stopped animation never leaves a frozen frame on
        // screen.
        notifier.cancel(notifTag, Integer.parseInt(notifId));
        return null;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }
}

/**
 * Large-icon lookup order: the payload's name as drawable or mipmap, then the manifest's default
 * notification icon as drawable, then as mipmap, and finally the platform info icon, so the result
 * is never 0.
 */
private int resolveNotifIcon(String resId) {
        int iconRes = resolveIconResource(resId);

        if (iconRes == 0 && getMetaData(context, "NORDALIA_DEFAULT_NOTIF_ICON") != null
                && !getMetaData(context, "NORDALIA_DEFAULT_NOTIF_ICON").equalsIgnoreCase(""))
            iconRes = context.getResources().getIdentifier(getMetaData(context, "NORDALIA_DEFAULT_NOTIF_ICON"),
                    "drawable", context.getApplicationContext().getPackageName());

        if (iconRes == 0 && getMetaData(context, "NORDALIA_DEFAULT_NOTIF_ICON") != null
                && !getMetaData(context, "NORDALIA_DEFAULT_NOTIF_ICON").equalsIgnoreCase(""))
            iconRes = context.getResources().getIdentifier(getMetaData(context, "NORDALIA_DEFAULT_NOTIF_ICON"),
                    "mipmap", context.getApplicationContext().getPackageName());
        if (iconRes == 0)
            iconRes = android.R.drawable.ic_dialog_info;
        return iconRes;
    }

    /**
     * Maps the bundle's device value to one of two known labels; any other value, or none, yields
     * the unknown label.
     */
    private String getDeviceType(Bundle message) {
        if (message.get("device") != null && message.get("device").equals("android_fcm")) {
            return "android_fcm";
        } else if (message.get("device") != null && message.get("device").equals("android_pa")) {
            return "android_pa";
        }
        return "android_???";
    }

    /**
     * Small-icon lookup with the same order as resolveNotifIcon but with the manifest's small-icon
     * key; the platform info icon is the final fallback.
     */
    private int resolveSmallIcon(String sresId) {
        int sIconRes = resolveIconResource(sresId);

        if (sIconRes == 0 && getMetaData(context, "NORDALIA_DEFAULT_NOTIF_SMALL_ICON") != null
                && !getMetaData(context, "NORDALIA_DEFAULT_NOTIF_SMALL_ICON").equalsIgnoreCase(""))
            sIconRes = context.getResources().getIdentifier(
                    getMetaData(context, "NORDALIA_DEFAULT_NOTIF_SMALL_ICON"), "drawable",
                    context.getApplicationContext().getPackageName());

        if (sIconRes == 0 && getMetaData(context, "NORDALIA_DEFAULT_NOTIF_SMALL_ICON") != null
                && !getMetaData(context, "NORDALIA_DEFAULT_NOTIF_SMALL_ICON").equalsIgnoreCase(""))
            sIconRes = context.getResources().getIdentifier(
                    getMetaData(context, "NORDALIA_DEFAULT_NOTIF_SMALL_ICON"), "mipmap",
                    context.getApplicationContext().getPackageName());
        if (sIconRes == 0)
            sIconRes = android.R.drawable.ic_dialog_info;
        return sIconRes;
    }

    /**
     * Builds the sound URI from the ctone raw resource in the app package, or the system default
     * notification sound when ctone is absent or blank.
     */
    private Uri getSoundUri(Bundle extraMsg) {
        String sound = null;
        Uri soundUri;
        if (extraMsg.containsKey("ctone"))
            sound = extraMsg.getString("ctone");
        // The raw id is not checked here: an unknown tone name resolves to 0 and produces a URI
        // ending in /0, while getChannelId routes such a tone to the fallback channel.
        if (sound != null && !sound.toString().trim().equalsIgnoreCase(""))
            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resolveRawId(sound));
        else
            soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        return soundUri;
    }

    /**
     * Looks up a raw resource by name in the app package; getIdentifier returns 0 when no such
     * resource exists.
     */
    private int resolveRawId(String sound) {
        int rawId = context.getResources().getIdentifier(sound, "raw",
                context.getApplicationContext().getPackageName());
        return rawId;
    }

    /**
     * Entry point for an incoming push bundle. Only bundles whose push flag equals true (in any
     * letter case) are handled; the others are logged key by key and ignored. Dispatch order is
     * stop-animation, carousel, slider, GIF image, banner or animated banner, then the plain
     * notification. Any exception from a show method is caught here and reported as an error event
     * tagged with the trigger id, or ??? when there is none.
     */
    public void handlePush(Bundle message) {
        try {
            if (message.getString("__nordalia") != null && message.getString("__nordalia").equalsIgnoreCase("true")) {
                // Every show method parses __run_id as the notification id, so a missing one is
                // set to 0 to give a valid id.
                if (!message.containsKey("__run_id"))
                    message.putString("__run_id", "0");
                for (String key : message.keySet()) {
                    // loop all extras if you like
                    TargetActClient.logDebug(context, "Bundle Debug", key + " = \"" + message.get(key) + "\"");
                }
                // The banner delete intent sends this flag; it only stops the animation and shows
                // nothing.
                if (message.getString("__stopAnimation") != null) {
                    cancelAnimation();
                    return;
                }
                // A carousel type of carousel or slider wins over any image type, so arrow
                // rebroadcasts, which carry both the carousel type and the push flag, come back to
                // the matching show method.
                if (message.getString("carousel_type") != null && message.getString("carousel_type").equals("carousel")) {
                    String triggerId = message.getString("trig_id");
                    String carouselInfo = message.getString("carouselInfo");
                    showCarousel(message, triggerId, carouselInfo);
                    return;
                } else if (message.getString("carousel_type") != null
                        && message.getString("carousel_type").equals("slider")) {
                    String triggerId = message.getString("trig_id");
                    String carouselInfo = message.getString("carouselInfo");
                    showSlider(message, triggerId, carouselInfo);
                    return;
                } else if (message.getString("type") != null && message.getString("type").equals("image")
                        && message.getString("image_type") != null && message.getString("image_type").equals("gif")) {
                    // image_type gif is checked before the banner types; the play-button
                    // rebroadcast also carries type image and image_type gif, so it returns here.
                    String triggerId = message.getString("trig_id");
                    String bannerUrl = message.getString("bigimg");
                    String activity = message.getString("activity");
                    String kvs = message.getString("kvs");
                    String typeofaction = message.getString("typeofaction");
                    showGif(message, triggerId, bannerUrl, activity, kvs, typeofaction);
                    return;
                } else if (message.getString("type") != null && message.getString("type").equals("image")
                        && message.getString("image_type") != null
                        && (message.getString("image_type").equals("banner")
                        || message.getString("image_type").equals("animated_banner"))) {
                    String triggerId = message.getString("trig_id");
                    String bannerUrl = message.getString("bigimg");
                    String activity = message.getString("activity");
                    String kvs = message.getString("kvs");
                    String typeofaction = message.getString("typeofaction");
                    showBanner(message, triggerId, bannerUrl, activity, kvs, typeofaction);
                    return;
                } else {
                    // Any flagged push that matches no rich layout is shown as a plain
                    // notification, with the text read from the message key.
                    String title = message.getString("title");
                    String msg = message.getString("message");
                    String bigimg = message.getString("bigimg");
                    String icon = message.getString("icon");
                    String sicon = message.getString("sicon");
                    String color = message.getString("color");
                    String activity = message.getString("activity");
                    String kvs = message.getString("kvs");
                    String triggerId = message.getString("trig_id");
                    String typeofaction = message.getString("typeofaction");
                    String is_silent = message.getString("is_silent");
                    String _run_id = message.getString("__run_id");
                    String _push_tag = message.getString("__push_tag");
                    String _trace_id = message.getString("__trace_id");
                    showNotification(title, msg, bigimg, icon, sicon, color, activity, kvs, triggerId, typeofaction,
                            is_silent, _run_id, _push_tag, _trace_id, message);
                }
            } else {
                // Non-flagged bundles are left for other handlers; only their keys are logged.
                Log.i("NordaliaClient", "Not a nordalia push not handling it");
                for (String key : message.keySet()) {
                    // loop all extras if you like
                    TargetActClient.logDebug(context, "Bundle Debug", key + " = \"" + message.get(key) + "\"");
                }
            }
        } catch (Exception e2) {
            // Reading the trigger id from the bundle again lets the error event name match the
            // receipt events for the same push.
            String triggerId = message.getString("trig_id");
            if (triggerId == null)
                triggerId = "???";
            reportError(message, e2, "^push recved error - " + triggerId);
        }
    }

    /**
     * Reads the stream to its end into a byte array and leaves closing the stream to the caller;
     * showBanner and showGif close it after this returns.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }
}
