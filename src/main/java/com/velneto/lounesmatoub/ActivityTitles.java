package com.velneto.lounesmatoub;

import android.content.Context;
import android.content.res.Resources;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * Returns the title of the activity at the given index of activity_000_classes, read from its
     * "<class>_activity_title" string, or the app name when there is none.
     */
    public static String getTitle(Context context, int index) {
        Resources res = context.getResources();
        String[] classes = res.getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int titleId = res.getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (titleId != 0) {
                return res.getString(titleId);
            }
        }
        return context.getString(R.string.app_name);
    }
}
