package com.zaldetor.presencia.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zaldetor.presencia.R

/** The app's notification channel and the posting of its notifications. */
object PresenciaNotificationHelper {
    const val CHANNEL_ID = "presencia_notifications"

    /** Creates the channel (again harmless: Android keeps the existing one). */
    fun createNotificationChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, "Notifications PRESENCIA", NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = "Messages des ressources humaines et suivi des pointages"
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }

    /** Posts a notification under [id]; nothing when POST_NOTIFICATIONS is refused (API 33+). */
    fun showNotification(context: Context, id: Int, title: String, message: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.presencia_logo)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
