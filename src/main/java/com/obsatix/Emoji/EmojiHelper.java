/*
 * Turns UTF-8 text bytes into an upright-for-OpenGL-style pixel dump: it decodes the bytes,
 * optionally shortens the string until its bounds are near square, binary-searches a text size
 * that makes one line fill the width, draws it centred on an ARGB_8888 bitmap, flips the rows and
 * copies the pixels out. The size search must finish before drawing, and the flip must happen
 * before the copy. render writes into a caller's buffer. renderToBytes skips the trimming step and
 * returns a fresh array.
 */
package com.obsatix.Emoji;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// A utility class to render emoji to a bitmap
public class EmojiHelper {

    /**
     * Decodes the bytes as UTF-8. If the charset is unsupported, it logs and returns an empty
     * string instead of throwing, so callers never see null from this path.
     */
    private static String convertCStringToJniSafeString(byte[] buf) {
        String str;
        try {
            str = new String(buf, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("Emoji", "Couldn't convert the jbyteArray to jstring");
            return "";
        }

        return str;
    }

    // Render the text to a bitmap and copy it into the given buffer
    // return total chars rendered
    public static int render(byte[] ptrTextBuffer, ByteBuffer destBuffer, int width, int height, boolean fixupEmoji)
    {
        // destBuffer needs room for width*height*4 bytes, because an ARGB_8888 pixel is four
        // bytes. For example, 64x64 needs 16384 bytes.
        String text = convertCStringToJniSafeString(ptrTextBuffer);
        Log.i("Emoji", "========= render start =====" + ptrTextBuffer);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // CENTER alignment makes the x given to drawText the horizontal middle of the text, which
        // is why width/2 is passed below.
        textPaint.setTextAlign(Paint.Align.CENTER);

        if(text == null)
            text = "";
        
        // shorten the text until its bounds are roughly square
        if(fixupEmoji && text.length() > 0)
        {
        		Rect rect = new Rect();
	        
	        // Prefixes are tried from the full length down to two chars. If none passes, the text
	        // is left whole, not cut to one char.
	        for(int i = text.length(); i > 1; i--)
	        {
	        		// Bounds are taken at the paint's default text size, since the autofit size is
	        		// only chosen afterwards.
	        		textPaint.getTextBounds(text, 0, i, rect);
	        		
	        		// Divided as floats, so a 23x20 box (1.15) passes and 24x20 (1.2) does not.
	        		if(((float) rect.width() / rect.height()) < 1.2)
	        		{
	        			text = text.substring(0, i);
	        			break;
	        		}
	        }
        }
        
        // maxLines is 1, so only the single-line width test decides. The search runs from 8 to 999
        // px and stops once the interval is under 0.5.
        float textSize = getAutofitTextSize(text, textPaint, width, 1, 8, 999, 0.5f, Resources.getSystem().getDisplayMetrics());

        // The search leaves the paint at its last tried midpoint, so the chosen size must be set
        // again here.
        textPaint.setTextSize(textSize);

        Bitmap textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textBitmap);
        
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        // The baseline is shifted so the glyph box is centred. With height 64, top -40 and bottom
        // 8, y = 32 + 16 = 48, and the box spans 8..56 around 32.
        canvas.drawText(text, (width / 2), (height / 2) - (rect.bottom + rect.top) / 2.0f, textPaint);
        
        // flip vertically
        Bitmap sourceBitmap = scaleBitmap(textBitmap, 1.0f, -1.0f);
        
        // copyPixelsToBuffer writes from the current position, so rewinding makes each call fill
        // the buffer from index 0.
        destBuffer.rewind();
        destBuffer.order(ByteOrder.nativeOrder());
        
        sourceBitmap.copyPixelsToBuffer(destBuffer);
        // scaleBitmap has already recycled textBitmap when it made a new bitmap, so only the
        // flipped one is freed here.
        sourceBitmap.recycle();

        Log.i("Emoji", "========= render end ======");
        // The count is in UTF-16 chars after trimming, not in bytes of the UTF-8 input.
        return text.length();
    }

    /**
     * A matrix scale of (1,-1) mirrors the rows. The source is recycled only when a different
     * bitmap comes back, so the returned bitmap is never recycled here.
     */
    private static Bitmap scaleBitmap(Bitmap source, float scaleX, float scaleY) {
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.preScale(scaleX, scaleY);
        Bitmap target = Bitmap.createBitmap(source, 0, 0, width, height, matrix, false);
        if (!target.equals(source)) {
            source.recycle();
        }
        return target;
    }
    
