/*
 * Reads the SDK's spacing, font size, button width and corner radius from named dimen resources
 * once, at class initialization, through the AppRuntime context. All spacing values come from a
 * single base unit, so each spaceN is exactly N times space1.
 */
package com.pp.sdk.ui.style;

import android.content.Context;
import android.content.res.Resources;

import com.pp.sdk.main.AppRuntime;

/**
 * 尺寸规范，运行时按名称查找
 */
public final class DimenRes {

    // 间隔单元

    public final static int space1;
    public final static int space2;
    public final static int space3;
    public final static int space4;
    public final static int space5;
    public final static int space6;
    public final static int space7;
    public final static int space8;
    public final static int space9;
    public final static int space10;
    public final static int space11;
    public final static int space12;
    public final static int space14;
    public final static int space80;

    // 标准字号

    public static final float fontSizeS;
    public static final float fontSizeXl;
    public static final float fontSizeM;

    public final static int buttonMinWidth;

    public final static float radiusM;

    static {
        Context context = AppRuntime.getAppContext();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        // getDimensionPixelSize rounds the base to whole pixels before it is multiplied. A base of
        // 2.6px becomes 3, so space4 is 12, not the 10 that rounding 4 × 2.6 would give.
        space1 = resources.getDimensionPixelSize(resources.getIdentifier("pp_space1", "dimen", packageName));
        space2 = space1 * 2;
        space3 = space1 * 3;
        space4 = space1 * 4;
        space5 = space1 * 5;
        space6 = space1 * 6;
        space7 = space1 * 7;
        space8 = space1 * 8;
        space9 = space1 * 9;
        space10 = space1 * 10;
        space11 = space1 * 11;
        space12 = space1 * 12;
        space14 = space1 * 14;
        space80 = space1 * 80;

        // getDimension keeps the font sizes and the radius as unrounded float pixels. LoadingView
        // sets fontSizeXl with COMPLEX_UNIT_PX to match.
        fontSizeS = resources.getDimension(resources.getIdentifier("pp_font_size_s", "dimen", packageName));
        fontSizeXl = resources.getDimension(resources.getIdentifier("pp_font_size_xl", "dimen", packageName));
        fontSizeM = resources.getDimension(resources.getIdentifier("pp_font_size_m", "dimen", packageName));

        // Like every lookup here, a missing name gives id 0 and the read throws, which fails class
        // initialization.
        buttonMinWidth = resources.getDimensionPixelSize(resources.getIdentifier("pp_button_min_width", "dimen", packageName));

        radiusM = resources.getDimension(resources.getIdentifier("pp_radius_m", "dimen", packageName));
    }

}
