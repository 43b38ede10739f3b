/*
 * Handles pushed data messages by reading their "message" value and choosing a path from
 * OnTimeActivity.isUpAndVisible(). While the map is visible, a broadcast carries the text to it.
 * Otherwise a notification is posted whose tap reopens OnTimeActivity with showNotifications set.
 */
package dorlaren.android.customer.map;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives the agency's pushed alerts. While the map is in front the alert is broadcast to it
 * and shown at once; otherwise a system notification opens the message list.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "alerts";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The text comes from the data payload and is null when the key is absent.
        String message = remoteMessage.getData().get("message");
        if (OnTimeActivity.isUpAndVisible()) {
            Intent intent = new Intent(OnTimeActivity.SHOW_NOTIFICATION);
            intent.putExtra("message", message);
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent(this, OnTimeActivity.class);
            intent.putExtra("showNotifications", true);
            // SINGLE_TOP reuses an OnTimeActivity already on top, which then receives the intent
            // through onNewIntent instead of a new instance being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // UPDATE_CURRENT replaces the extras of an existing matching PendingIntent. Newer
            // Android versions require an explicit mutability flag such as FLAG_IMMUTABLE.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does nothing, so repeating this on every
            // message is harmless.
            nMgr.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_title), NotificationManager.IMPORTANCE_DEFAULT));
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.busstop)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();
            // Because the notification id is always 0, a new alert replaces the previous one
            // rather than stacking.
            nMgr.notify(0, notification);
        }
    }
}
