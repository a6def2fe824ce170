/*
 * Shows a dialog with a visitor's ids, app name, versions and launcher icon, and copies the
 * visitor, device or company id to the clipboard on a long press. The host Activity is held
 * through a WeakReference. Once that reference has been cleared, onCreate and copyToClipboard
 * dismiss the dialog instead of using it. dismiss clears the reference itself, so nothing after
 * dismissal reaches the Activity.
 */
package com.nordalia.targetact.client;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class VisitorInfoDialog extends Dialog implements  View.OnLongClickListener {

    private WeakReference<Activity> activityRef;
    private String deviceId;
    private String visitorId;
    private String companyId;
    private String appName;
    private String appVersion;
    private String sdkVersion;

    /**
     * Argument order differs from the fields: sdkVersion comes before appVersion.
     */
    public VisitorInfoDialog(WeakReference<Activity> activityRef,
                             String visitorId,
                             String deviceId,
                             String companyId,
                             String appName,
                             String sdkVersion,
                             String appVersion){
        // Passes whatever the reference holds at this moment; the reference itself is kept for
        // later lookups of resources, the clipboard service and the Toast context.
        super(activityRef.get());
        this.activityRef = activityRef;
        this.deviceId = deviceId;
        this.visitorId = visitorId;
        this.companyId = companyId;
        this.appName = appName;
        this.sdkVersion = sdkVersion;
        this.appVersion = appVersion;
    }

    /**
     * from selects the clip label and Toast text: 1 for visitor, 2 for device, 3 for company; any
     * other value copies nothing.
     */
    private void copyToClipboard(String text, int from) {
        if(activityRef == null || activityRef.get() == null){
            dismiss();
            return;
        }
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activityRef.get().getSystemService(Activity.CLIPBOARD_SERVICE);

        if(from == 1) {
            android.content.ClipData clip = android.content.ClipData.newPlainText("visitor_id", text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(activityRef.get(), "Visitor ID copied to clipboard", Toast.LENGTH_LONG).show();
        } else if(from == 2) {
            android.content.ClipData clip = android.content.ClipData.newPlainText("device_id", text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(activityRef.get(), "Device ID copied to clipboard", Toast.LENGTH_LONG).show();
        } else if(from == 3) {
            android.content.ClipData clip = android.content.ClipData.newPlainText("company_id", text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(activityRef.get(), "Company ID copied to clipboard", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void dismiss() {
        // Clearing the reference first makes any later copyToClipboard call dismiss again instead
        // of reaching the Activity.
        activityRef = null;
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.dialog_visitor_info);
        TextView visitorTv = findViewById(ViewIdResources.visitor_id);
        visitorTv.setText("Vid: " +  (visitorId == null ? "No Visitor Id": visitorId));
        TextView companyTv = findViewById(ViewIdResources.company_id);
        // Only the first four characters of companyId are shown, so it must be non-null and at
        // least four characters long, or substring throws.
        companyTv.setText("Cid: " +  companyId.substring(0, 4));
        TextView deviceidTv = findViewById(ViewIdResources.pa_device_id);
        deviceidTv.setText("Pid: " + (deviceId == null ? "No Device Id": deviceId));
        TextView pasdkVersionTv = findViewById(ViewIdResources.app_sdk_version);
        // A null version prints as empty: appVersion "2.1" with sdkVersion null shows "v2.1 | v".
        pasdkVersionTv.setText("v" + (appVersion == null ? "": appVersion) + " | v" + (sdkVersion == null ? "": sdkVersion));

        TextView appNameTv = findViewById(ViewIdResources.app_name);
        appNameTv.setText(appName == null ? "": appName);

        findViewById(ViewIdResources.visitor_id).setOnLongClickListener(this);
        findViewById(ViewIdResources.company_id).setOnLongClickListener(this);
        findViewById(ViewIdResources.pa_device_id).setOnLongClickListener(this);

        int id = 0;
        // The texts above are already set before this check; the icon lookup below needs the
        // Activity's resources and package name.
        if(activityRef == null || activityRef.get() == null){
            dismiss();
            return;
        }

        // Check first in res/drawable
        id = activityRef.get().getResources().getIdentifier("ic_launcher", "drawable", activityRef.get().getPackageName());
        if(id != 0) {
            Drawable icon = activityRef.get().getResources().getDrawable(id);
            ImageView appIcon = findViewById(ViewIdResources.app_icon);
            appIcon.setImageDrawable(icon);
        } else {
            // Check second in res/mipmap
            id = activityRef.get().getResources().getIdentifier("ic_launcher", "mipmap", activityRef.get().getPackageName());
            if (id != 0) {
                Drawable icon = activityRef.get().getResources().getDrawable(id);
                ImageView appIcon = findViewById(ViewIdResources.app_icon);
                appIcon.setImageDrawable(icon);
            }
        }

        // id is still 0 here only when both lookups failed.
        if(id == 0) {
            // if not found then use the default logo
            Drawable icon = activityRef.get().getResources().getDrawable(DrawableIds.nordalia_logo);
            ImageView appIcon = findViewById(ViewIdResources.app_icon);
            appIcon.setImageDrawable(icon);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // The view ids come from the three views given this listener in onCreate.
        if(ViewIdResources.visitor_id == v.getId()) {
            copyToClipboard(visitorId, 1);
        } else if(ViewIdResources.pa_device_id == v.getId()) {
            copyToClipboard(deviceId, 2);
        } else if(ViewIdResources.company_id == v.getId()) {
            // Copies the same four-character prefix that onCreate displays.
            copyToClipboard(companyId.substring(0, 4), 3);
        }
        // Returning true consumes the long press for every view, matched or not.
        return true;
    }
}
