package com.brimelix.oneplayer

import android.os.Handler

/**
 * Runnable helper class that refreshes the media notification for the current loop mode and
 * play state, and schedules [OnPausePlaySwitchRunnable] after a short delay.
 * [ActivityPlayer]
 */
internal class OnPauseNotificationRunnable(
    val player: ActivityPlayer,
    private val mode: Int,
    private val scene: Boolean
) : Runnable {
    override fun run() {
        try {
            // The play-switch check is queued before the notification is rebuilt, so it still runs
            // 500 ms later even if building the notification throws.
            Handler(player.mainLooper).postDelayed(
                OnPausePlaySwitchRunnable(this@OnPauseNotificationRunnable),
                500
            )

            // Mode 0 and 1 pick their own icons; any other value falls back to the loop2 icon.
            val loopy = when (mode) {
                0 -> R.drawable.loop
                1 -> R.drawable.repeat_one
                else -> R.drawable.loop2
            }
            // The scene flag only chooses between the pause and play icons; the loop icon is the
            // same either way.
            if (scene) player.mediaNotification(R.drawable.pause_noti, loopy) else player.mediaNotification(R.drawable.play_noti, loopy)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
