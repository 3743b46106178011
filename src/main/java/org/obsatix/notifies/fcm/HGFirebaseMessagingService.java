/*
 * Receives FCM messages and routes each one to a single handler. A data payload whose "origin" is
 * "helpshift" goes to HelpshiftUnity.handlePush. Otherwise a "message" entry is parsed as JSON and
 * passed to LocalNotificationManager.handlePush. If there is no such entry or parsing fails, the
 * title and body of a notification payload are wrapped into JSON and sent to the same handler. New
 * tokens are only logged.
 */
package org.obsatix.notifies.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.HelpshiftUnity;

import java.util.Map;

import org.obsatix.notifies.LocalNotificationManager;
import org.json.JSONObject;

public class HGFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "HG-Firebase";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived From: " + remoteMessage.getFrom());

        // Each successful branch returns, so one message is handed on only once.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();

            String push_origin = data.get("origin");
            if (push_origin != null && push_origin.equals("helpshift")) {
                // Push is meant for Helpshift, forward it to Helpshift
                handleHelpShiftPush(data);
                return;
            }

            if(data.containsKey("message")){
                try{
                    JSONObject msgJsonObj = new JSONObject(data.get("message"));
                    LocalNotificationManager.handlePush(this, "", msgJsonObj);
                    return;
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String message = remoteMessage.getNotification().getBody();
            String title = remoteMessage.getNotification().getTitle();
            Log.d(TAG, "Message Notification Body: " + message + " Title:" + title);

            handleNow(message, title);
        }
    }

    private void handleHelpShiftPush(Map<String, String> data) {
        Log.d(TAG, "received and push to helpshift");
        try {

            Log.d(TAG, "Got Helpshift push notification");


            // Exceptions from the library are logged as errors and dropped.
            HelpshiftUnity.handlePush(this, data);
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    /**
     * 把通知的标题和内容转为 JSON，交给 LocalNotificationManager 处理。
     */
    private void handleNow(String message, String title) {
        try {
            JSONObject msgJsonObj = new JSONObject();
            // Uses the same title key as the job extras in PushHelper.
            msgJsonObj.put("NOTIF_TITLE", title);
            msgJsonObj.put(LocalNotificationManager.NOTIFY_MSG, message);

            LocalNotificationManager.handlePush(this, "", msgJsonObj);
        } catch (Throwable t) {
            Log.d(TAG, "JSONException: " + t.getMessage());
        }
    }

    /**
     * token 生成或更新时回调。
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Only logs the token; nothing is sent anywhere.
     */
    private void sendRegistrationToServer(String token) {
        // TODO: Implement this method to send token to your app server.
        try {

            Log.d(TAG, "registerDeviceToken: " + token);
        } catch (Throwable t) {
            Log.d(TAG, "registerDeviceTokenErroe: " + t.toString());
        }
    }
}
