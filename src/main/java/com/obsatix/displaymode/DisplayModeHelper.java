/*
 * Sets up one cached activity for full-screen display around a screen cutout. Initialize runs
 * once: it stores the activity, logs every global layout, strips system-UI-visibility listeners
 * from the whole decor view tree, lets the window lay out into the cutout area, and starts cutout
 * detection whose callback only logs the result. The navigation-bar and ratio methods rely on
 * Initialize having run. Before that, SetNavigationBarVisible does nothing, while the ratio
 * getters would dereference a null detector.
 */
package com.obsatix.displaymode;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class DisplayModeHelper {
    private static Activity sTargetActivity = null;
    private static CutoutInsetsDetector sCutoutDetector = null;

    // 遍历view
    private static void GatherChildren(View child, List<View> vec) {
        // Adds each view before its children, so the list is in depth-first pre-order with the
        // root at index 0.
        vec.add(child);
        if(child instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup)child;
            for (int i = 0; i < parent.getChildCount(); ++i) {
                GatherChildren(parent.getChildAt(i), vec);
            }
        }
    }

    private static List<View> GetViewChildren(View view) {
        List<View> all = new ArrayList<>();
        GatherChildren(view, all);
        return all;
    }

    private static void DebugGlobalLayout() {
        // The listener is never removed, so it logs the window attributes on every layout pass for
        // the activity's lifetime.
        final Window window = sTargetActivity.getWindow();
        View contentView = window.getDecorView();
        contentView.getViewTreeObserver().
            addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Log.d("DisplayModeHelper", "onGlobalLayout:" + window.getAttributes().toString());
            }
        });
    }

    public static void Initialize(Activity mainActivity) {
        // Repeat calls are ignored, even with a different activity, because the first activity
        // stays cached.
        if (sTargetActivity != null)
            return;

        // 缓存activity
        sTargetActivity = mainActivity;

        // DEBUG代码，用来跟踪全局view变化
        DebugGlobalLayout();

        // 去除Listener
        Log.i("DisplayModeHelper", "Foreach set onSystemUiVisibilityChangeListener to null");
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            // Walks every view under the decor view, not only its direct children, and clears each
            // one's listener.
            List<View> all = DisplayModeHelper.GetViewChildren(sTargetActivity.getWindow().getDecorView());
            for (int i = 0; i < all.size(); ++i) {
                all.get(i).setOnSystemUiVisibilityChangeListener(null);
            }
        }

        // 全面屏特性开启
        UseCutoutArea();

        // 刘海屏检测类，异步回调
        sCutoutDetector = new CutoutInsetsDetector(sTargetActivity, new CheckCutoutInsetsCallback() {
            @Override
            public void OnChecked(boolean CutoutExists, String Reference, CutoutInsets cutoutInsets) {
                Log.d("DisplayModeHelper", Reference + "\ntop=" + cutoutInsets.safeInsetTop + ",bottom=" +
                    cutoutInsets.safeInsetBottom + " ScreenSize=" + cutoutInsets.getScreenWidth() +
                    "," + cutoutInsets.getScreenHeight());
            }
        });
        // Vendor probes report before this returns, while the API 28 path reports after Initialize
        // has finished, once insets are dispatched.
        sCutoutDetector.CheckCutout();
    }

    //===========================================
    // 相关设置方法
    //===========================================
    private static void UseCutoutArea() {
        Window window = sTargetActivity.getWindow();
        WindowManager.LayoutParams attr = window.getAttributes();
        // Short-edges mode lets content extend into the cutout; below API 28 the attributes are
        // written back unchanged.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            attr.layoutInDisplayCutoutMode = WindowManager.LayoutParams.
                    LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        window.setAttributes(attr);
    }

    public static void SetNavigationBarVisible(final boolean visible) {
        if (sTargetActivity != null) {
            // Posts the change to the UI thread, so the log after it may run before the flags are
            // actually applied.
            sTargetActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Window window = sTargetActivity.getWindow();
                    // API 11以下没有设置系统UI可见性的API
                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                        View decorView = window.getDecorView();
                        int uiOptions = decorView.getSystemUiVisibility();

                        // Whatever visible is, the window is forced to full screen and stops
                        // drawing system bar backgrounds.
                        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                        // Update it.
                        if (visible) {
                            // Starting from the current flags, showing clears only the
                            // hide-navigation and immersive bits, and hiding sets those same bits.
                            uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            uiOptions &= ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                            uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                            uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE;
                        } else {
                            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                        }
                        // The full-screen and layout-full-screen bits are set in both cases, so
                        // the status bar stays hidden even when the navigation bar is shown.
                        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                        uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                        decorView.setSystemUiVisibility(uiOptions);

                    }
                }
            });
            Log.d("DisplayModeHelper", "SetNavigationBarVisible:" + visible);
        }
    }

    //===========================================
    // 刘海参数获取方法
    //===========================================
    public static float GetSafeInsetTopHeightRatio() {
        // Reads whatever detection has written so far into the shared insets, which is 0 until a
        // probe sets the top inset.
        return sCutoutDetector.GetCutoutMeasurement().GetSafeInsetTopHeightRatio();
    }
    public static float GetSafeInsetBottomHeightRatio() {
        return sCutoutDetector.GetCutoutMeasurement().GetSafeInsetBottomHeightRatio();
    }

    //===========================================
    // 额外参数获取方法
    //===========================================
    public static int GetSdkInt() { return android.os.Build.VERSION.SDK_INT; }
    public static String GetManufacturer() { return android.os.Build.MANUFACTURER; }
    public static String GetBrand() { return android.os.Build.BRAND; }
}
