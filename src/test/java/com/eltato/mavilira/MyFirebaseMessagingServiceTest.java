/*
 * Tests of MyFirebaseMessagingService that call it directly with RemoteMessage objects built from
 * a Bundle, with no Firebase delivery. The checks are what the notification manager holds
 * afterwards: only the newest message's notification, with its title, text, icons and the
 * channel's sound; nothing for a message without a notification part; and the new token written to
 * the log.
 */
package com.eltato.mavilira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    /**
     * JUnit makes a new instance per test method, so each test starts with a fresh service and
     * manager lookup.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final NotificationManager manager = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    private static RemoteMessage message(String title, String body) {
        Bundle bundle = new Bundle();
        // The notification keys are added only with a title; without them the message carries just
        // the data key.
        if (title != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        }
        bundle.putString("kampanya", "12");
        return new RemoteMessage(bundle);
    }

    @Test
    public void eachNotificationReplacesTheOneOnScreen() {
        service.onMessageReceived(message("Bakiye", "Hesabınıza 20 TL yüklendi."));
        service.onMessageReceived(message("Kampanya", "Bugün içecekler indirimli."));
        // Both posts use id 123, so the second replaces the first and one notification remains.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getNotification(123);
        assertEquals("Kampanya", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bugün içecekler indirimli.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.notification_icon, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        // Android 8 and later show it only on a channel that exists, and play the channel's sound.
        NotificationChannel channel = manager.getNotificationChannel(shown.getChannelId());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), channel.getSound());
    }

    @Test
    public void aDataOnlyMessagePostsNothing() {
        service.onMessageReceived(message(null, null));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void aNewTokenIsLogged() {
        service.onNewToken("token-42");
        // get(0) expects the token line to be the first entry logged under that tag in this test.
        assertEquals("token-42", ShadowLog.getLogsForTag("TOKEN").get(0).msg);
    }
}
