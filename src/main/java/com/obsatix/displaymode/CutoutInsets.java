/*
 * Holds the real screen size in pixels, read once in the constructor, and the top and bottom safe
 * insets that the detector writes directly into the public fields. It turns each inset into a
 * ratio of the screen width.
 */
package com.obsatix.displaymode;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class CutoutInsets {

    private float screenWidth;
    public float getScreenWidth() { return screenWidth; }
    private float screenHeight;
    public float getScreenHeight() { return screenHeight; }

    public CutoutInsets(Window window) {
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics needs API 17. Below that the metrics are never filled, so width and
        // height both stay 0.
        if (Build.VERSION.SDK_INT >= 17) {
            WindowManager wm =window.getWindowManager();
            wm.getDefaultDisplay().getRealMetrics(dm);
        }

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public float safeInsetTop;
    public float safeInsetBottom;

    /**
     * Divides the top inset by the screen width, so 80 / 1080 gives about 0.074. Below API 17 it
     * returns 0 instead of dividing by the zero width.
     */
    public float GetSafeInsetTopHeightRatio() {
        if (Build.VERSION.SDK_INT < 17)
            return 0;

        Log.d("CutoutMeasurement","GetSafeInsetTopHeightRatio:"+safeInsetTop+"/"+screenWidth);
        return safeInsetTop / screenWidth;
    }

    public float GetSafeInsetBottomHeightRatio() {
        if (Build.VERSION.SDK_INT < 17)
            return 0;

        Log.d("CutoutMeasurement","GetSafeInsetBottomHeightRatio:"+safeInsetBottom+"/"+screenWidth);
        return safeInsetBottom / screenWidth;
    }
}
