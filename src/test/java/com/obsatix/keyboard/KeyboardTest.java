/*
 * Tests the keyboard watcher and the clipboard bridge, which report to Unity through messages that
 * UnityLog records. On each global layout pass the watcher compares the visible display height
 * with the root view's height. It sends an open with the hidden height in pixels, and a close when
 * the frame returns. Clipboard text set from another thread only lands after the main looper runs.
 */
package com.obsatix.keyboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.obsatix.notifylib.LaunchActivity;
import com.obsatix.testing.UnityLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    @Test
    public void shrinkOverAQuarterOpensTheKeyboardAndTheReturnClosesItOnce() {
        View root = Robolectric.buildActivity(LaunchActivity.class).setup().get().getWindow().getDecorView();
        int height = root.getHeight();
        // Counting earlier closes keeps the checks independent of whatever setup already sent.
        int closes = UnityLog.sent("OnCloseKeyboard").size();

        // The visible frame is what the keyboard leaves of the display.
        layoutWithVisibleHeight(root, height - height / 4);
        assertEquals(closes + 1, UnityLog.sent("OnCloseKeyboard").size());
        layoutWithVisibleHeight(root, height - 200);
        // Repeating the same 200-pixel shrink sends no second open, and the open message carries
        // the hidden height as text.
        layoutWithVisibleHeight(root, height - 200);
        assertEquals(Collections.singletonList("200"), UnityLog.sent("OnOpenKeyboard"));
        layoutWithVisibleHeight(root, height);
        // Two full-height passes yield a single close, because only the change from open to closed
        // is reported.
        layoutWithVisibleHeight(root, height);
        assertEquals(closes + 2, UnityLog.sent("OnCloseKeyboard").size());
    }

    private static void layoutWithVisibleHeight(View root, int visibleHeight) {
        // The default display's height is the visible frame the watcher measures; dispatching a
        // global layout makes it measure again.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(visibleHeight);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void clipboardRoundTripsTextSetFromUnitysThreadButNoOtherClip() throws Exception {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Thread unity = new Thread(() -> Clipboard.setText("abc"));
        unity.start();
        unity.join();
        // setText posts its write to the main thread, so the clipboard reads empty until the
        // looper idles.
        assertEquals("", Clipboard.getText());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc", Clipboard.getText());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A clip that holds only a URI gives an empty string from getText rather than the link.
        clipboard.setPrimaryClip(new ClipData(new ClipDescription("link", new String[]{ClipDescription.MIMETYPE_TEXT_URILIST}),
                new ClipData.Item(Uri.parse("game://open"))));
        assertEquals("", Clipboard.getText());
    }
}
