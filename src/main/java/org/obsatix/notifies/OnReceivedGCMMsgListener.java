package org.obsatix.notifies;

import android.content.Intent;

/**
 * Offered each received push message; returns true when it handled the message.
 */
public interface OnReceivedGCMMsgListener {
    boolean onHandleMesssage(Intent intent);
}
