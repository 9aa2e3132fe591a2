/*
 * Converts dp to pixels using the system display density, and strips HTML tags.
 */
package com.pp.sdk.task;

import android.content.res.Resources;
import android.text.Html;

public class TextUtil {

    public static int dpToPx(double dp) {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10dp at
        // density 2.75 is 27.5, plus 0.5 gives 28.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5);
    }

    /**
     * 去掉html标签
     */
    public static String trimHtml(String html) {
        // Null input returns null; otherwise the HTML is rendered to plain text and surrounding
        // whitespace is trimmed.
        return html == null ? null : Html.fromHtml(html).toString().trim();
    }
}
