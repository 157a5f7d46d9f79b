/*
 * Turns each incoming Firebase message into an Android notification through the single
 * onMessageReceived callback. The callback builds a PendingIntent for MainActivity, takes the
 * channel from the collapse key, creates that channel when the OS needs one, and posts the title
 * with the full body in expanded style.
 */
package bet.franquia.dentrodaaposta.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Only messages with a notification part that reach onMessageReceived are shown here, each as a
 * notification opening MainActivity.
 */
class MessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Data-only messages end here and post nothing.
        val notification = remoteMessage.notification ?: return
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_ONE_SHOT lets the tap intent fire once; FLAG_IMMUTABLE is added from Android 12,
        // which requires a PendingIntent to declare its mutability.
        var flags = PendingIntent.FLAG_ONE_SHOT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags or PendingIntent.FLAG_IMMUTABLE
        }
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, flags)
        // The collapse key doubles as the channel id; a message without one uses the app's channel.
        val channelId = remoteMessage.collapseKey ?: "DentroDaAposta"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(notification.title)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(notification.body))
        // Channels exist only from Android 8; creating an existing channel id again leaves its
        // user settings intact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "DentroDaAposta", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(0,notificationBuilder.build())
    }
}