    // Binary search for the text size that makes the text fill the given width
    private static float getAutofitTextSize(CharSequence text, TextPaint textPaint, float width, int maxLines,
		float minTextSize, float maxTextSize, float precisionFactor, DisplayMetrics displayMetrics) {
	// Each call tries the midpoint and recurses on one half. From 8..999 it takes 11 halvings
	// before the interval falls under 0.5 (991/2^11 ≈ 0.48).
	float textMidpointSize = (minTextSize+maxTextSize)/2;
	// With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so sizes are in pixels.
	textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textMidpointSize, displayMetrics));
	int currentLineCount = 1;
	StaticLayout layout = null;
	// A layout is built only for multi-line fitting. With maxLines 1 the count stays 1, so the
	// width branch alone decides.
	if (maxLines != 1) {
		// create the layout, ie boundaries for our drawn text
		layout = new StaticLayout(text, textPaint, (int) width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
		currentLineCount = layout.getLineCount();
	}
	// the text size is too large if the line count is too large
	if (currentLineCount > maxLines) {
		// interval smaller than the precision: current minimum is the result
		if (maxTextSize - minTextSize < precisionFactor) {
			return minTextSize;
		}
		// else search the lower half of the interval
		else {
			return getAutofitTextSize(text, textPaint, width, maxLines, minTextSize, textMidpointSize, precisionFactor, displayMetrics);
		}
	}
	// too few lines: search the upper half of the interval
	else if (currentLineCount < maxLines) {
		return getAutofitTextSize(text, textPaint, width, maxLines, textMidpointSize, maxTextSize, precisionFactor, displayMetrics);
	}
	// line count fits, compare the widest line with the target width
	else {
		float textWidth;
		if (maxLines == 1) {
			// For one line, the measured advance width is what gets compared against the target.
			textWidth = textPaint.measureText(text, 0, text.length());
		} else {
			textWidth = 0.0f;
			for (int counter = 0; counter < currentLineCount; counter++) {
				if (layout.getLineWidth(counter) > textWidth) {
					textWidth = layout.getLineWidth(counter);
				}
			}
		}
		// The result is the lower bound. That is either the starting minimum or a midpoint whose
		// width came out below the target.
		if (maxTextSize - minTextSize < precisionFactor) {
			return minTextSize;
		} else if (textWidth > width) {
			return getAutofitTextSize(text, textPaint, width, maxLines, minTextSize, textMidpointSize, precisionFactor, displayMetrics);
		}
		else if (textWidth < width) {
			return getAutofitTextSize(text, textPaint, width, maxLines, textMidpointSize, maxTextSize, precisionFactor, displayMetrics);
		} else {
			// An exact width match returns the midpoint without narrowing further.
			return textMidpointSize;
		}
	}
		
	}
    
    /**
     * Follows the same draw-and-flip path as render, minus the trimming. It returns a new array of
     * width*height*4 bytes, or null if scaleBitmap gives null.
     */
    public static byte[] renderToBytes(byte[] ptrTextBuffer, int width, int height) {
        String text = convertCStringToJniSafeString(ptrTextBuffer);
        Log.i("Emoji", "========= render start =====" + ptrTextBuffer);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if(text == null)
            text = "";

        float textSize = getAutofitTextSize(text, textPaint, width, 1, 8, 999, 0.5f, Resources.getSystem().getDisplayMetrics());

        textPaint.setTextSize(textSize);

        Bitmap textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textBitmap);

        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        canvas.drawText(text, (width / 2), (height / 2) - (rect.bottom + rect.top) / 2.0f, textPaint);

        // flip vertically
        Bitmap sourceBitmap = scaleBitmap(textBitmap, 1.0f, -1.0f);

        if (sourceBitmap != null) {
            byte[] bitmapPixels = new byte[sourceBitmap.getWidth() * sourceBitmap.getHeight() * 4];
            // wrap starts at position 0, so the pixels fill the array from its start, and the
            // array itself is what gets returned.
            ByteBuffer destBuffer = ByteBuffer.wrap(bitmapPixels);
            destBuffer.order(ByteOrder.nativeOrder());
            sourceBitmap.copyPixelsToBuffer(destBuffer);
            sourceBitmap.recycle();
            Log.i("Emoji", "========= render end =====" + ptrTextBuffer);
            return bitmapPixels;
        }
        return null;
    }
}
