/*
 * Detects the soft keyboard by watching layout passes of a view and comparing its window's visible
 * height with the root view's height. Each helper registers one layout listener on the view and
 * calls back only when the visible height changes, reporting either shown with a height or closed.
 */
package com.obsatix.keyboard;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardHelper {
    private static String TAG = "keyboard";

    /**
     * @param view     当前的View,所在的UI界面
     * @param listener 监听软键盘显示和隐藏的回调
     */
    public static void listenerKeyboardForView(View view, OnKeyboardShowListener listener) {
        // The instance is referenced only by the layout listener it registers, so it lives as long
        // as that registration.
        new KeyboardHelper(view, listener);
    }

    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout with a nonzero visible height reports a state.
     */
    private int usableHeightPrevious;
    private OnKeyboardShowListener mListener;

    private KeyboardHelper(View contentLayout, OnKeyboardShowListener listener) {
        this.mChildOfContent = contentLayout;
        this.mListener = listener;
        this.mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        Log.i(TAG, "usableHeightPrevious:" + usableHeightPrevious + ", usableHeightNow:" + usableHeightNow);
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();

            // For example, a root height of 2000 and a visible height of 1200 give 800, above
            // 2000/4 = 500, so the keyboard counts as shown with height 800; a difference of 100
            // counts as closed.
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            Log.i(TAG, "heightDifference:" + heightDifference + ", usableHeightSansKeyboard:" + usableHeightSansKeyboard);

            //当软件盘的高度 大于 rootView的高度的1/4时,认为软键盘被打开了
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                if (mListener != null) {
                    mListener.onShowKeyboard(heightDifference);
                }
            } else {
                if (mListener != null) {
                    mListener.onClosedKeyboard();
                }
            }
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // Height of the window's visible display frame, which shrinks when the keyboard covers
        // part of it.
        return (r.bottom - r.top);
    }

    //软件盘弹起后所占高度
    public interface OnKeyboardShowListener {
        void onShowKeyboard(int keyboardHeight);

        void onClosedKeyboard();
    }
}
