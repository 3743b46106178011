/*
 * Tests DisplayModeHelper on a started LaunchActivity. Each test clears the helper's remembered
 * activity, calls Initialize, then reads the window attributes, the decor view's UI flags, the
 * helper's log and its ratio getters. Cutout insets reach the helper in one of two ways: from a
 * WindowInsets dispatched to the decor view, or from a vendor feature declared on the package
 * manager. The helper turns those insets into ratios of the real display width.
 */
package com.obsatix.displaymode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.obsatix.notifylib.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class DisplayModeTest {

    /** Unity's first call on a freshly started activity (the helper keeps the first activity for good). */
    private static LaunchActivity initialize() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Initialize keeps only the first activity it is given, so this static is nulled by
        // reflection first; otherwise each call would keep acting on an earlier test's window.
        ReflectionHelpers.setStaticField(DisplayModeHelper.class, "sTargetActivity", null);
        DisplayModeHelper.Initialize(activity);
        return activity;
    }

    @Test
    public void initializeUsesTheCutoutAreaAndTheNavigationBarHidesAndShows() {
        Window window = initialize().getWindow();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                window.getAttributes().layoutInDisplayCutoutMode);

        // Hiding the bar sets all four navigation and immersive flags. Showing it clears only
        // these, so the later check expects the fullscreen pair to stay set.
        int hide = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        int full = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        DisplayModeHelper.SetNavigationBarVisible(false);
        assertEquals(hide | full, window.getDecorView().getSystemUiVisibility() & (hide | full));
        // Hiding also sets the window-level FLAG_FULLSCREEN, not just decor view flags.
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        DisplayModeHelper.SetNavigationBarVisible(true);
        assertEquals(full, window.getDecorView().getSystemUiVisibility() & (hide | full));
    }

    @Test
    public void cutoutRatiosComeFromTheApi28InsetsOrFromAnOppoMatch() {
        LaunchActivity activity = initialize();
        DisplayMetrics screen = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(screen);
        // Safe insets are 96 pixels at the top and 32 at the bottom. Dispatching them runs the
        // helper's inset callback, which logs its match reference before the insets.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 96, 0, 32), null, null, null, null)).build());
        assertTrue(reported("Match android platform28"));
        // Both ratios divide by the display width, not its height; a 480-pixel-wide display would
        // give 96 / 480 = 0.2.
        assertEquals(96f / screen.widthPixels, DisplayModeHelper.GetSafeInsetTopHeightRatio(), 1e-6f);
        assertEquals(32f / screen.widthPixels, DisplayModeHelper.GetSafeInsetBottomHeightRatio(), 1e-6f);

        // Once the vendor screen feature is declared, a fresh Initialize takes that match instead
        // and reports fixed insets of 80 and 20 pixels over the same width.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        initialize();
        assertTrue(reported("MatchOppo"));
        assertEquals(80f / screen.widthPixels, DisplayModeHelper.GetSafeInsetTopHeightRatio(), 1e-6f);
        assertEquals(20f / screen.widthPixels, DisplayModeHelper.GetSafeInsetBottomHeightRatio(), 1e-6f);
    }

    /** What the helper's callback logged: the reference, then the insets. */
    private static boolean reported(String reference) {
        // Requiring the newline right after the reference makes the match exact, so a longer
        // reference that starts with the same text does not count.
        return ShadowLog.getLogsForTag("DisplayModeHelper").stream().anyMatch(item -> item.msg.startsWith(reference + "\n"));
    }
}
