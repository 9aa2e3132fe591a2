/*
 * Reads the SDK's named colors once, in the static initializer, into int color values that views
 * use directly. Each name is resolved with getIdentifier in the host app's package and then read
 * with getColor. The app context from AppRuntime must therefore be ready before any field here is
 * first touched. The values are fixed after class loading and don't follow later configuration
 * changes.
 */
package com.pp.sdk.ui.style;

import android.content.Context;
import android.content.res.Resources;

import com.pp.sdk.main.AppRuntime;

/**
 * 颜色资源，运行时按名称查找
 */
public final class ColorRes {
    public static final int textInverse;

    public static final int textParagraph;

    public static final int titleXl;

    public static final int textSubtitle;

    public static final int brandPrimary;

    public static final int buttonBase;
    public static final int buttonPressed;
    public static final int buttonDisabled;

    public static final int fillBase;
    public static final int fillBasePressed;
    public static final int fillBody;

    public static final int borderBase;

    public static final int dialogMask;

    static {
        // This runs on first access to the class. If a name isn't found, getIdentifier returns 0
        // and getColor(0) throws Resources.NotFoundException. Class initialization then fails, and
        // later uses of the class fail too.
        Context context = AppRuntime.getAppContext();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        // The deprecated getColor(int) has no theme argument, so colors that depend on a theme
        // attribute are read without one.
        textInverse = resources.getColor(resources.getIdentifier("pp_color_text_base_inverse", "color", packageName));
        textParagraph = resources.getColor(resources.getIdentifier("pp_color_text_paragraph", "color", packageName));
        titleXl = resources.getColor(resources.getIdentifier("pp_font_color_title_xl", "color", packageName));
        textSubtitle = resources.getColor(resources.getIdentifier("pp_color_text_subtitle", "color", packageName));

        brandPrimary = resources.getColor(resources.getIdentifier("pp_brand_primary", "color", packageName));

        buttonBase = resources.getColor(resources.getIdentifier("pp_button_color_base", "color", packageName));
        buttonPressed = resources.getColor(resources.getIdentifier("pp_button_color_pressed", "color", packageName));
        buttonDisabled = resources.getColor(resources.getIdentifier("pp_button_color_disabled", "color", packageName));

        fillBase = resources.getColor(resources.getIdentifier("pp_fill_base", "color", packageName));
        fillBasePressed = resources.getColor(resources.getIdentifier("pp_fill_base_pressed", "color", packageName));
        fillBody = resources.getColor(resources.getIdentifier("pp_fill_body", "color", packageName));

        borderBase = resources.getColor(resources.getIdentifier("pp_border_color_base", "color", packageName));
        dialogMask = resources.getColor(resources.getIdentifier("pp_dialog_mask", "color", packageName));
    }

}
