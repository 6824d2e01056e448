/*
 * Plays a media URI on the client screen. It hides the nsd_main_linear layout, shows the video
 * container, binds the shared companion player to the PlayerView and loads the item paused. The
 * player sits in the companion object, so all instances share it, and building a new instance
 * replaces it. A listener rewinds playback when it ends and keeps the screen on only while
 * playing.
 */
package com.brimelix.oneplayer.nsd

import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ui.PlayerView
import com.brimelix.oneplayer.NSDClienter
import com.brimelix.oneplayer.R

class NsdPlayerClassClient(val activity: NSDClienter){
    init{
        // Assigns the companion-level player, so a newly built client replaces the one an earlier
        // instance set.
        exoplayer = SimpleExoPlayer.Builder(activity).build()
    }

    companion object{
        var exoplayer: SimpleExoPlayer? = null
    }

    fun prepareExoPlayerFromFileUri(uri: Uri) {
        val linear = activity.findViewById<LinearLayout>(R.id.nsd_main_linear)
        linear.visibility = View.GONE
        val frame = activity.findViewById<FrameLayout>(R.id.nsd_client_video_container)
        frame.visibility = View.VISIBLE
        val nsdPlayer = activity.findViewById<PlayerView>(R.id.nsd_main_playerView)
        nsdPlayer.player = exoplayer
        // Clearing first makes the URI replace whatever was queued rather than being appended
        // after it.
        exoplayer?.clearMediaItems()
        exoplayer?.addMediaItem(MediaItem.fromUri(uri))
        exoplayer?.prepare()
        // The item is prepared but left paused, so playback waits for a separate start.
        exoplayer?.playWhenReady = false
        activity.findViewById<PlayerView>(R.id.nsd_main_playerView).keepScreenOn =true
        exoplayer?.addListener(object : Player.EventListener{
            override fun onPlaybackStateChanged(state: Int) {
                // When playback ends it seeks back to 0 and stays paused, so the item is ready to
                // replay from the start.
                if (state == Player.STATE_ENDED) {
                    exoplayer?.seekTo(0)
                    exoplayer?.playWhenReady = false
                }
                super.onPlaybackStateChanged(state)
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // This overrides the true set above once playing state changes, so the screen
                // stays on only during playback.
                activity.findViewById<PlayerView>(R.id.nsd_main_playerView).keepScreenOn = isPlaying
                try {
                    Log.e("MyFlow", " ${exoplayer?.currentPosition}")
                }
                catch (e:Exception){}
                super.onIsPlayingChanged(isPlaying)
            }

        })
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MOVIE)
            .build()
        // Passing true lets the player handle audio focus for these movie/media attributes.
        exoplayer?.setAudioAttributes(audioAttributes, true)
    }
}
