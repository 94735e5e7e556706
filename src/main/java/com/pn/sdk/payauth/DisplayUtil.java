/*
 * Static dp/px conversions rounded to the nearest int by adding 0.5 before truncation, plus the
 * default display's height in pixels.
 */
package com.pn.sdk.payauth;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtil {

    /**
     * If reading the density fails, the input is returned truncated and unconverted. Example: 82
     * dp at density 2.75 gives (int)(225.5+0.5)=226.
     */
    static public int dpToPx(Context context, float dp) {
        int pxValue = 0;
        try {
            float scale = context.getResources().getDisplayMetrics().density;
            pxValue = (int) (dp * scale + 0.5f);
        } catch (Exception e) {
            return (int) dp;
        }
        return pxValue;
    }

    static public int pxToDp(Context context, float px) {
        int dpValue = 0;
        try {
            float scale = context.getResources().getDisplayMetrics().density;
            dpValue = (int) (px / scale + 0.5f);
        } catch (Exception e) {
            return (int) px;
        }

        return dpValue;
    }



    /**
     * Returns 0 when no WindowManager is available, since the new DisplayMetrics is then never
     * filled.
     */
    static public int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        return metrics.heightPixels;
    }
}
