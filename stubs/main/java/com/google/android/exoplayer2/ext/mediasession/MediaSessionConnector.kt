// Stand-in for ExoPlayer's extension-mediasession MediaSessionConnector, not served at 2.14.2.
// The session's play/pause/seek/stop drive the player, and its playback state follows the player.
package com.google.android.exoplayer2.ext.mediasession

import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.Player

class MediaSessionConnector(private val mediaSession: MediaSessionCompat) {
    fun setPlayer(player: Player) {
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            // This only sets playWhenReady, whereas the library's connector also prepares an idle
            // player and rewinds an ended one.
            override fun onPlay() { player.playWhenReady = true }
            override fun onPause() { player.playWhenReady = false }
            override fun onSeekTo(pos: Long) = player.seekTo(pos)
            override fun onStop() = player.stop()
        })
        fun publish() {
            val state = when (player.playbackState) {
                Player.STATE_READY ->
                    if (player.playWhenReady) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
                Player.STATE_BUFFERING ->
                    if (player.playWhenReady) PlaybackStateCompat.STATE_BUFFERING else PlaybackStateCompat.STATE_PAUSED
                Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
                else -> PlaybackStateCompat.STATE_NONE
            }
            val speed = if (state == PlaybackStateCompat.STATE_PLAYING) player.playbackParameters.speed else 0f
            mediaSession.setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setActions(
                        PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
                            PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_STOP
                    )
                    .setState(state, player.currentPosition, speed)
                    .build()
            )
        }
        // A second setPlayer leaves this listener on the earlier player, which the library's
        // connector removes.
        player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) = publish()
        })
        publish()
    }
}
