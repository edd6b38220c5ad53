package com.velneto.lounesmatoub;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Returns the colour the theme gives the attribute, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** Returns the resource id the theme gives the attribute, or 0 when it is unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of text and controls drawn in the given theme. */
    public static int getControlColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The given colour at the theme's disabled alpha. */
    public static int getInactiveColor(Context context, int color) {
        TypedValue value = new TypedValue();
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return (color & 0x00ffffff) | (Math.round(alpha * Color.alpha(color)) << 24);
    }
}
