package com.brimelix.oneplayer

import android.os.Handler
import com.google.android.exoplayer2.Player

/**
 * Runnable helper class that refreshes the media notification for the current loop mode and
 * play state, and schedules [OnPausePlaySwitchRunnable] after a short delay.
 * [ActivityPlayer]
 */
internal class OnPauseNotificationRunnable(
    val player: ActivityPlayer,
    private val mode: Int,
    private val isPlaying: Boolean
) : Runnable {
    override fun run() {
        try {
            // The play-switch check is queued before the notification is rebuilt, so it still runs
            // 500 ms later even if building the notification throws.
            Handler(player.mainLooper).postDelayed(
                OnPausePlaySwitchRunnable(this@OnPauseNotificationRunnable),
                500
            )

            // Off and one pick their own icons; any other mode falls back to the loop2 icon.
            val loopIcon = when (mode) {
                Player.REPEAT_MODE_OFF -> R.drawable.loop
                Player.REPEAT_MODE_ONE -> R.drawable.repeat_one
                else -> R.drawable.loop2
            }
            // The isPlaying flag only chooses between the pause and play icons; the loop icon is
            // the same either way.
            if (isPlaying) player.mediaNotification(R.drawable.pause_noti, loopIcon) else player.mediaNotification(R.drawable.play_noti, loopIcon)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
