/*
 * Looks up the SDK's drawable resource ids by name once, at class initialization, in the host
 * app's package through the AppRuntime context. Unlike ColorRes, it stores only the ids and loads
 * no drawables. Callers pass these ids to APIs such as setBackgroundResource.
 */
package com.pp.sdk.ui.style;

import android.content.Context;
import android.content.res.Resources;

import com.pp.sdk.main.AppRuntime;

/**
 * 图片资源id，运行时按名称查找
 */
public class DrawableRes {
    public static final int checkboxChecked;
    public static final int checkboxUnchecked;

    public static final int iconDefault;
    public static final int iconErrorNetwork;
    public static final int iconErrorNoresource;
    public static final int iconErrorServer;
    public static final int iconHeaderBack;

    public static final int iconLoading;

    static {
        Context context = AppRuntime.getAppContext();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        // No resource is read here, so a missing name does not throw. getIdentifier simply leaves
        // the field at 0, and the problem shows up only where the id is used.
        checkboxChecked = resources.getIdentifier("pp_icon_checkbox_checked", "drawable", packageName);
        checkboxUnchecked = resources.getIdentifier("pp_icon_checkbox_unchecked", "drawable", packageName);

        iconDefault = resources.getIdentifier("pp_icon_default", "drawable", packageName);
        iconErrorNetwork = resources.getIdentifier("pp_icon_error_network", "drawable", packageName);
        iconErrorNoresource = resources.getIdentifier("pp_icon_error_noresource", "drawable", packageName);
        iconErrorServer = resources.getIdentifier("pp_icon_error_server", "drawable", packageName);
        iconHeaderBack = resources.getIdentifier("pp_icon_header_back", "drawable", packageName);

        iconLoading = resources.getIdentifier("pp_icon_loading", "drawable", packageName);
    }
}
