/*
 * Plays one video locally in the given PlayerView and reports its playback events to the hosting
 * screen. Construction builds a new player into the companion-level player field, loads the URI
 * paused, and hides the navigation bar whenever the controls disappear. The event listener keeps
 * the screen on while playing and forwards play/pause to context.change. After a seek it pauses
 * and sends the negated position through mNSDHostClass.sayHello. Because player is shared across
 * instances, release() acts on whichever instance was built last.
 */
package com.brimelix.oneplayer.nsd

import android.net.Uri
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.brimelix.oneplayer.Extensions
import com.brimelix.oneplayer.NsdHoster

class NsdPlayerClassHost(var context: NsdHoster, var playerView: PlayerView, videoUri: Uri):Player.EventListener{
    companion object{
        lateinit var player: SimpleExoPlayer
    }

    private val eventListener = object : Player.EventListener {

        override fun onIsPlayingChanged(isPlaying: Boolean) {
                playerView.keepScreenOn=isPlaying
                context.change(isPlaying)
            super.onIsPlayingChanged(isPlaying)
        }

        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_ENDED) {
                // At the end of playback it rewinds to 0 and stays paused, ready to replay.
                player.seekTo(0)
                player.playWhenReady = false
            }

            super.onPlaybackStateChanged(state)
        }

        override fun onPositionDiscontinuity(reason: Int) {
            // Playback pauses for every discontinuity reason, before the check for a seek.
            player.playWhenReady = false
            // Only seek discontinuities are sent, as the negated position; for example position
            // 5000 is sent as -5000.
            if(reason == Player.DISCONTINUITY_REASON_SEEK){
                context.mNSDHostClass.sayHello(-1 * player.currentPosition)
            }
            super.onPositionDiscontinuity(reason)
        }
    }

    init{
        // The player is built before initializePlayer, which reads the lateinit player; reversing
        // the order would throw UninitializedPropertyAccessException on the first run.
        player = SimpleExoPlayer.Builder(context).build()
        initializePlayer(videoUri)
        playerView.setControllerVisibilityListener(object : PlayerControlView.VisibilityListener{
            override fun onVisibilityChange(visibility: Int) {
                if(visibility == View.GONE) {
                    // API 30 and above use WindowInsetsController; older versions fall back to the
                    // deprecated systemUiVisibility flags.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        context.window.setDecorFitsSystemWindows(false)
                        context.window.insetsController?.let {
                            it.hide(WindowInsets.Type.navigationBars())
                            // Hidden bars can be brought back with a swipe and then hide again on
                            // their own.
                            it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        }
                    } else {
                        context.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                    }
                }
            }
        })
    }

    val extensions = Extensions()
    fun initializePlayer(uri: Uri) {
        playerView.player = player
        // Clearing first makes a repeated call replace the queued video instead of adding to it.
        player.clearMediaItems()
        player.addMediaItem(MediaItem.fromUri(uri))
        player.prepare()
        player.playWhenReady = false
        playerView.keepScreenOn =true
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MOVIE)
            .build()
        player.setAudioAttributes(audioAttributes, true)
        player.addListener(eventListener)
    }
    fun release(){
        // This releases the shared companion player, which cannot be used for playback afterwards.
        player.release()
    }

}
