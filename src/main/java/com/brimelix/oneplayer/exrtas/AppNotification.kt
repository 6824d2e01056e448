/*
 * Registers two high-importance notification channels when the application process starts, so
 * notifications posted with CHANNEL_ID or CHANNEL_ID_UPLOAD find their channel already in place.
 */
package com.brimelix.oneplayer.exrtas

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.multidex.MultiDexApplication

class AppNotification : MultiDexApplication() {

    companion object{
        const val CHANNEL_ID = "NotificationServiceProvider"
        const val CHANNEL_ID_UPLOAD = "UploadServiceProvider"

    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()

    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; on older versions nothing is created, because
        // notifications there need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =  NotificationChannel(CHANNEL_ID,"Background Notification",NotificationManager.IMPORTANCE_HIGH)
            val channelUpload =  NotificationChannel(CHANNEL_ID_UPLOAD,"Upload Notification",NotificationManager.IMPORTANCE_HIGH)
            getSystemService(NotificationManager::class.java).apply {
                createNotificationChannel(channel)
                createNotificationChannel(channelUpload)
            }
        }
    }
}
