/*
 * Turns dp into pixels, rounding to nearest: 3 dp at density 1.5 gives 5.
 */
package com.zensavan.maker_screen.util;

import android.content.Context;

public class DimensionUtils {
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
