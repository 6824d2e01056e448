/*
 * Wraps one ExoPlayer instance that is kept in the companion object and shared by all instances
 * and the static helpers. Construction builds the player from the given URIs, attaches it to the
 * PlayerView, and starts playback. It then registers a listener that keeps the activity in step:
 * it updates the title and notification, saves the last URI and position, and plays a counted
 * number of repeats. A controller visibility listener hides or shows the activity's overlays and
 * the navigation bar along with the controls. Reading player before the first PlayerClass is
 * constructed throws, because the property is lateinit.
 */
package com.brimelix.oneplayer

import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView

import java.util.ArrayList

class PlayerClass(
    var playerView: PlayerView,
    var context: ActivityPlayer,
    var videoUris: ArrayList<Uri>
    ) : Service(){

    companion object{
        /**
         * Each construction replaces this with a new player in initializePlayer. The companion
         * helpers always act on the most recent one.
         */
        lateinit var player: SimpleExoPlayer
        /**
         * Total number of plays wanted for the current item, counted in the STATE_ENDED branch. A
         * value of 0 means no counted repeating, and the value is reset to 0 once the series
         * finishes.
         */
        var repeatTimes = 0

        fun playToggle(){
            // This reads playWhenReady, not isPlaying, so a press while buffering pauses.
            player.playWhenReady = !player.playWhenReady
        }
        // Toggles between off and repeat-all; returns the mode that was active before.
        fun switchRepeatMode():Int{
            // The mode is captured before it changes so that the caller gets the previous mode
            // back.
            val cur = player.repeatMode
            when (cur){
                Player.REPEAT_MODE_ONE -> {
                    player.repeatMode = Player.REPEAT_MODE_OFF
                }

                Player.REPEAT_MODE_OFF -> {
                    player.repeatMode = Player.REPEAT_MODE_ALL
                }
                else -> {
                    player.repeatMode = Player.REPEAT_MODE_OFF
                }
            }
            return cur
        }
        fun getRepeatMode():Int{
            return  player.repeatMode
        }
    }

    /**
     * Index into the three-step cycle in aspectRatio: 0, then 1, then 2, then back to 0.
     */
    private var resizeMode = 0

    /**
     * initializePlayer must run first, because events reads PlayerClass.player and would throw on
     * an unset lateinit.
     */
    init {
        initializePlayer()
        events()
        // Only View.GONE hides the overlays. Any other visibility value takes the show branch.
        playerView.setControllerVisibilityListener(PlayerControlView.VisibilityListener {
            if (it == View.GONE) {
                val nameContainer: LinearLayout = this.context.findViewById(R.id.name_container)
                nameContainer.visibility = View.GONE
                val fav: LinearLayout = this.context.findViewById(R.id.fav_container)
                fav.visibility = View.GONE

                val ad = this.context.findViewById<TemplateView>(R.id.ads_small_player)
                ad.visibility = View.GONE
                // API 30 and above use setDecorFitsSystemWindows and the insets controller. Older
                // versions fall back to the system UI visibility flags.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    this.context.window.setDecorFitsSystemWindows(false)
                    this.context.window.insetsController?.let {
                        it.hide(WindowInsets.Type.navigationBars())
                        it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                }else{
                    this.context.window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                }
            } else {
                val nameContainer: LinearLayout = this.context.findViewById(R.id.name_container)
                nameContainer.visibility = View.VISIBLE
                // Orientation is read again on every show, so rotating the device changes whether
                // the ad appears on the next show.
                val orientation: Int = this.context.resources.configuration.orientation
                // The small ad is shown only in portrait and only for Play installs.
                if (orientation == Configuration.ORIENTATION_PORTRAIT && Extensions().isInstalledViaGooglePlay(this.context)) {
                    val ad = this.context.findViewById<TemplateView>(R.id.ads_small_player)
                    ad.visibility = View.VISIBLE
                }
                val fav: LinearLayout = this.context.findViewById(R.id.fav_container)
                fav.visibility = View.VISIBLE

            }
        })
    }
    private fun events(){
        val player = PlayerClass.player
        // The closure captures this counter, so it survives across endings. It starts at 1 because
        // the first play counts as one.
        var repeated = 1
        player.addListener(object : Player.EventListener {
            var show = true

            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> {
                        show = false
                    }
                    Player.STATE_READY -> {
                        show = true
                    }
                    Player.STATE_ENDED -> {
                        // The class's seekTo also sets playWhenReady to true, so the next line is
                        // needed to leave the player paused.
                        this@PlayerClass.seekTo(0)
                        player.playWhenReady = false

                        // Example with repeatTimes = 3: the first end shows "Repeated: 1" and
                        // replays. The second end shows "Repeated: 2" and replays. At the third
                        // end, 3 > 3 is false, so both counters reset, for three plays in all.
                        if (repeatTimes != 0 && repeatTimes > repeated) {
                            Toast.makeText(context, "Repeated: " + repeated++, Toast.LENGTH_SHORT)
                                .show()
                            this@PlayerClass.seekTo(0)
                            player.playWhenReady = true
                        } else {
                            repeated = 1;
                            repeatTimes = 0;
                        }

                    }
                }
                super.onPlaybackStateChanged(state)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Every play or pause transition cancels the activity's timer.
                context.abortTimer()
                playerView.keepScreenOn = isPlaying

                // loop2 stays for REPEAT_MODE_ALL, since neither when block has a branch for it.
                var loopIcon = R.drawable.loop2
                if (!isPlaying) {
                    try {
                        when (getRepeatMode()) {
                            Player.REPEAT_MODE_OFF -> {
                                loopIcon = R.drawable.loop
                            }
                            Player.REPEAT_MODE_ONE -> {
                                loopIcon = R.drawable.repeat_one
                            }
                        }
                        context.mediaNotification(R.drawable.play_noti, loopIcon)
                    }catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The position is read here, before the thread starts, so the background
                    // thread only writes preferences and never touches the player.
                    val position = player.currentPosition
                    Thread {
                        val uri = context.videoUri
                        // The URI is stored as its string form. The position goes into the same
                        // "last_play" preference group.
                        Extensions().sharedPreference(context, "$uri", "last_play", "last_uri", 0)
                        Extensions().sharedPreference(
                            context,
                            position,
                            "last_play",
                            "last_position",
                            4
                        )

                    }.start()

                } else {
                    try {
                        when (getRepeatMode()) {
                            Player.REPEAT_MODE_OFF -> {
                                loopIcon = R.drawable.loop
                            }
                            Player.REPEAT_MODE_ONE -> {
                                loopIcon = R.drawable.repeat_one
                            }
                        }
                        context.mediaNotification(R.drawable.pause_noti, loopIcon)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                super.onIsPlayingChanged(isPlaying)
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {

                // A null item is skipped. A non-null item with no playbackProperties throws on the
                // !! assertions.
                if (mediaItem != null) {
                    val name = Extensions().fileName(context.contentResolver, mediaItem.playbackProperties!!.uri)
                    val nameView: TextView = context.findViewById(R.id.controller_name)
                    nameView.text = name
                    context.videoName = name

                    context.videoUri = mediaItem.playbackProperties!!.uri
                }

                super.onMediaItemTransition(mediaItem, reason)
            }
            // Any playback error shows its message and ends the activity's task.
            override fun onPlayerError(error: ExoPlaybackException) {
                Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show()
                context.finishAndRemoveTask()
                super.onPlayerError(error)
            }

        })
    }

    fun log(message: Any){
        Log.e("ByteTime", message.toString())
    }

    private fun initializePlayer(){
        // The new player is assigned to the companion property, so the static helpers and events
        // see it.
        player = SimpleExoPlayer.Builder(context).build()
        playerView.player = player
        // The URIs are queued in list order, which sets the playlist order.
        for (uri in this.videoUris){
            player.addMediaItem(MediaItem.fromUri(uri))
        }
        player.prepare()
        playerView.keepScreenOn = true
        player.playWhenReady = true

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MOVIE)
            .build()
        // Passing true lets the player handle audio focus itself.
        player.setAudioAttributes(audioAttributes, true)

    }
    /**
     * Replaces the whole queue with the given list, in order, and sets playback to resume.
     */
    fun newUri(videoUri: ArrayList<Uri>){
        player.clearMediaItems()
        for(uri in videoUri){
            player.addMediaItem(MediaItem.fromUri(uri))
        }
        player.playWhenReady = true
        playerView.keepScreenOn = true
    }


    /**
     * Seeks relative to the current position; a negative value seeks backward. For example, a
     * position of 10000 ms with -5000 seeks to 5000 ms. Unlike seekTo, this leaves playWhenReady
     * unchanged.
     */
    fun increment(incrementTime: Long){
        player.seekTo(player.currentPosition + incrementTime)
    }
    /**
     * Every call resumes playback, including the calls made from the STATE_ENDED handling.
     */
    fun seekTo(timeToSeek: Long){
        player.seekTo(timeToSeek)
        player.playWhenReady = true
    }

    fun setSpeed(speed: Float) {
        player.playbackParameters = PlaybackParameters(speed)
    }
    fun playSwitch(play: Boolean){
        player.playWhenReady = play
    }
    fun setRepeatMode(mode: Int){
        player.repeatMode = mode
    }
    /**
     * isPlaying is false while paused and also while buffering, even if playWhenReady is true.
     */
    fun getState(): Boolean{
        return player.isPlaying
    }
    fun release(){
         player.release()
    }

    /**
     * Cycles 0 to FILL, 1 to ZOOM and 2 to FIT. The label names the mode just applied, while the
     * icon shows a different mode. For example, at state 0 the label becomes "Fill", the icon is
     * abc_aspect_zoom and the state moves to 1.
     */
    fun aspectRatio(){
        val txt: String
        when (this.resizeMode) {
            2 -> {
                this.context.aspectRatio.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.abc_aspect_ratio,
                    0,
                    0,
                    0
                )
                txt = "Fit"
                this.resizeMode = 0
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
            0 -> {
                this.context.aspectRatio.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.abc_aspect_zoom,
                    0,
                    0,
                    0
                )
                txt = "Fill"
                this.resizeMode += 1
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            1 -> {
                this.context.aspectRatio.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.abc_aspect_fit,
                    0,
                    0,
                    0
                )
                txt = "Zoom"
                this.resizeMode += 1
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            }
            else -> txt = ""
        }
        this.context.aspectRatio.text = txt
    }


    /**
     * Builds the current play or pause notification, with the icon for the current repeat mode,
     * and promotes the service to the foreground with ID 111. START_NOT_STICKY means the system
     * does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val isPlaying = this.getState()
        try {
            val loopIcon = when (getRepeatMode()) {
                Player.REPEAT_MODE_OFF -> {
                    R.drawable.loop
                }
                Player.REPEAT_MODE_ONE -> {
                    R.drawable.repeat_one
                }
                else ->{
                    R.drawable.loop2
                }
            }
            startForeground(
                111, if (isPlaying) {
                    this.context.mediaNotification(R.drawable.pause_noti, loopIcon)
                } else {
                    this.context.mediaNotification(R.drawable.play_noti, loopIcon)
                }
            )
        }catch (e: Exception){
            e.printStackTrace()
        }
        return START_NOT_STICKY
    }

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

}
