package com.obsatix.vchat.Emoji;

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

public class EmojiHelper {

    /**
     * Decodes the bytes as UTF-8. Returns "" if the charset is unavailable.
     */
    private static String convertCStringToJniSafeString(byte[] buf){
        String sStr;
        try {
            sStr = new String(buf, "UTF-8");
        }catch(UnsupportedEncodingException e){
            Log.e("Emoji", "Couldn't convert the jbyteArray to jstring");
            return "";
        }
        return sStr;
    }


    /**
     * @return the length of the text
     */
    public static int render(byte[] buf, ByteBuffer pixels, int w, int h, boolean trim)
    {
        String text = convertCStringToJniSafeString(buf);
        Log.i("Emoji","========= render start ====="+buf);
        int length = 0;
        // Create the text paint object, and set a couple settings on it.
        final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if(text == null) {
            text = "";
        }
        if(trim && text.length() > 0) {
            //取出合适的长度
            Rect rect = new Rect();
            // Tries the longest prefix first and keeps the first one whose bounds are less than
            // 1.2 times as wide as tall. Prefixes shorter than 2 chars are never tried. If none
            // passes, the full text stays. Bounds here use the paint's default size, because the
            // fitted size is set later.
            for (int i = text.length(); i > 1; i --) {
                String sub = text.substring(0,i);
                textPaint.getTextBounds(text, 0, i, rect);

                int iWidth = rect.width();
                int iHight = rect.height();
                // A zero height gives Infinity or NaN, and neither passes the test below.
                float fWidthHeightPercent = (float)iWidth/(float)iHight;

                if(fWidthHeightPercent < 1.2){
					text = sub;
                    break;
                }

            }
        }

        // Use a helper method to automatically fit the text in our desired view area.
        DisplayMetrics defaultDM = Resources.getSystem().getDisplayMetrics();
        // Binary search for a single-line size between 8 and 999 px, stopping once the range is
        // under 0.5.
        float textSize = getAutofitTextSize(text, textPaint, w, 1, 8, 999, 0.5f, defaultDM);
        textPaint.setTextSize(textSize);

        // Create the bitmap for drawing.
        final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // Create our canvas and draw the text. The exact x/y coordinates will depend on how you want to align to text.
        Canvas canvas = new Canvas(bmp);
        Rect rect = new Rect();
        textPaint.getTextBounds(text,0,text.length(),rect);
        // The baseline is shifted by the midpoint of the glyph bounds so the ink is centred.
        // Example: h=64, top=-30, bottom=6 gives 32 - (-12) = 44.
        canvas.drawText(text, w/2, (h/2)-((float)(rect.bottom+rect.top)/2), textPaint);
        length = text.length();

        //Y轴翻转
        Bitmap bitmap = scaleBitmap(bmp, 1, -1);

        // Copy the result to our destination buffer.
        pixels.rewind();
        pixels.order(ByteOrder.nativeOrder());
        bitmap.copyPixelsToBuffer(pixels);
        bitmap.recycle();


        Log.i("Emoji","========= render end ======");

        return length;
    }

    private static Bitmap scaleBitmap(Bitmap bm, float x,float y) {
        if (bm == null) {
            return null;
        }
        int wWidth  = bm.getWidth();
        int wHeight = bm.getHeight();
        Matrix matrix = new Matrix();
        matrix.preScale(x, y);
        Bitmap nbm = Bitmap.createBitmap(bm, 0, 0, wWidth, wHeight, matrix,false);
        // createBitmap may return the source itself. Recycling it then would also destroy the
        // result.
        if (nbm.equals(bm)) {
            return nbm;
        }
        bm.recycle();
        return nbm;
    }

    /**
     * 关键方法，找到的合适大小
     *
     * @param text     需要显示的文本
     * @param paint    画笔
     * @param width    宽度
     * @param maxLines 最大行数
     * @param minSize  最小字号
     * @param maxSize  最大字号
     * @param precision 精度
     */
    private static float getAutofitTextSize(CharSequence text, TextPaint paint, float width,
                                     int maxLines, float minSize, float maxSize, float precision, DisplayMetrics displayMetrics) {
        // 取中间字号
        float size = (maxSize + minSize) / 2;
        // 设置字号
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, size,
                displayMetrics));
        StaticLayout layout = null;
        int lineCount = 1;
        // With maxLines == 1, no layout is built and lineCount stays 1, so only the width branch
        // runs.
        if(maxLines != 1){
            layout = new StaticLayout(text, paint, (int) width, Layout.Alignment.ALIGN_CENTER,
                    1.0F, 0.0F, true);
            lineCount = layout.getLineCount();
        }

        if (lineCount > maxLines) { // 实际有多少行
            if (maxSize - minSize < precision) {
                return minSize;
            } else {
                return getAutofitTextSize(text, paint, width, maxLines, minSize, size, precision, displayMetrics);
            }

        } else if (lineCount < maxLines) {
            return getAutofitTextSize(text, paint, width, maxLines, size, maxSize, precision, displayMetrics);

        } else { // 测量最长一行宽度
            float max = 0F;
            if(maxLines == 1){
                max = paint.measureText(text, 0, text.length());
            }else{
                for (int i = 0; i < lineCount; i++) {

                    if (layout.getLineWidth(i) > max) {
                        max = layout.getLineWidth(i);
                    }
                }
            }

            // Once the range is narrower than precision, the lower bound is returned. That keeps
            // the result on the side that fits.
            if (maxSize - minSize < precision) {
                return minSize;

            } else if (max > width) { // 宽度依然超标，继续缩小
                return getAutofitTextSize(text, paint, width, maxLines, minSize, size, precision, displayMetrics);

            } else if (max < width) { // 宽度依然不足，继续放大
                return getAutofitTextSize(text, paint, width, maxLines, size, maxSize, precision, displayMetrics);
            } else {
                return size;
            }
        }
    }

    public static byte[] renderToBytes(byte[] buf, int w,int h){
        String text = convertCStringToJniSafeString(buf);
        Log.i("Emoji","========= render start ====="+buf);
        // Create the text paint object, and set a couple settings on it.
        final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);

        if(text == null) {
            text = "";
        }

        // Use a helper method to automatically fit the text in our desired view area.
        DisplayMetrics defaultDM = Resources.getSystem().getDisplayMetrics();
        float textSize = getAutofitTextSize(text, textPaint, w, 1, 8, 999, 0.5f, defaultDM);
        textPaint.setTextSize(textSize);

        // Create the bitmap for drawing.
        final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // Create our canvas and draw the text. The exact x/y coordinates will depend on how you want to align to text.
        Canvas canvas = new Canvas(bmp);
        Rect rect = new Rect();
        textPaint.getTextBounds(text,0,text.length(),rect);
        canvas.drawText(text, w/2, (h/2)-((float)(rect.bottom+rect.top)/2), textPaint);

        //Y轴翻转
        Bitmap bitmap = scaleBitmap(bmp, 1, -1);

        byte[] buffer = null;
        if(bitmap != null){
            // ARGB_8888 uses 4 bytes per pixel, so 64x64 needs 16384 bytes.
            int nBytes = bitmap.getWidth() * bitmap.getHeight() * 4;
            // Copy the result to our destination buffer.
            buffer = new byte[nBytes];
            ByteBuffer bytebuffer =  ByteBuffer.wrap(buffer);
            bytebuffer.order(ByteOrder.nativeOrder());
            bitmap.copyPixelsToBuffer(bytebuffer);
            bitmap.recycle();
            Log.i("Emoji","========= render end ====="+buf);
        }

        // Null only when no flipped bitmap was produced.
        return buffer;
    }
}
