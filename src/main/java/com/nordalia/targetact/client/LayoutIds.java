/*
 * Layout identifiers kept as compile-time constants, one apart in name order, so code can name
 * layouts without a generated R class. A value here and its public.xml entry must change together,
 * or lookups by the id find the wrong layout or none.
 */
package com.nordalia.targetact.client;

/**
 * Layout resource identifiers, literal like ViewIdResources and pinned to these values in
 * res/values/public.xml.
 */
public final class LayoutIds {
    public static final int bannernotification = 2131427328;
    public static final int carouselnotificationv2 = 2131427329;
    public static final int dialog_visitor_info = 2131427330;
    public static final int gifnotification = 2131427331;
    public static final int nordalia_activity_notification = 2131427332;
    public static final int nordalia_webview_activity_notification = 2131427333;
    public static final int slidernotification = 2131427334;
}
