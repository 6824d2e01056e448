/*
 * Plays a video Uri in a PlayerView and keeps a shared database record in step with it, writing
 * the "playing" flag and "progress" position through Extensions.databaseUpdate on myRef. The
 * player sits in the nullable companion field, so playback control goes through safe calls, and
 * myRef must be assigned before any event fires. Reaching the end rewinds and pauses. A user seek
 * pauses locally, then chains a remote pause, a position write and a remote resume before resuming
 * locally. Any stop writes the current position.
 */
package com.brimelix.oneplayer

import android.net.Uri
import android.os.Build
import android.view.View
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ui.PlayerView
import com.google.firebase.database.DatabaseReference

class PlayerClassGroup(var context: GroupActivity, var playerView: PlayerView, var videoUri: Uri):
    Player.EventListener {
    companion object {
        var player : SimpleExoPlayer? = null
        lateinit var myRef: DatabaseReference
        lateinit var storagePort:String
    }

    /**
     * Set when the end-of-media rewind begins so the seek it causes is not treated as a user seek;
     * cleared when that seek's discontinuity arrives.
     */
    var stateEnded = false
    init{
        // Must precede events(): with player still null, the safe call there would attach no
        // listener.
        initializePlayer()
        events()
        playerView.setControllerVisibilityListener { visibility ->
            if (visibility == View.GONE){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    context.window.setDecorFitsSystemWindows(false)
                } else {
                    context.window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                }
            }
        }

    }

    val extensions = Extensions()

    private fun events() {
        player?.addListener(object: Player.EventListener{

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // At the end of playback the player rewinds, pauses and sets "playing" false
                // remotely.
                if (playbackState == Player.STATE_ENDED) {
                    stateEnded = true
                    // Player state is ENDED
                    player?.seekTo(0)
                    player?.playWhenReady = false
                    Extensions().databaseUpdate(myRef, "playing", false)
                }
                super.onPlayerStateChanged(playWhenReady, playbackState)
            }

            override fun onPositionDiscontinuity(reason: Int) {
                player?.playWhenReady = false
                // Other reasons only pause; the remote sync below runs just for seeks.
                if (reason == Player.DISCONTINUITY_REASON_SEEK){
                    if (stateEnded){
                        stateEnded = false
                        return
                    }else{
                        // Pause remotely, store the new position, then resume remotely and locally
                        Extensions().databaseUpdate(myRef, "playing", false)
                            .addOnCompleteListener {
                                val progress = player?.currentPosition
                                if (progress != null) {
                                    Extensions()
                                        .databaseUpdate(myRef, "progress", progress)
                                        .addOnCompleteListener {
                                            Extensions()
                                                .databaseUpdate(myRef, "playing", true)
                                                .addOnCompleteListener {
                                                    player?.playWhenReady = true
                                                }
                                        }
                                }
                            }
                    }
                }
                super.onPositionDiscontinuity(reason)
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                context.toggle(isPlaying)
                playerView.keepScreenOn = isPlaying

                // The local pause at the start of onPositionDiscontinuity also lands here, so a
                // seek may write progress from this branch as well.
                if (!isPlaying) {
                    val progress = player?.currentPosition
                    if (progress != null) {
                        Extensions().databaseUpdate(myRef, "progress", progress)
                    }
                }
                super.onIsPlayingChanged(isPlaying)
            }
        })
    }
    private fun initializePlayer() {
        player = SimpleExoPlayer.Builder(context).build()
        playerView.player = player
        player?.addMediaItem(MediaItem.fromUri(videoUri))
        player?.prepare()
        player?.playWhenReady = false
        playerView.keepScreenOn = true
        val audioAttributes: AudioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MOVIE)
            .build()

        player?.setAudioAttributes(audioAttributes, true)
    }

    fun playSwitch(play:Boolean){
        player?.playWhenReady = play
    }
    /**
     * The companion reference stays set after release; a later instance replaces it in
     * initializePlayer.
     */
    fun release() {
        player?.release()
    }
}
