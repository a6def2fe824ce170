/*
 * Shows in-app notifications over an activity in four forms: a strip added through the
 * WindowManager, and modal, image and web-view dialogs. Each is built from a Bundle whose
 * "mobile_notif" entry is a JSON string and whose "trig_id" tags every tracked event and reported
 * error. showNotification stores the activity and its WindowManager in fields, picks a top or
 * mid-screen placement from the JSON "nst" value, then calls showStrip, which reads those fields.
 * Each dialog method stands alone: it parses the JSON, fills the one shared layout, hides the
 * other forms' sections, records a view event, and wires click and close listeners. Bitmaps come
 * from TargetActClient.bitmapCache and are removed as they are read, so each image key serves a
 * single display.
 */
package com.nordalia.targetact.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileNotificationManager {

    /**
     * Shared by showNotification and showStrip: showNotification sets it from the activity's
     * window service, and showStrip adds notifLayout to it.
     */
    WindowManager windowManager;
    /**
     * The strip's root view, built by createStripView or createTopView. showStrip attaches it to
     * windowManager and removes it again if parsing fails after it was attached.
     */
    FrameLayout notifLayout;
    Activity activity;
    /**
     * Written by createStripView or createTopView and read by showStrip's addView, so one of the
     * create methods must run before showStrip for the strip to get these placement settings.
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * Builds the mid-screen strip container. The window placement goes into the layoutParams field
     * rather than being returned, so the caller must keep the returned view and the field paired.
     */
    private FrameLayout createStripView() {
        //Set the window layout params
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // NOT_FOCUSABLE keeps key input with the activity, and NOT_TOUCH_MODAL lets touches
        // outside the strip reach the windows behind it. The two layout flags let the strip be
        // placed relative to the whole screen rather than the activity's decor insets.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        layoutParams.gravity = Gravity.TOP;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        // A panel window sits above the activity's own window. The translucent format lets the
        // strip's rounded corners show what is behind them.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.verticalMargin = 0.5f; // a fraction of the screen height: half way down

        //Lets create a view and inflate our layout xml in that one

        FrameLayout frameLayout = new FrameLayout(activity);

        // Makes the FrameLayout measure its GONE children too, so the size accounts for every
        // section of the inflated layout and not only the visible one.
        frameLayout.setMeasureAllChildren(true);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Passing frameLayout as the root attaches the inflated children to it directly, which is
        // why the method returns frameLayout rather than the inflate result.
        inflater.inflate(LayoutIds.nordalia_activity_notification, frameLayout);


        return frameLayout;
    }

    /**
     * Fills and shows the strip from the Bundle. It reads the JSON fields, consumes the cached
     * bitmap, attaches notifLayout, sets texts, colours and the image, shows only the strip
     * section, then records a view event and installs the click and close handlers. A missing
     * image aborts before anything is attached.
     */
    private void showStrip(Bundle mobileNotifMessage) {
        RelativeLayout notif_gravity_layout = notifLayout.findViewById(ViewIdResources.all);


        String trigId = mobileNotifMessage.getString("trig_id");
        String mobileNotif = mobileNotifMessage.getString("mobile_notif");
        JSONObject mobNotifJson;
        int strip_bgcolor;
        int title_color;
        int strip_bordercolor;
        String cta_action_type;
        String cta_action;
        String styleString;
        int message_color;
        String image_key;
        Bitmap notificationImage;

        try {

            mobNotifJson = new JSONObject(mobileNotif);

            styleString = mobNotifJson.getString("nst");

            String pushTitle = mobNotifJson.getString("ttl");
            String pushContent = mobNotifJson.getString("ctext");

            title_color = Color.parseColor(mobNotifJson.getString("tc"));
            message_color = Color.parseColor(mobNotifJson.getString("cc"));
            strip_bordercolor = Color.parseColor(mobNotifJson.getString("bc"));
            strip_bgcolor = Color.parseColor(mobNotifJson.getString("bgc"));
            cta_action_type = mobNotifJson.getString("typeofact");
            cta_action = mobNotifJson.getString("aact");


            image_key = mobileNotifMessage.getString("image_key");

            // The bitmap is taken out of the shared cache as soon as it is read. A second display
            // with the same key therefore finds null and stops at the check below.
            notificationImage = TargetActClient.bitmapCache.get(image_key);

            TargetActClient.bitmapCache.remove(image_key);

            // Without an image the strip is never added to the window. Only an error is reported,
            // with the trig id in the error name.
            if (notificationImage == null) {
                TargetActClient.getInstance().reportError("^mobile notif view error - " + trigId, "invalid image url or bad image url");
                return;
            }

            // The view is attached before its children are filled, so the catch block below must
            // detach it if a later JSONException interrupts the setup.
            windowManager.addView(notifLayout, layoutParams);

            WindowManager.LayoutParams l = new WindowManager.LayoutParams();

            l.width = WindowManager.LayoutParams.MATCH_PARENT;
            l.height = WindowManager.LayoutParams.MATCH_PARENT;

            l.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            TargetActClient.logDebug(activity, "NordaliaClient", "Current strip is displayed at (" + l.x + "," + l.y + ")");


            TextView textView = notif_gravity_layout.findViewById(ViewIdResources.title_strip);
            textView.setText(pushTitle);
            textView.setTextColor(title_color);
            TextView contentView = notif_gravity_layout.findViewById(ViewIdResources.message_strip);
            contentView.setText(pushContent);
            contentView.setTextColor(message_color);
            ((ImageView) notif_gravity_layout.findViewById(ViewIdResources.image_strip)).setImageBitmap(notificationImage);

            /*Selecting the view type*/
            notif_gravity_layout.findViewById(ViewIdResources.strip).setVisibility(View.VISIBLE);
            // All notification forms share one layout, so the modal and image sections must be
            // hidden here or they would show under the strip.
            notif_gravity_layout.findViewById(ViewIdResources.modal).setVisibility(View.GONE);
            notif_gravity_layout.findViewById(ViewIdResources.image).setVisibility(View.GONE);



            /*styling strip view*/
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(strip_bgcolor);
            // The radius is 3 dp converted to pixels and truncated. For example, a density of 2.75
            // gives (int) 8.25 = 8 px.
            gd.setCornerRadius((int) (3 * activity.getResources().getDisplayMetrics().density));
            // setBackground exists only from API 16. Older devices use the deprecated
            // setBackgroundDrawable, which has the same effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
               notif_gravity_layout.findViewById(ViewIdResources.strip).setBackground(gd);
            } else {
               notif_gravity_layout.findViewById(ViewIdResources.strip).setBackgroundDrawable(gd);
            }
            //buttons on click
            ImageView close_img = notif_gravity_layout.findViewById(ViewIdResources.close_img);

            JSONObject prop = new JSONObject();
            try {
                // The view event is always sent with a single "-" property, so trackEvent gets a
                // non-empty object.
                prop.put("-", "-");
            } catch (JSONException exception) {
                TargetActClient.logDebug(activity, "NordaliaClient", "Unable to add custom properties to mobile notif view push event");
            }


            TargetActClient.getInstance().trackEvent("^mobile notif view - " + trigId, prop);


            // Tapping anywhere on the strip body runs the call-to-action via NotifClickListener.
            // The close icon has its own listener, so it dismisses without triggering the action.
            notif_gravity_layout.findViewById(ViewIdResources.strip).setOnClickListener(new NotifClickListener(this, trigId, cta_action_type, cta_action));


            close_img.setOnClickListener(new NotificationCloseListener(this, trigId));

        } catch (JSONException exception) {
            // Detaches the strip only if addView already ran; getParent() is non-null only once
            // notifLayout is in a window. This keeps a half-filled strip from staying on screen.
            if (windowManager != null && notifLayout  != null && notifLayout.getParent() != null) {
                windowManager.removeView(notifLayout);
            }
            TargetActClient.getInstance().reportError("^mobile notif view error - " + trigId, exception.getMessage());

            TargetActClient.logDebug(activity, "NordaliaClient", "Unable to parse json");
        }

    }

    /**
     * Same window setup and layout as createStripView, except the strip is pinned 50 px below the
     * top through y instead of half way down through verticalMargin.
     */
    private FrameLayout createTopView() {
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        layoutParams.gravity = Gravity.TOP;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;

        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.y = 50;

        //Lets create a view and inflate our layout xml in that one

        FrameLayout frameLayout = new FrameLayout(activity);

        frameLayout.setMeasureAllChildren(true);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(LayoutIds.nordalia_activity_notification, frameLayout);

        return frameLayout;
    }

    /**
     * Builds a dialog with title, message and a coloured call-to-action button. It returns the
     * Dialog in every case, but shows it only when all JSON fields parse; on failure the returned
     * dialog is already dismissed.
     */
    public Dialog showModalDialog(final Activity context, Bundle mobileNotifMsg) {
        Dialog dialog = new Dialog(context, StyleIds.ModalTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Not cancelable, so back presses and outside taps do nothing. Only the button and close
        // listeners below end the dialog.
        dialog.setCancelable(false);

        dialog.setContentView(LayoutIds.nordalia_activity_notification);

        RelativeLayout popup_view = dialog.findViewById(ViewIdResources.all);

        String trigId = null;

        try {
            trigId = mobileNotifMsg.getString("trig_id");

            String mobileNotif = mobileNotifMsg.getString("mobile_notif");
            JSONObject mobNotifJson = new JSONObject(mobileNotif);


            String pushTitle = mobNotifJson.getString("ttl");
            String pushContent = mobNotifJson.getString("ctext");

            String cta_text = mobNotifJson.getString("cta");

            int title_color = Color.parseColor(mobNotifJson.getString("tc"));
            int message_color = Color.parseColor(mobNotifJson.getString("cc"));
            int cta_color = Color.parseColor(mobNotifJson.getString("ctabgc"));
            int strip_bordercolor = Color.parseColor(mobNotifJson.getString("bc"));
            int strip_bgcolor = Color.parseColor(mobNotifJson.getString("bgc"));
            String cta_action_type = mobNotifJson.getString("typeofact");
            String cta_action = mobNotifJson.getString("aact");

            // Splits the ARGB colour into its red, green and blue bytes to pick a readable button
            // text colour.
            int r = (cta_color & 0x00ff0000) >> 16;
            int G = (cta_color & 0x0000ff00) >> 8;
            int B = (cta_color & 0x000000ff) >> 0;

            double lum = 0.299 * r + 0.587 * G + 0.114 * B;
            // Brightness is inverted to a darkness fraction between 0 and 1. White (255,255,255)
            // gives 1 - 255/255 = 0, which is below 0.5, so the text is black. Black gives 1, so
            // the text is white.
            lum = 1 - lum / 255;

            int text_color = (lum < 0.500) ? Color.BLACK : Color.WHITE;

            /*changing the width and height*/
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Copies the theme's window attributes first, so that only the width and height change
            // when the attributes are written back.
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);

            /**setting the button background color**/
            LayerDrawable shape_cta = (LayerDrawable) context.getResources().getDrawable(DrawableIds.nordalia_button_bg);

            // A fresh rounded shape in the call-to-action colour replaces the butbgcolor layer of
            // the button drawable. The other layers of nordalia_button_bg stay as defined.
            GradientDrawable gd_cta = new GradientDrawable();
            float scale = context.getResources().getDisplayMetrics().density;
            gd_cta.setColor(cta_color);
            gd_cta.setCornerRadius((int) (3 * scale));
            shape_cta.setDrawableByLayerId(ViewIdResources.butbgcolor, gd_cta);

            Button button_cta = popup_view.findViewById(ViewIdResources.button);
            button_cta.setText(cta_text);
            button_cta.setTextColor(text_color);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              button_cta.setBackground(shape_cta);
            } else {
              button_cta.setBackgroundDrawable(shape_cta);
            }

            TextView textView = popup_view.findViewById(ViewIdResources.title);
            textView.setText(pushTitle);
            textView.setTextColor(title_color);
            TextView contentView = popup_view.findViewById(ViewIdResources.message);
            contentView.setText(pushContent);
            contentView.setTextColor(message_color);

            /*Selecting the view type*/
            popup_view.findViewById(ViewIdResources.modal).setVisibility(View.VISIBLE);
            popup_view.findViewById(ViewIdResources.strip).setVisibility(View.GONE);
            popup_view.findViewById(ViewIdResources.image).setVisibility(View.GONE);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(strip_bgcolor);
            // Unlike the strip, this adds 0.5 before truncating, so the radius rounds to nearest.
            // A density of 2.5 gives (int) 8.0 = 8 px, where the strip formula gives 7.
            gd.setCornerRadius((int) (3 * scale + 0.5));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              popup_view.findViewById(ViewIdResources.modal).setBackground(gd);
            } else {
              popup_view.findViewById(ViewIdResources.modal).setBackgroundDrawable(gd);
            }

            ImageView close_img = popup_view.findViewById(ViewIdResources.close_img);

            JSONObject prop = new JSONObject();
            try {
                prop.put("-", "-");
            } catch (JSONException exception) {

            }

            TargetActClient.getInstance().trackEvent("^mobile notif view - " + trigId, prop);


            // The button carries the action type and target; the listener also receives the
            // activity and dialog so it can act and dismiss.
            button_cta.setOnClickListener(new ModalNotificationClickListener(this, trigId, cta_action_type, cta_action, context, dialog));

            close_img.setOnClickListener(new ModalNotificationCloseListener(this, context, trigId, dialog));

        } catch (JSONException exception) {
            // Any missing key or bad colour string lands here. The error is reported, and the
            // dialog is dismissed before it was ever shown.
            TargetActClient.logDebug(context, "InAppModalNotification", "Unhandled JSON exception");
            TargetActClient.getInstance().reportError("^mobile notif view error - " + trigId, exception.getMessage());
            dialog.dismiss();
            return dialog;
        }

        dialog.show();

        return dialog;
    }

    /**
     * Shows the cached bitmap in a dialog sized from the screen width. Medium and maximum boxes
     * are 65% and 75% of the width, each with a 16:9 height. Tapping the image runs the
     * call-to-action, and a separate close icon dismisses.
     */
    public Dialog showImageDialog(final Activity context, Bundle mobileNotifMsg) {
        Dialog dialog = new Dialog(context, StyleIds.ImageTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The window reference is kept so its size can be set after show(), once width and height
        // have been computed below.
        Window window = dialog.getWindow();
        dialog.setCancelable(false);

        dialog.setContentView(LayoutIds.nordalia_activity_notification);

        RelativeLayout popup_view = dialog.findViewById(ViewIdResources.all);

        int height = 0;
        int width = 0;

        String trigId = null;

        try {
            trigId = mobileNotifMsg.getString("trig_id");

            String mobileNotif = mobileNotifMsg.getString("mobile_notif");
            JSONObject mobNotifJson = new JSONObject(mobileNotif);


            String image_key = mobileNotifMsg.getString("image_key");

            // As in showStrip, reading the key consumes the bitmap, so a missing or already used
            // key ends in the error path below.
            Bitmap notificationImage = TargetActClient.bitmapCache.get(image_key);

            TargetActClient.bitmapCache.remove(image_key);

            int strip_bordercolor = Color.parseColor(mobNotifJson.getString("bc"));
            int strip_bgcolor = Color.parseColor(mobNotifJson.getString("bgc"));
            String cta_action_type = mobNotifJson.getString("typeofact");
            String cta_action = mobNotifJson.getString("aact");


            if (notificationImage == null) {
                TargetActClient.getInstance().reportError("^mobile notif view error - " + trigId, "invalid image url or bad image url");
                // Returns the dialog unshown and undismissed; nothing was displayed.
                return dialog;
            } else {
                TargetActClient.logDebug(context, "InAppImageNotification", "Scale is " + context.getResources().getDisplayMetrics().density);


                DisplayMetrics displaymetrics = new DisplayMetrics();
                context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                // Get device dimensions
                int max_height = (int) (displaymetrics.widthPixels * 0.75 * 16) / 9;
                // The heights cast to int before the integer division. For widthPixels 1080:
                // max_height = 12960/9 = 1440 and max_width = 810. The medium box is 11232/9 =
                // 1248 high by 702 wide.
                int max_width = (int) (displaymetrics.widthPixels * 0.75);

                int medium_max_height = (int) (displaymetrics.widthPixels * 0.65 * 16) / 9;
                int medium_max_width = (int) (displaymetrics.widthPixels * 0.65);

                // A 10 dp margin in pixels, used around the image; at density 3 this is 30 px.
                int marginInDp = (int) (10 * displaymetrics.density);

                // Width over height, so a value below 1 means portrait. Every scaled size below
                // keeps this ratio.
                float ratio = (float) notificationImage.getWidth() / (float) notificationImage.getHeight();


                // With the 1080 px screen, an image inside 810×1440 and at least 702 wide, such as
                // 750×1000, keeps its own size.
                if (notificationImage.getHeight() <= max_height && notificationImage.getWidth() <= max_width && notificationImage.getWidth() >= medium_max_width) {
                    /*image fits as it is*/
                    height = notificationImage.getHeight();
                    width = notificationImage.getWidth();
                } else if (notificationImage.getHeight() <= max_height && notificationImage.getWidth() <= max_width) {
                    if (notificationImage.getHeight() >= medium_max_height && notificationImage.getWidth() >= medium_max_width) {
                        height = 0;
                        width = 0;
                    } else if (notificationImage.getHeight() < medium_max_height && ratio < 1.0F) {
                        /*portrait image smaller than the medium box*/
                        if (notificationImage.getWidth() < notificationImage.getHeight()) {
                            // Traced on the 1080 px screen, a 400×800 image (ratio 0.5) first gets
                            // medium_max_width = (int)(1248×0.5) = 624. Since 624 < 810, the
                            // result is width 810 and height (int)(810/0.5) = 1620.
                            medium_max_width = (int) (medium_max_height * ratio);
                        } else {
                            medium_max_height = (int) (medium_max_width / ratio);
                        }
                        if (medium_max_width < max_width) {
                            width = max_width;
                            height = (int) (width / ratio);
                        } else {
                            width = medium_max_width;
                            height = medium_max_height;
                        }
                    } else if (notificationImage.getWidth() < medium_max_width) {
                        /*narrow image is stretched to the maximum width*/
                        width = max_width;
                        // A landscape image narrower than 702, for example 600×300 (ratio 2), is
                        // widened to 810 and given height 405.
                        height = (int) (width / ratio);
                    } else {
                        height = 0;
                        width = 0;
                    }
                } else if (notificationImage.getHeight() > max_height) {
                    /*too tall, scale down to the maximum height*/
                    int scaledWidth = (int) (max_height * ratio);
                    // A too-tall image first takes the full height. For example, 1000×2000 (ratio
                    // 0.5) gets scaledWidth 720. That is at most 810, so the result is 720×1440,
                    // and a wider result would be capped to 810.
                    if (scaledWidth > max_width) {
                        width = max_width;
                        height = (int) (width / ratio);
                    } else {
                        width = scaledWidth;
                        height = max_height;
                    }
                } else {
                    /*too wide, scale down to the maximum width*/
                    width = max_width;
                    // Reached when only the width exceeds max_width. For example, 1000×500 (ratio
                    // 2) becomes 810×405.
                    height = (int) (width / ratio);
                }

                popup_view.findViewById(ViewIdResources.modal).setVisibility(View.GONE);
                popup_view.findViewById(ViewIdResources.strip).setVisibility(View.GONE);
                ImageView imageView = popup_view.findViewById(ViewIdResources.image);
                imageView.setVisibility(View.VISIBLE);


                imageView.setImageBitmap(notificationImage);

                // FIT_XY stretches the bitmap to the view's bounds, ignoring its aspect ratio.
                // Keeping the ratio relies on the window size computed above.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                RelativeLayout.LayoutParams imagel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                imagel.setMargins(marginInDp, marginInDp, marginInDp, marginInDp);


                imageView.setLayoutParams(imagel);

                // The dialog window is set 10 px smaller in each direction than the computed size.
                width = width - 10;
                height = height - 10;
                popup_view.findViewById(ViewIdResources.close_img).setVisibility(View.GONE);
                // The image form uses its own close icon. The shared close_img is hidden so only
                // one close control appears.
                popup_view.findViewById(ViewIdResources.close_img_inapp).setVisibility(View.VISIBLE);
                ImageView close_img = popup_view.findViewById(ViewIdResources.close_img_inapp);

                JSONObject prop = new JSONObject();
                try {
                    prop.put("-", "-");
                } catch (JSONException exception) {

                }

                TargetActClient.getInstance().trackEvent("^mobile notif view - " + trigId, prop);

                imageView.setOnClickListener(new ImageNotificationClickListener(this, trigId, cta_action_type, cta_action, context, dialog));

                close_img.setOnClickListener(new ImageNotificationCloseListener(this, context, trigId, dialog));
            }
        } catch (JSONException exception) {
            height = 0;
            width = 0;
            TargetActClient.logDebug(context, "InAppImageNotification", "Unable to parse json");
            TargetActClient.getInstance().reportError("^mobile notif view error - " + trigId, exception.getMessage());

            dialog.dismiss();
            return dialog;
        }
        // setLayout runs after show(). The computed width and height then apply to the window that
        // is already showing, on top of whatever size the ImageTheme gave it.
        dialog.show();
        TargetActClient.logDebug(context, "InAppImageNotification", "Showing dialog with width " + width + " height " + height);
        window.setLayout(width, height);
        return dialog;
    }

    /**
     * Methods exposed to the web page's JavaScript under the name "app". They forward visitor
     * properties and custom events to TargetActClient, close the dialog, show a toast, or open a
     * link or activity. Each instance holds the trig id, action type and dialog of one web-view
     * notification.
     */
    private class WebViewInterface {
        private Activity activity;
        private String trigId;
        private String actionType;
        private Dialog dialog;

        private String tag = "WebViewJSInterface";

        private WebViewInterface(Activity activity, String trigId, String actionType, Dialog dialog) {
            this.activity = activity;
            this.trigId = trigId;
            this.actionType = actionType;
            this.dialog = dialog;
        }

        /**
         * Records a click-error event carrying a fixed "Invalid event/prop" property. Both
         * forwarding methods use it for any input they reject.
         */
        private void reportInvalidEvent() {
            JSONObject errorProps = new JSONObject();
            try {
                errorProps.put("error", "Invalid event/prop");
            } catch (JSONException exception) {
                TargetActClient.logDebug(activity, tag, "Unable to send custom properties while capturing custom mobile notif click event " + exception);
            }
            TargetActClient.getInstance().trackEvent("^mobile notif click error - " + trigId, errorProps);
        }

        /**
         * Rejects a null or empty name and a null value. Otherwise it sends the value as a JSON
         * object or, if it does not parse as one, as a plain string.
         */
        @JavascriptInterface
        public void pushVisProps(String propName, String propVal) {
            TargetActClient.logDebug(activity, tag, "Sending visitor properties " + propVal + " for prop " + propName);
            if (propName == null || propName.isEmpty() || propVal == null) {
                reportInvalidEvent();
                return;
            }

            try {
                JSONObject props = new JSONObject(propVal);
                TargetActClient.getInstance().pushProperty(propName, props);
            } catch (JSONException e) {
                TargetActClient.logDebug(activity, tag, "Invalid json params found with exception " + e.toString());
                TargetActClient.logDebug(activity, tag, "Trying params as string");
                try {
                    // Fallback for values that are not JSON objects. All double quotes are
                    // removed, so the JavaScript string "\"gold\"" is sent as gold.
                    String newPropVal = propVal.replace("\"", "");
                    TargetActClient.getInstance().pushProperty(propName, newPropVal);
                } catch (Exception except) {
                    TargetActClient.logDebug(activity, tag, "Invalid params found with exception" + except.toString());
                    reportInvalidEvent();
                }
            }
        }

        /**
         * Unlike pushVisProps, this has no string fallback: the properties must parse as a JSON
         * object or the event is dropped and an error event is recorded.
         */
        @JavascriptInterface
        public void pushEvent(String event, String prop) {
            TargetActClient.logDebug(activity, tag, "Sending custom event " + event + " with params " + prop);
            if (event == null || event.isEmpty() || prop == null) {
                reportInvalidEvent();
                return;
            }

            try {
                JSONObject props = new JSONObject(prop);
                TargetActClient.getInstance().trackEvent(event, props);
            } catch (JSONException e) {
                TargetActClient.logDebug(activity, tag, "Invalid json params " + prop + " found for event " + event);
                reportInvalidEvent();
                return;
            }
        }

        @JavascriptInterface
        public void closeWebView() {
            TargetActClient.logDebug(activity, tag, "Closing the webview");
            dialog.dismiss();
        }

        /**
         * Showing the toast also closes the notification, so a page cannot show a toast and stay
         * open.
         */
        @JavascriptInterface
        public void makeToast(String toast, boolean longDuration) {
            Toast.makeText(activity, toast, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }

        /**
         * Records a click event with the URL, then opens it; every failure is caught, so the
         * dialog is dismissed on all paths.
         */
        @JavascriptInterface
        public void openDeepLink(String url) {
            TargetActClient.logDebug(activity, tag, "Opening deeplink url " + url);
            JSONObject jsonEventObject = new JSONObject();
            try {
                jsonEventObject.put("url", url);
            } catch (JSONException exception) {
                TargetActClient.logDebug(activity, tag, "Unable to add custom properties to the webview notif click push event");
            }
            TargetActClient.getInstance().trackEvent("^mobile notif click - " + trigId, jsonEventObject);
            try {
                // Action type "1" treats the URL as a fully qualified class name and starts that
                // activity with an explicit intent. Any other value opens the URL with
                // ACTION_VIEW.
                if (this.actionType.equals("1")) {
                    TargetActClient.logDebug(activity, tag, "Opening the activity " + url);
                    Intent newIntent = new Intent(activity.getApplicationContext(), Class.forName(url));
                    activity.startActivity(newIntent);
                } else {
                    TargetActClient.logDebug(activity, tag, "Opening the url " + url);

                    Uri uri = Uri.parse(url);

                    Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(newIntent);
                }
            } catch (ActivityNotFoundException e) {
                TargetActClient.logDebugWithError(activity, "NordaliaClient", "Unable to open activity", e);
                JSONObject errorProps = new JSONObject();
                try {
                    errorProps.put("error", "ActivityNotFound");
                } catch (JSONException exception) {
                    TargetActClient.logDebug(activity, tag, "Unable to send custom properties while capturing mobile notif click error with exception " + exception);
                }
                // Activity launch failures and unknown class names are recorded as click-error
                // events. Any other exception is only logged.
                TargetActClient.getInstance().trackEvent("^mobile notif click error - " + trigId, errorProps);
            } catch (ClassNotFoundException e) {
                TargetActClient.logDebugWithError(activity, "NordaliaClient", "Unable to open activity", e);
                JSONObject errorProps = new JSONObject();
                try {
                    errorProps.put("error", "ClassNotFound");
                } catch (JSONException exception) {
                    TargetActClient.logDebug(activity, tag, "Unable to send custom properties while capturing mobile notif click error with exception " + exception);
                }
                TargetActClient.getInstance().trackEvent("^mobile notif click error - " + trigId, errorProps);
            } catch (Exception exception) {
                TargetActClient.logDebug(activity, tag, "Unable to open url " + url);
            }
            this.dialog.dismiss();
        }
    }

    /**
     * Loads HTML from the JSON "code" field into a dialog's WebView, with JavaScript and DOM
     * storage enabled and WebViewInterface bridged in. A close icon is shown unless "icon_style"
     * is "1". Any exception during setup reports an error and returns the dialog without showing
     * it.
     */
    public Dialog showWebViewDialog(final Activity context, Bundle mobileNotifMsg) {
        Dialog dialog = new Dialog(context, StyleIds.WebViewTheme);
        dialog.setContentView(LayoutIds.nordalia_webview_activity_notification);

        RelativeLayout popup_view = dialog.findViewById(ViewIdResources.all);

        WebView webView = popup_view.findViewById(ViewIdResources.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        String trigId = null;

        try {
            trigId = mobileNotifMsg.getString("trig_id");

            String mobileNotif = mobileNotifMsg.getString("mobile_notif");
            JSONObject mobNotifJson = new JSONObject(mobileNotif);

            String cta_action_type = mobNotifJson.getString("typeofact");
            ImageView closeImageView = popup_view.findViewById(ViewIdResources.close_img);

            // The default close icon is hidden only when icon_style is exactly "1"; an absent key
            // or any other value keeps it visible.
            if (mobNotifJson.has("icon_style")) {
                String showDefaultCloseIconString = mobNotifJson.getString("icon_style");
                if (showDefaultCloseIconString != null && showDefaultCloseIconString.equals("1")) {
                    closeImageView.setVisibility(View.GONE);
                    TargetActClient.logDebug(context, "WebViewNotifications", "Not showing default close icon");
                } else {
                    closeImageView.setVisibility(View.VISIBLE);
                    TargetActClient.logDebug(context, "WebViewNotifications", "Showing default close icon");
                }
            } else {
                closeImageView.setVisibility(View.VISIBLE);
                TargetActClient.logDebug(context, "WebViewNotifications", "Showing default close icon as icon_style is not present");
            }


            closeImageView.setOnClickListener(new WebViewNotificationCloseListener(this, context, trigId, dialog));

            webView.setWebViewClient(new WebViewNotificationClient(this, context, trigId, cta_action_type, dialog));
            // Page scripts reach WebViewInterface as window.app. It is added before loadData, so
            // the name is in place when the page loads.
            webView.addJavascriptInterface(new WebViewInterface(context, trigId, cta_action_type, dialog), "app");

            String htmlContent = mobNotifJson.getString("code");
            // The HTML is passed straight to loadData as UTF-8 text/html.
            webView.loadData(htmlContent, "text/html; charset=utf-8", "UTF-8");
        } catch (Exception e) {
            TargetActClient.logDebug(context, "WebViewNotifications", "Found an exception " + e);
            TargetActClient.getInstance().reportError("^mobile notif view error - " + trigId, e.getMessage());
            // The dialog is not shown until after this block succeeds. This check only dismisses a
            // dialog that is already visible.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            return dialog;
        }
        dialog.show();

        return dialog;
    }

    /**
     * Entry point for the strip form. It stores the activity and its WindowManager in the shared
     * fields, builds notifLayout, and then calls showStrip, which needs all three set.
     */
    public void showNotification(Activity context, Bundle mobileNotifMsg) {
        activity = context;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        /*parsing json*/
        String mobileNotif = mobileNotifMsg.getString("mobile_notif");
        JSONObject mobNotifJson;
        try {

            mobNotifJson = new JSONObject(mobileNotif);

            // Only "nst" equal to "2" pins the strip near the top. Any other value uses the
            // mid-screen strip.
            boolean is_top = (mobNotifJson.getString("nst").equals("2"));
            if (is_top) {
                notifLayout = createTopView();
            } else {
                notifLayout = createStripView();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Called even when the JSON failed to parse here. showStrip reparses the Bundle and
        // reports its own parse errors.
        showStrip(mobileNotifMsg);
    }

}
