/*
 * Shows incoming Firebase Cloud Messaging notification payloads as local system notifications,
 * with the app's icons and the default notification sound, and logs each new registration token.
 */
package com.eltato.mavilira;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService 
{
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);

		// Data-only messages carry no notification part, so they fall through and nothing is
		// shown.
		if (remoteMessage.getNotification() != null) {
			// A fixed id makes each new message replace the previous notification instead of
			// stacking.
			int notificationId = 123;
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.mavi_256);

			// This channel id must match the one created below, or Android 8+ drops the
			// notification.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "mavilira");
			builder.setContentTitle(remoteMessage.getNotification().getTitle());
			builder.setContentText(remoteMessage.getNotification().getBody());
			builder.setSmallIcon(R.drawable.notification_icon);
			builder.setLargeIcon(bitmap);
			builder.setSound(uri);

			Notification notification = builder.build();
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
			// Android 8 and later show a notification only on a channel that exists.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				getSystemService(NotificationManager.class).createNotificationChannel(
						new NotificationChannel("mavilira", "Bildirimler", NotificationManager.IMPORTANCE_DEFAULT));
			}
			notificationManager.notify(notificationId, notification);
		}
	}

	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		// The token is only written to the log.
		Log.e("TOKEN", s);
	}
}
