/*
 * Builds state-list drawables in code for checkboxes and buttons, creating new instances on every
 * call. The button factories pass ColorRes colors to two private builders. Each builder adds a
 * pressed state, a disabled state and a wildcard default state, all with 3 dp corners, and the
 * outlined variant also draws a 1 dp border. StateListDrawable picks the first matching entry, so
 * the order of addState calls decides which state wins and the wildcard must come last.
 */
package com.pp.sdk.ui.style;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.task.TextUtil;

/**
 * 公用的drawable
 */
public final class Drawables {

    public static StateListDrawable checkboxSelector() {

        Resources resources = AppRuntime.getAppContext().getResources();
        StateListDrawable checkbox = new StateListDrawable();
        Drawable checkedDrawable = resources.getDrawable(DrawableRes.checkboxChecked);
        // Pressed and selected both show the checked image; every other state falls through to the
        // unchecked wildcard entry.
        checkbox.addState(new int[]{android.R.attr.state_pressed}, checkedDrawable);
        checkbox.addState(new int[]{android.R.attr.state_selected}, checkedDrawable);
        Drawable uncheckedDrawable = resources.getDrawable(DrawableRes.checkboxUnchecked);
        checkbox.addState(StateSet.WILD_CARD, uncheckedDrawable);
        return checkbox;

    }

    /**
     * 实底按钮
     */
    public static StateListDrawable solidButtonDrawable() {
        // Default and disabled share fillBase, so a disabled solid button looks the same as an
        // enabled one.
        return roundedRectDrawable(ColorRes.fillBasePressed, ColorRes.fillBase, ColorRes.fillBase);
    }

    /**
     * 描边按钮，仅按下时填充
     */
    public static StateListDrawable outlinedButtonDrawable() {
        // The fill is transparent except when pressed, where it matches the border color, so a
        // pressed button appears solid.
        return roundedBorderDrawable(ColorRes.fillBasePressed, Color.TRANSPARENT, Color.TRANSPARENT,
                ColorRes.fillBasePressed);
    }

    /**
     * 主色按钮，正常、按下、禁用三种状态各用一种按钮色
     */
    public static StateListDrawable primaryButtonDrawable() {
        return roundedRectDrawable(ColorRes.buttonPressed, ColorRes.buttonBase, ColorRes.buttonDisabled);
    }

    private static StateListDrawable roundedRectDrawable(int pressedColor, int defaultColor, int disableColor) {
        StateListDrawable result = new StateListDrawable();
        float radius = TextUtil.dpToPx(3.0);

        PaintDrawable pressedDrawable = new PaintDrawable(pressedColor);
        pressedDrawable.setCornerRadius(radius);
        // Pressed is added before disabled, so a view that is both pressed and disabled shows the
        // pressed color.
        result.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);

        PaintDrawable disableDrawable = new PaintDrawable(disableColor);
        disableDrawable.setCornerRadius(radius);
        // The negated attribute matches any state set in which enabled is absent.
        result.addState(new int[]{-android.R.attr.state_enabled}, disableDrawable);

        PaintDrawable defaultDrawable = new PaintDrawable(defaultColor);
        defaultDrawable.setCornerRadius(radius);
        result.addState(StateSet.WILD_CARD, defaultDrawable);
        return result;
    }

    // 带描边和圆角
    private static StateListDrawable roundedBorderDrawable(int pressedFillColor, int defaultFillColor, int disableFillColor,
            int borderColor) {
        StateListDrawable result = new StateListDrawable();
        float radius = TextUtil.dpToPx(3.0);

        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setCornerRadius(radius);
        pressedDrawable.setColor(pressedFillColor);
        // Every state gets its own GradientDrawable with the same 1 dp border, so only the fill
        // changes between states.
        pressedDrawable.setStroke(TextUtil.dpToPx(1.0), borderColor);
        result.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);

        GradientDrawable disableDrawable = new GradientDrawable();
        disableDrawable.setCornerRadius(radius);
        disableDrawable.setColor(disableFillColor);
        disableDrawable.setStroke(TextUtil.dpToPx(1.0), borderColor);
        result.addState(new int[]{-android.R.attr.state_enabled}, disableDrawable);

        GradientDrawable defaultDrawable = new GradientDrawable();
        defaultDrawable.setCornerRadius(radius);
        defaultDrawable.setColor(defaultFillColor);
        defaultDrawable.setStroke(TextUtil.dpToPx(1.0), borderColor);
        result.addState(StateSet.WILD_CARD, defaultDrawable);
        return result;
    }

}
