package com.brimelix.oneplayer

/**
 * Runnable helper class that calls playSwitch(false) on the player unless it is in
 * background mode or picture-in-picture mode.
 * [OnPauseNotificationRunnable.player]
 */

internal class OnPausePlaySwitchRunnable(val owner: OnPauseNotificationRunnable) : Runnable {
    override fun run() {
        // Playback is left alone while the activity runs in the background or in
        // picture-in-picture.
        if (!owner.player.backgroundMode && !owner.player.isInPipMode) {
            owner.player.playerClass.playSwitch(false)
        }
    }
}
