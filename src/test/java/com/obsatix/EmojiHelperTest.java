package com.obsatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojiHelperTest {
    /**
     * Both helper copies go through these interfaces, so the same assertions cover each.
     */
    interface Render { int render(byte[] text, ByteBuffer pixels, int width, int height, boolean trim); }

    interface RenderToBytes { byte[] renderToBytes(byte[] text, int width, int height); }

    @Test
    public void bothCopiesDrawTheTextAndTrimItToANearSquarePrefix() {
        // The two copies of the helper must behave alike.
        check(com.obsatix.Emoji.EmojiHelper::render, com.obsatix.Emoji.EmojiHelper::renderToBytes);
        check(com.obsatix.vchat.Emoji.EmojiHelper::render, com.obsatix.vchat.Emoji.EmojiHelper::renderToBytes);
    }

    private static void check(Render render, RenderToBytes renderToBytes) {
        byte[] text = "ilm".getBytes(StandardCharsets.UTF_8);
        // 4 bytes per pixel: 64 * 32 * 4 = 8192 bytes.
        ByteBuffer pixels = ByteBuffer.allocate(64 * 32 * 4);
        // Untrimmed, every character is kept, so 3 for "ilm".
        assertEquals(3, render.render(text, pixels, 64, 32, false));
        assertTrue(hasInk(pixels.array()));
        // Trimmed, the count must equal the prefix measured here with float division.
        assertEquals(nearSquarePrefix("ilm"), render.render(text, ByteBuffer.allocate(64 * 32 * 4), 64, 32, true));
        // blank text has bounds of no height; no prefix qualifies, so it is kept whole
        assertEquals(2, render.render("  ".getBytes(StandardCharsets.UTF_8), ByteBuffer.allocate(64 * 32 * 4), 64, 32, true));

        byte[] bytes = renderToBytes.renderToBytes(text, 40, 20);
        // 40 * 20 * 4 = 3200 bytes, 4 per pixel.
        assertEquals(40 * 20 * 4, bytes.length);
        assertTrue(hasInk(bytes));
    }

    /**
     * The longest prefix (of 2 or more) whose bounds, measured with render's paint, are under 1.2
     * times as wide as high; checks that an integer ratio would have kept a different one.
     */
    private static int nearSquarePrefix(String text) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        int kept = 0;
        int keptByIntegers = 0;
        // Runs from longest to shortest and keeps the first match, so the longest qualifying
        // prefix wins.
        for (int i = text.length(); i > 1; i--) {
            paint.getTextBounds(text, 0, i, bounds);
            // Float division, e.g. width 23 and height 20 give 1.15, which is under 1.2.
            if (kept == 0 && (float) bounds.width() / bounds.height() < 1.2) {
                kept = i;
            }
            // Integer division truncates, e.g. 39 / 20 is 1, so ratios up to just under 2 also
            // pass.
            if (keptByIntegers == 0 && bounds.width() / bounds.height() < 1.2) {
                keptByIntegers = i;
            }
        }
        // 0: no prefix qualifies, the whole text is kept; the test needs text that is trimmed
        assertTrue(kept > 0 && kept < text.length());
        // The text must tell float from integer division apart, so a render using an integer ratio
        // fails.
        assertNotEquals(kept, keptByIntegers);
        return kept;
    }

    /** Transparent pixels are all zero bytes. */
    private static boolean hasInk(byte[] pixels) {
        for (byte b : pixels) {
            if (b != 0) {
                return true;
            }
        }
        return false;
    }
}
