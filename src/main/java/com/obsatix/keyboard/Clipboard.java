/*
 * Copies text to and reads plain text from the system clipboard, reaching the system service
 * through the activity from GameActivity.getInstance. Writing is posted to the UI thread and
 * returns at once, while reading runs on the caller's thread and yields an empty string when
 * nothing usable is found.
 */
package com.obsatix.keyboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import com.obsatix.notifylib.GameActivity;

public class Clipboard {

    public static void setText(final String text) {
        final Activity activity = GameActivity.getInstance();
        // The copy happens later on the UI thread, so a getText made right after setText may not
        // yet see it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.v("clipboard", "copy =============== "+text);
                    ClipData.Item item = new ClipData.Item(text);
                    // Labelled as plain text, which getText below accepts.
                    String[] clipDescription = new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData cd = new ClipData(new ClipDescription("text_data", clipDescription), item);
                    ClipboardManager cm = (ClipboardManager) activity
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(cd);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public static String getText() {
        // Stays empty unless plain text is found; any exception below, such as from a missing
        // clip, is printed and leaves it empty.
        String clipText = "";
        Activity activity = GameActivity.getInstance();
        try{
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // 获取粘贴板最近一次复制的文本
            if(!clipboard.getPrimaryClip().getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)){
                return clipText;
            }
            // Only the first item of the clip is read.
            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
            if(item!=null){
                CharSequence text = item.getText();
                if(text == null) {
                    // Items that hold an intent or URI instead of text are converted with
                    // coerceToText.
                    text = item.coerceToText(activity.getApplicationContext());
                }
                clipText = text.toString();
                Log.v("clipboard", "paste =============== "+clipText);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return clipText;
    }

}
