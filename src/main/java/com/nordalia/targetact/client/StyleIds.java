/*
 * Three style identifiers kept as compile-time constants, one apart. Each value must match its
 * entry in public.xml.
 */
package com.nordalia.targetact.client;

/**
 * Style resource identifiers, literal like ViewIdResources and pinned to these values in
 * res/values/public.xml.
 */
public final class StyleIds {
    public static final int ImageTheme = 2131689472;
    public static final int ModalTheme = 2131689473;
    public static final int WebViewTheme = 2131689474;
}
