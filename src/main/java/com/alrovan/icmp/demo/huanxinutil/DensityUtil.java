/*
 * Both methods scale by the display density of the given context's resources, so their results
 * follow the screen that context belongs to.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.content.Context;

/** Screen sizes in dp and conversions between dp and pixels. */
public class DensityUtil {

    /** The screen's height in dp. */
    public static int getHeightInDp(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // The cast truncates: 1920 px at density 3 gives 640 dp.
        return (int) (context.getResources().getDisplayMetrics().heightPixels / density);
    }

    public static int dip2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // plus 0.5 is 28.0, so 28 px.
        return (int) (dpValue * density + 0.5f);
    }
}
