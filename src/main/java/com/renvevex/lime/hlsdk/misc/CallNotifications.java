/*
 * Builds the ongoing notification shown during an active call. createActiveCallNotification first
 * registers the low-importance channel 2 on API 26 and above, then builds a notification posted to
 * that channel. Tapping it reopens InCallActivity, and its single action sends a hangup action to
 * the in-call service class supplied by HLClient. The private channel helper adds the bundled
 * ringtone sound only when the channel id equals the channel 3 resource id.
 */
package com.renvevex.lime.hlsdk.misc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;

/**
 * Utility class for building call notifications.
 */
public class CallNotifications {

    /**
     * Creates the new notification channel for {@link Build.VERSION_CODES#O} and higher.
     *
     * @param context               intent context to resolve the resources
     * @param name                  name of the notification channel
     * @param description           notification channel description
     * @param notificationChannelId notification channel ID
     * @param importance            notification channel importance
     */
    private static void createNotificationChannel(Context context, CharSequence name, String description,
                                                  String notificationChannelId, int importance) {
        // NotificationChannel exists only from API 26, so callers must check the SDK level first,
        // as createActiveCallNotification does; re-registering an existing id updates its name and
        // description but keeps the importance and sound the user already has.
        NotificationChannel channel = new NotificationChannel(notificationChannelId, name, importance);
        channel.setDescription(description);

        // Only the channel whose id matches notification_channel_3_id gets a custom sound with
        // ringtone usage; every other channel keeps the system default.
        if (TextUtils.equals(channel.getId(), context.getString(R.string.notification_channel_3_id))) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            // The android.resource URI points at res/raw/incoming_call inside this app's own
            // package.
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/incoming_call"),
                    audioAttributes);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, and then the channel is silently not registered.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static Notification createActiveCallNotification(Context context) {
        // On API 26 and above the channel must exist before posting; older versions ignore the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context,
                    context.getString(R.string.notification_channel_name_2),
                    context.getString(R.string.notification_channel_2_description),
                    context.getString(R.string.notification_channel_2_id),
                    NotificationManager.IMPORTANCE_LOW);
        }

        Intent contentIntent = new Intent(context, InCallActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing InCallActivity to the front instead of
        // stacking a second one.
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both PendingIntents use request code 0 and FLAG_IMMUTABLE, so the system cannot alter
        // their extras.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE);

        // The target service class is read from the HLClient singleton each time the notification
        // is built.
        Intent exitIntent = new Intent(context, HLClient.getInstance().getInCallService());
        // This action string is what the in-call service receives when the user taps the end-call
        // button.
        exitIntent.setAction("com.renvevex.lime.HANGUP");
        PendingIntent exitPendingIntent = PendingIntent.getService(context, 0, exitIntent, PendingIntent.FLAG_IMMUTABLE);

        // setOngoing stops the user from swiping the notification away, and setUsesChronometer
        // shows time elapsed since the notification's timestamp.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                context.getString(R.string.notification_channel_2_id))
                .setContentTitle(context.getString(R.string.ACTIVE_CALL_NOTIFICATION_TITLE, ThemeManager.getInstance().getAppName(context)))
                .setContentText(context.getString(R.string.ACTIVE_CALL_NOTIFICATION_MESSAGE))
                .setSmallIcon(R.drawable.ic_notification_24px)
                .setOngoing(true)
                .setUsesChronometer(true);
        notificationBuilder.addAction(R.drawable.ic_call_end_white_48dp, context.getString(R.string.ACTIVE_CALL_NOTIFICATION_EXIT_CALL), exitPendingIntent);

        notificationBuilder.setContentIntent(contentPendingIntent);
        return notificationBuilder.build();
    }
}
