/*
 * Robolectric tests that feed hand-built FCM RemoteMessages to
 * HGFirebaseMessagingService.onMessageReceived. They read the outcome from the shadow
 * NotificationManager or, for a Helpshift message, from the "Helpshift" log tag.
 */
package org.obsatix.notifies.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingTest {
    /**
     * Field initialisers run for each test, because JUnit makes a new test instance per test, so
     * every test gets a fresh service and notification shadow.
     */
    private final HGFirebaseMessagingService service = Robolectric.setupService(HGFirebaseMessagingService.class);
    private final ShadowNotificationManager shown =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));

    /**
     * Takes alternating keys and values; an odd count would index past the end. Every message gets
     * a "from" sender as a received one has.
     */
    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "1234");
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private String shownText(String extra) {
        // Reads the notification posted with an empty tag and id 0, the slot that every message
        // here posts into.
        return shown.getNotification("", 0).extras.getString(extra);
    }

    @Test
    public void dataMessageAndNotificationPayloadEachPostANotification() {
        service.onMessageReceived(message("message", "{\"NOTIF_TITLE\":\"Raid\",\"NOTIF_MSG\":\"Castle attacked\"}"));
        assertEquals("Raid", shownText(Notification.EXTRA_TITLE));
        assertEquals("Castle attacked", shownText(Notification.EXTRA_TEXT));

        // A "message" that is not JSON falls through to the notification payload.
        service.onMessageReceived(message("message", "not json",
                "gcm.notification.title", "Event", "gcm.notification.body", "Starts now"));
        assertEquals("Event", shownText(Notification.EXTRA_TITLE));
        assertEquals("Starts now", shownText(Notification.EXTRA_TEXT));
        // Both messages used the same empty tag and id 0, so the second notification replaced the
        // first and only one is shown.
        assertEquals(1, shown.size());
    }

    @Test
    public void helpshiftMessageGoesToHelpshiftAndPostsNothing() {
        service.onMessageReceived(message("origin", "helpshift", "message", "{\"NOTIF_MSG\":\"reply\"}"));
        // The first log line under "Helpshift" holds what was handed over; the test expects it to
        // include the message's data, such as origin=helpshift.
        String handed = ShadowLog.getLogsForTag("Helpshift").get(0).msg;
        assertTrue(handed, handed.contains("origin=helpshift"));
        assertEquals(0, shown.size());
    }
}
