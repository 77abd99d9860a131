// Stand-in for the mediation core's (com.velrilio.sdk) screen and dp/px helpers.
package com.velrilio.sdk.common.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class UIUtils {
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static float px2dip(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
