/*
 * Works out whether the screen has a cutout and how tall its safe insets are, storing them in one
 * shared CutoutInsets object. CheckCutout runs four vendor-specific probes in a fixed order, and
 * the first one that returns true has already written its insets and gets the callback at once. If
 * none match, detection falls back to the platform DisplayCutout API on API 28 and above, which
 * reports later from a window-insets listener on the decor view. The same insets object goes to
 * every callback and is returned by GetCutoutMeasurement, so readers see whatever the latest probe
 * wrote.
 */
package com.obsatix.displaymode;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Method;

public class CutoutInsetsDetector {
    private Activity mTargetActivity;
    private CutoutInsets mCutouInsets;
    private CheckCutoutInsetsCallback mCallback;
    
    public CutoutInsetsDetector(Activity targetActivity, CheckCutoutInsetsCallback callback) {
        mTargetActivity = targetActivity;
        mCutouInsets = new CutoutInsets(mTargetActivity.getWindow());
        mCallback = callback;
    }

    public CutoutInsets GetCutoutMeasurement() {
        return mCutouInsets;
    }

    /**
     * Each vendor branch calls the callback exactly once, synchronously and with true. The
     * fallback either reports false at once or reports later from the insets listener.
     */
    public void CheckCutout() {
        if (MatchVivo(mTargetActivity)) {
            mCallback.OnChecked(true, "MatchVivo", mCutouInsets);
        } else if (MatchHuawei(mTargetActivity)) {
            mCallback.OnChecked(true, "MatchHuawei", mCutouInsets);
        } else if (MatchOppo(mTargetActivity)) {
            mCallback.OnChecked(true, "MatchOppo", mCutouInsets);
        } else if (MatchXiaomi(mTargetActivity)) {
            mCallback.OnChecked(true, "MatchXiaomi", mCutouInsets);
        } else {
            MatchAndroidPlatform28(mTargetActivity, mCallback);
        }
    }

    private boolean MatchXiaomi(Context context) {
        try {
            // SystemProperties is reached by reflection, and any failure here lands in the catch
            // and counts as no match.
            Class classType = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method getIntMethod = classType.getMethod("getInt", String.class, int.class);

            // Only a property value of 1 counts as a cutout; the default 0 is used when the
            // property is unset.
            int result = (Integer) getIntMethod.invoke(classType, "ro.miui.notch", 0);
            if (result == 1) {
                int id = context.getResources().getIdentifier("notch_height", "dimen","android");
                // Uses the system notch_height dimension in pixels when that resource exists, and
                // otherwise the fixed 85 px.
                if (id > 0)
                    mCutouInsets.safeInsetTop =
                        context.getResources().getDimensionPixelSize(id);
                else
                    mCutouInsets.safeInsetTop = 85;
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e("MatchXiaomi", e.toString());
        }
        return false;
    }

    public boolean MatchHuawei(Context context) {
        try {
            Class classType = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            if (classType == null)
                return false;
            Method method = classType.getMethod("hasNotchInScreen");

            if (method == null)
                return false;

            boolean result = (Boolean) method.invoke(classType);
            if (result) {
                method = classType.getMethod("getNotchSize");
                int[] result_size = (int[])method.invoke(classType);
                // The array must hold at least two entries, and only index 1 is taken, as the top
                // inset.
                if (result_size != null && result_size.length >= 2) {
                    mCutouInsets.safeInsetTop = result_size[1];
                    return true;
                } else {
                    return false;
                }
            } else {
                // No notch: the other checks and the API 28 path still run.
                return false;
            }
        } catch (Exception e) {
            Log.e("MatchHuawei", e.toString());
        }

        return false;
    }

    private boolean MatchVivo(Context context) {
        try {
            Class classType = context.getClassLoader().
                                loadClass("android.util.FtFeature");
            Method isFeatureSupport = classType.getMethod("isFeatureSupport", int.class);

            if (classType == null)
                return false;

            // The ids 32 and 8 are queried separately, and each one that is supported sets its own
            // fixed top or bottom inset.
            boolean is_vivo_fullscreen_supported = (Boolean)isFeatureSupport.
                        invoke(classType, 32);
            boolean is_vivo_roundcorner_supported = (Boolean)isFeatureSupport.
                        invoke(classType, 8);

            if (is_vivo_fullscreen_supported) {
                mCutouInsets.safeInsetTop = 27;
            }
            if (is_vivo_roundcorner_supported) {
                mCutouInsets.safeInsetBottom = 24;
            }
            // Returns true whenever the reflection calls succeed, even if neither feature was
            // reported. The remaining probes and the API 28 path are then skipped.
            return true;
        } catch (Exception e) {
            Log.e("MatchVivo", e.toString());
        }
        return false;
    }

    public boolean MatchOppo(Context context) {
        boolean ret = false;
        try {
            if (android.os.Build.VERSION.SDK_INT >= 5)
                ret = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
            else
                ret = false;
            // A match sets fixed insets of 80 px top and 20 px bottom. ret stays false if the
            // feature query throws.
            if (ret) {
                mCutouInsets.safeInsetTop = 80;
                mCutouInsets.safeInsetBottom = 20;
            }
        } catch(Exception e) {
            Log.e("MatchOppo", e.toString());
        }

        return ret;
    }


    /**
     * Looks up the platform status_bar_height dimension and returns 0 when no such resource id
     * exists.
     */
    private static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
        }
        return height;
    }

    private void setOnApplyWindowInsetsListener(View decorView, CheckCutoutInsetsCallback callback) {
        if (Build.VERSION.SDK_INT >= 28) {
            decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
                    // While the insets or the cutout are missing, the listener reports false but
                    // stays registered, so the callback can fire again with false on later insets
                    // passes.
                    if (windowInsets == null) {
                        callback.OnChecked(false, "null == windowInsets", mCutouInsets);
                        return windowInsets;
                    }

                    DisplayCutout cutout = windowInsets.getDisplayCutout();
                    if (cutout == null) {
                        callback.OnChecked(false, "null == cutout", mCutouInsets);
                        return windowInsets;
                    }

                    // Copies the pixel safe insets from the platform cutout into the shared object
                    // before the callback reads them.
                    mCutouInsets.safeInsetTop = cutout.getSafeInsetTop();
                    mCutouInsets.safeInsetBottom = cutout.getSafeInsetBottom();
                    callback.OnChecked(true, "Match android platform28", mCutouInsets);
                    // Clearing the listener stops later insets passes from overwriting the insets
                    // or reporting again.
                    decorView.setOnApplyWindowInsetsListener(null);
                    return windowInsets;
                }
            });
        }
    }

    /**
     * Reports false at once when there is no decor view or the API level is below 28. Otherwise
     * the answer arrives only when the window next dispatches insets.
     */
    private void MatchAndroidPlatform28(Activity activity, CheckCutoutInsetsCallback callback) {
        View decorView = activity.getWindow().getDecorView();
        if (decorView == null) {
	       callback.OnChecked(false, "MatchAndroidPlatform28 decorView=null:", mCutouInsets);
        } else if (Build.VERSION.SDK_INT >= 28) {
            setOnApplyWindowInsetsListener(decorView, callback);
        } else {
	       callback.OnChecked(false, "android.os.Build.VERSION.SDK_INT<28, android.os.Build.VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT, mCutouInsets);
        }
    }
}
