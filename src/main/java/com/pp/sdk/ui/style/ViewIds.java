/*
 * Returns view ids from View.generateViewId on API 17+, otherwise from a counter whose first id is
 * 11.
 */
package com.pp.sdk.ui.style;

import android.os.Build;
import android.view.View;

public final class ViewIds {
    private static int lastId = 10;

    public static int generateId() {
        if (Build.VERSION.SDK_INT >= 17) {
            return View.generateViewId();
        } else {
            lastId++;
            return lastId;
        }

    }

}
