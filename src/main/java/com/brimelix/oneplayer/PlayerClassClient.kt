/*
 * Plays one MP4 URL in a PlayerView through a disk cache, keeping playback paused until playSwitch
 * is called, and mirrors whether it is playing into the screen-on flag and the owning
 * ClientActivity. The constructor builds and prepares the player first, then attaches the
 * listener, then hooks controller visibility so the system bars are hidden again each time the
 * controls disappear. The player lives in the companion object, so it is shared across instances
 * and each new instance replaces it. release() frees both the player and the cache.
 */
package com.brimelix.oneplayer

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Build
import android.view.View
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.firebase.database.DatabaseReference
import java.io.File

class PlayerClassClient(var activity: ClientActivity, var mp4Url:String, var playerView: PlayerView){
    companion object {
        lateinit var myRef: DatabaseReference
        @SuppressLint("StaticFieldLeak")
        lateinit var player: SimpleExoPlayer
        lateinit var port:String
    }

    /**
     * Created in initializePlayer and kept only so release() can free it; SimpleCache locks its
     * folder, so a new instance over the same folder needs the previous one released first.
     */
    private lateinit var cache: SimpleCache
    init{
        // Must run before events(), which calls addListener on the lateinit player.
        initializePlayer()
        events()
        playerView.setControllerVisibilityListener { visibility ->
            if (visibility == View.GONE){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activity.window.setDecorFitsSystemWindows(false)
                } else {
                    activity.window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                }
            }
        }
    }
    private fun events() {
        player.addListener(object: Player.EventListener{
            // Any jump in position, whether a seek or a transition, pauses playback until
            // playSwitch(true) resumes it.
            override fun onPositionDiscontinuity(reason: Int) {
                player.playWhenReady = false
                super.onPositionDiscontinuity(reason)
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playerView.keepScreenOn = isPlaying
                activity.isPlayerPlaying = isPlaying
                super.onIsPlayingChanged(isPlaying)
            }
        })
    }
    private fun initializePlayer() {
        player = SimpleExoPlayer.Builder(activity).build()
        playerView.player = player
        player.playWhenReady = false
        playerView.keepScreenOn = true
        val offlineMedia = File(activity.cacheDir, "media")
        // 1024 * 1024 * 1024 = 1,073,741,824 bytes (1 GiB), which still fits in Int before being
        // widened to Long.
        val size: Long = 1024 * 1024 * 1024
        val cacheEvictor = LeastRecentlyUsedCacheEvictor(size)
        cache = SimpleCache(offlineMedia, cacheEvictor)
        val dataSourceFactory: DataSource.Factory = DefaultHttpDataSourceFactory("ExoplayerDemo")
        val cacheDataSourceFactory = CacheDataSourceFactory(cache, dataSourceFactory)
        val videoUri = Uri.parse(mp4Url)
        val mediaSource = ExtractorMediaSource.Factory(cacheDataSourceFactory).createMediaSource(videoUri)
        player.prepare(mediaSource)
        val audioAttributes: AudioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MOVIE)
            .build()
        player.setAudioAttributes(audioAttributes, true)
    }
    fun release() {
        player.release()
        cache.release()
    }
    fun playSwitch(play:Boolean){
        player.playWhenReady = play
    }
}
