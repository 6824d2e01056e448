/*
 * Runs a full-screen video player screen. onCreate turns the launching intent into videoUriList: a
 * viewed file or content URI, a shared stream, or this app's own list with title and start
 * position. It then hands that list to a PlayerClass, links a media session to PlayerClass.player,
 * and restores the repeat mode and notch choice from shared preferences. back(View) is the one
 * click handler for the controller views and dispatches on view id to rotation, looping, mute,
 * favourites, snapshots, a settings sheet, group invites, PIP and background play. Volume keys
 * drive the activity's own slider through a mirrored level. Leaving PIP can post a media
 * notification with id 1, which onResume cancels and onDestroy also cancels unless background play
 * is on.
 */
package com.brimelix.oneplayer

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.Chronometer
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.brimelix.oneplayer.exrtas.AppNotification
import com.brimelix.oneplayer.exrtas.HeadSetPlug
import com.brimelix.oneplayer.exrtas.ModelVideo
import com.brimelix.oneplayer.exrtas.NextVideoAdapter
import com.brimelix.oneplayer.exrtas.NotificationReceiver
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Most state lives in these fields, but the player, its repeat mode, repeatTimes and playToggle
 * are reached through the PlayerClass name itself, so they are shared rather than owned by one
 * PlayerClass instance.
 */
class ActivityPlayer : AppCompatActivity() {

    val extensions = Extensions()
    /**
     * Mirror of the STREAM_MUSIC level for the on-screen slider. onPostResume resyncs it from
     * AudioManager, and the key handlers move it by increment, keeping it between 0 and the stream
     * maximum.
     */
    var currentVol = 0
    /**
     * Level saved when the mute button silences the stream; 0 means nothing is saved, and unmuting
     * then uses one step.
     */
    private var rememberVol = 0
    /**
     * Current video, set by onCreate, onNewIntent or playNext. It stays unset when the in-app
     * intent carries no URI list, which is why onCreate checks isInitialized before reading it.
     */
    lateinit var videoUri: Uri
    /**
     * Timer whose running state is shown by the fixTimer view; cancelAllTimer and abortTimer stop
     * it and hide that view together.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * Interstitial reloaded in onResume when it is missing or not loaded, and shown when
     * background play is switched on.
     */
    private var fullPageAd: InterstitialAd? = null
    /**
     * Timer paired with the chronometer view; onDestroy cancels it and stops and hides the
     * chronometer.
     */
    var sleepTimer: CountDownTimer? = null
    var audioManager: AudioManager? = null
    private lateinit var mediaSession: MediaSessionCompat
    private var showNotch = false
    lateinit var playerClass: PlayerClass
    /**
     * Start position passed by the in-app launcher; -1 means none. onPostResume seeks to it once
     * and then sets it back to -1.
     */
    private var lastPostion = -1L
    private var videoId:Long = 0
    /**
     * Playback list handed to PlayerClass; for in-app launches videoUri is its element at index 0.
     */
    var videoUriList = ArrayList<Uri>()
    private var isVideoFav = false
    var videoName = ""
    /**
     * Holds Player.REPEAT_MODE_OFF, REPEAT_MODE_ONE or REPEAT_MODE_ALL once onCreate has read the
     * saved value; -1 only before that.
     */
    private var repeatable = -1
    var brightnessValue: Float = 0.0f
    lateinit var aspectRatio:TextView
    /**
     * Playback speed step handed to extensions.setPlayback; 2 is the value that onNewIntent and a
     * tap on the speed text go back to.
     */
    private var seekbarProgress = 2
    var listAdapter: NextVideoAdapter? = null
    lateinit var notificationManager: NotificationManagerCompat
    /**
     * When true, onDestroy leaves notification 1 and the media session in place.
     */
    var backgroundMode = false
    /**
     * Cleared by checkPIPPermission when the system did not actually enter PIP; the pip button
     * then only shows a not-supported toast.
     */
    private var isPIPModeeEnabled = true
    /**
     * Comma-separated favourite URIs as stored under fav/uri, holding the string no when the list
     * is empty. isFavVideo reloads it and the favourite button edits it, so it must be loaded
     * before that button is used.
     */
    private lateinit var all: String
    var isInPipMode: Boolean = false
    /**
     * Receiver for headset plug and media button broadcasts; it is registered in onCreate and must
     * be unregistered in onDestroy.
     */
    private val headSetPlug = HeadSetPlug()



    /**
     * Order matters here: the intent must fill videoUriList before PlayerClass is created, and the
     * receiver registered below is paired with unregisterReceiver in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        val adView: TemplateView = findViewById(R.id.ads_small_player)
        extensions.showAds(this, adView)
        notificationManager = NotificationManagerCompat.from(this)
        // Stores this activity in NotificationReceiver's shared field before mediaNotification can
        // build any notification whose buttons broadcast to that receiver.
        NotificationReceiver.activity = this
        window.apply {
            // From Android 11 the window draws behind the system bars; older versions hide the
            // navigation bar with sticky immersive flags instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                setDecorFitsSystemWindows(false)
            } else {
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }

        // Three launch sources: ACTION_VIEW from other apps, ACTION_SEND with a stream extra, or
        // this app's own launch with videoId, lastPosition, videoTitle and a uri list. Each path
        // sets videoUri and puts it in videoUriList.
        if (intent.action == Intent.ACTION_VIEW) {
            val tempUri = intent.data!!
            // A file URI is turned into a content URI through getVideoContentUri before use; the
            // !! throws if none comes back.
            if (intent.scheme == "file") {
                Toast.makeText(this, "processing", Toast.LENGTH_SHORT).show()
                videoUri = extensions.getVideoContentUri(this, File(tempUri.path!!))!!
                videoName = extensions.fileName(contentResolver, videoUri)
                videoUriList.add(videoUri)
            } else {
                videoUri = tempUri
                videoName = extensions.fileName(contentResolver, videoUri)
                videoUriList.add(videoUri)
            }
        } else if (intent.action == Intent.ACTION_SEND) {
            // The stream extra must be a Uri: as? gives null for anything else, and !! then
            // throws.
            videoUri = (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)!!
            videoName = extensions.fileName(contentResolver, videoUri)
            videoUriList.add(videoUri)
        } else {
            videoId = intent.extras!!.getLong("videoId",-1L)
            lastPostion = intent.extras!!.getLong("lastPosition",-1L)
            // getStringExtra gives null when no title was sent, and toString on that null yields
            // the four-letter string null, which the title code below tests for.
            videoName = (intent.getStringExtra("videoTitle") as String?).toString()
            try {
                // A missing uri extra makes !! throw and an empty list fails at index 0; the catch
                // handles both.
                videoUriList = intent.getParcelableArrayListExtra("uri")!!
                videoUri = videoUriList[0]
            } catch (e: Exception) {
                // finish() does not end onCreate: the rest still runs with an empty videoUriList,
                // so PlayerClass is not created and videoUri stays unset.
                Toast.makeText(this,"Error!",Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        // PlayerClass exists only for a non-empty list, so later code guards playerClass with
        // isInitialized.
        if (videoUriList.isNotEmpty()) {
            playerClass = PlayerClass(findViewById(R.id.playerView), this, videoUriList)
            playerClass.playSwitch(true)
            // PlayerClass is also started as a foreground service, and onDestroy stops it again.
            ContextCompat.startForegroundService(this, Intent(this, PlayerClass::class.java))
        }
        // Title choice: a real title is shown as given. The string null falls back to the file
        // name of videoUri; when videoUri was never set, the activity finishes and a placeholder
        // text fills the view.
        findViewById<TextView>(R.id.controller_name).text = if (videoName == "null") {
            if (!this::videoUri.isInitialized) {
                finish()
                "///"
            } else extensions.fileName(contentResolver, videoUri)
        } else {
            videoName
        }
        audioManager = applicationContext.getSystemService(AUDIO_SERVICE) as AudioManager
        brightnessValue = extensions.readSharedPreference(this,"brightnessLevel","brightness",1) as Float

        // Repeat mode settings
        repeatable = extensions.readSharedPreference(this,"mediaControls","repeatable", 3) as Int
        // The mode is applied only when a player exists, but the looper icon below is set either
        // way from the stored mode.
        if (this::playerClass.isInitialized)
            playerClass.setRepeatMode(repeatable)
        // Each repeat mode has its own looper icon; onResume repeats this mapping and back cycles
        // through it.
        when(repeatable){
            Player.REPEAT_MODE_OFF ->{
                findViewById<ImageView>(R.id.looper).setImageResource(R.drawable.loop)
            }
            Player.REPEAT_MODE_ONE ->{
                findViewById<ImageView>(R.id.looper).setImageResource(R.drawable.repeat_one)
            }
            Player.REPEAT_MODE_ALL ->{
                findViewById<ImageView>(R.id.looper).setImageResource(R.drawable.loop2)
            }
        }

        // Notch visibility settings
        window.attributes.apply {
            // FLAG_TRANSLUCENT_STATUS is added whether or not showNotch is set, so the layout
            // always extends under the status bar.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            showNotch = extensions.readSharedPreference(this@ActivityPlayer,"mediaControls","showNotch", 2) as Boolean
            // SHORT_EDGES lets the video fill the display cutout and NEVER keeps it out of that
            // area. Both modes need Android 9, and older versions keep the default.
            if (showNotch) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
                }
            }
        }
        touchListeners()

        // Background playback settings
        if (backgroundMode) {
            findViewById<TextView>(R.id.flip_to_back).setCompoundDrawablesWithIntrinsicBounds(R.drawable.flip_to_front,0,0,0)
        } else {
            findViewById<TextView>(R.id.flip_to_back).setCompoundDrawablesWithIntrinsicBounds(R.drawable.flip_to_back,0,0,0)
        }
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver can get the current plug
        // state right at registration; the flag is reset before that happens.
        HeadSetPlug.actionOnFirstComplete = false
        val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        filter.addAction(Intent.ACTION_MEDIA_BUTTON)
        registerReceiver(headSetPlug,filter)

        // MediaSessionConnector forwards the session's transport controls to PlayerClass.player.
        // The session token is also given to the MediaStyle notification in mediaNotification.
        mediaSession = MediaSessionCompat(this, "exo-player")
        val mediaSessionConnector = MediaSessionConnector(mediaSession)
        mediaSessionConnector.setPlayer(PlayerClass.player)
        mediaSession.isActive = true

        //Populating next video recyclerview
        findViewById<RecyclerView>(R.id.next_recycler).layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)
        // The adapter shows the shared Extensions.exlist. When that list is empty, loadVideos runs
        // only if checkAndRequest returns true for the storage permission, which is asked with
        // request code 12.
        listAdapter = NextVideoAdapter(Extensions.exlist,this)
        findViewById<RecyclerView>(R.id.next_recycler).adapter = listAdapter
        if (Extensions.exlist.isEmpty() && extensions.checkAndRequest(this, Manifest.permission.READ_EXTERNAL_STORAGE,12)) {
            loadVideos()
        }

    }


    /**
     * Step by which the key handlers move currentVol; onPostResume sets it to 1 again.
     */
    var increment = 1
    /**
     * Volume keys are consumed here, so the system volume panel does not appear. adjustVolume with
     * flags 0 changes the level while the activity shows its own slider.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                findViewById<ImageView>(R.id.sliderImage).setImageResource(R.drawable.volume)
                findViewById<ProgressBar>(R.id.progressBar).max = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                audioManager!!.adjustVolume(AudioManager.ADJUST_RAISE, 0)
                // currentVol stays within 0 to the stream maximum. For example, with a maximum of
                // 15 and currentVol at 15, a press still calls adjustVolume but the mirror stays
                // at 15.
                if (currentVol < findViewById<ProgressBar>(R.id.progressBar).max)
                    currentVol += increment
                findViewById<LinearLayout>(R.id.sliderContainer).visibility = VISIBLE
                findViewById<ProgressBar>(R.id.progressBar).progress = currentVol
                return true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN ->{
                findViewById<ImageView>(R.id.sliderImage).setImageResource(R.drawable.volume)
                findViewById<ProgressBar>(R.id.progressBar).max = audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                audioManager!!.adjustVolume(AudioManager.ADJUST_LOWER, 0)
                if (currentVol > 0)
                    currentVol -= increment
                findViewById<LinearLayout>(R.id.sliderContainer).visibility = VISIBLE
                findViewById<ProgressBar>(R.id.progressBar).progress = currentVol
                return true
            }
            KeyEvent.KEYCODE_POWER -> {
                Toast.makeText(this,"lock is pressed",Toast.LENGTH_SHORT).show()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Releasing a volume key hides the slider with a fade-out and sets the mute icon from
     * currentVol; releasing the headset hook toggles playback through PlayerClass.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP ->{
                if (currentVol > 0) findViewById<ImageView>(R.id.muter).setImageResource(R.drawable.volume)
                findViewById<ImageView>(R.id.sliderImage).setImageResource(R.drawable.volume)
                if (findViewById<LinearLayout>(R.id.sliderContainer).visibility == VISIBLE){
                    val animation = AnimationUtils.loadAnimation(this,R.anim.fadeout)
                    findViewById<LinearLayout>(R.id.sliderContainer).visibility = GONE
                    findViewById<LinearLayout>(R.id.sliderContainer).startAnimation(animation)
                }
                return true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                findViewById<ImageView>(R.id.sliderImage).setImageResource(R.drawable.volume)
                if (findViewById<LinearLayout>(R.id.sliderContainer).visibility == VISIBLE){
                    val animation = AnimationUtils.loadAnimation(this,R.anim.fadeout)
                    findViewById<LinearLayout>(R.id.sliderContainer).visibility = GONE
                    findViewById<LinearLayout>(R.id.sliderContainer).startAnimation(animation)
                }
                if (currentVol == 0) findViewById<ImageView>(R.id.muter).setImageResource(R.drawable.mute)
                return true
            }
            KeyEvent.KEYCODE_POWER -> {
                Toast.makeText(this,"lock is released",Toast.LENGTH_SHORT).show()
                return true
            }
            KeyEvent.KEYCODE_HEADSETHOOK ->{
                PlayerClass.playToggle()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }


    /**
     * A new intent reuses this activity. Speed goes back to step 2 and the timers are stopped
     * first, even for the resume and PIP cases that return early.
     */
    override fun onNewIntent(intent: Intent?) {
        seekbarProgress = 2
        playerClass.setSpeed(1f)
        cancelAllTimer()
        abortTimer()

        // isResume only brings the screen back, and isPip only switches to picture-in-picture;
        // neither replaces the playing list.
        if (intent!!.getBooleanExtra("isResume",false)) {
            return
        } else if (intent.getBooleanExtra("isPip", false)) {
            enterPIPMode()
            return
        }
        // Otherwise the list is rebuilt from the intent using the same three sources as onCreate
        // and given to the existing player through newUri.
        videoUriList.clear()
        findViewById<TemplateView>(R.id.ads_small_player).also { extensions.showAds(this, it) }
        if (intent.action == Intent.ACTION_VIEW) {
            val tempUri = intent.data!!
            if (intent.scheme == "file") {
                Toast.makeText(this, "processing", Toast.LENGTH_SHORT).show()
                videoUri = extensions.getVideoContentUri(this, File(tempUri.path!!))!!
                videoName = extensions.fileName(contentResolver, videoUri)
                videoUriList.add(videoUri)
            } else {
                videoUri = tempUri
                videoName = extensions.fileName(contentResolver, videoUri)
                videoUriList.add(tempUri)
            }
        } else if (intent.action == Intent.ACTION_SEND) {
            videoUri = (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)!!
            videoName = extensions.fileName(contentResolver, videoUri)
            videoUriList.add(videoUri)
        } else {
            videoId = intent.extras!!.getLong("videoId",-1L)
            lastPostion = intent.extras!!.getLong("lastPosition",-1L)
            videoName = (intent.getStringExtra("videoTitle") as String?).toString()
            videoUriList = intent.getParcelableArrayListExtra("uri")!!
            videoUri = videoUriList[0]
        }

        playerClass.newUri(videoUriList)
        findViewById<TextView>(R.id.controller_name).text = if (videoName == "null")
            extensions.fileName(contentResolver, videoUri)
        else videoName

        playerClass.playSwitch(true)
        // Refreshes the favourite icon and the all string for the new videoUri.
        isFavVideo()
        super.onNewIntent(intent)
    }

    // Showing PIP notification
    fun mediaNotification(play: Int,loop:Int): Notification {
        var totalTime = ""
        // When this method is called on the main thread, runOnUiThread runs the block at once, so
        // totalTime is filled before it is used below.
        runOnUiThread {
            val duration = PlayerClass.player.duration
            totalTime = extensions.durationFormat(duration.toInt())
        }

        // A frame of the video is scaled to a 96 by 96 large icon; OPTIONS_RECYCLE_INPUT lets
        // ThumbnailUtils recycle the full-size frame after scaling.
        val mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(this,videoUri)
        val thumbnail = ThumbnailUtils.extractThumbnail(
            mediaMetadataRetriever.frameAtTime, 96, 96, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
        mediaMetadataRetriever.release()

        // Play action
        val resumeIntent = Intent(this, NotificationReceiver::class.java).setAction("play")
        // All five broadcasts use request code 0 but stay separate PendingIntents because their
        // actions differ. From Android 12 a mutability flag must be given, hence FLAG_MUTABLE on
        // that branch.
        val resumePendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(this,  0, resumeIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
        else {
            PendingIntent.getBroadcast(this, 0, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT) }

        // Loop
        val loopIntent = Intent(this, NotificationReceiver::class.java).setAction("loop")
        val loopPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(this,  0, loopIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
        else {
            PendingIntent.getBroadcast(this, 0, loopIntent, PendingIntent.FLAG_UPDATE_CURRENT) }

        // On clicking notification
        val contentIntent = Intent(this, NotificationReceiver::class.java).setAction("resume")
        val contentPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(this,  0, contentIntent, PendingIntent.FLAG_MUTABLE) }
        else {
            PendingIntent.getBroadcast(this, 0, contentIntent, 0) }

        // On clicking PIP button
        val pipIntent = Intent(this, NotificationReceiver::class.java).setAction("pip")
        val pipPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(this, 0, pipIntent, PendingIntent.FLAG_MUTABLE) }
        else {
            PendingIntent.getBroadcast(this, 0, pipIntent,0) }

        // On cancelling or swiping notification
        val finishIntent = Intent(this, NotificationReceiver::class.java).setAction("finish")
        val finishPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(this, 0, finishIntent, PendingIntent.FLAG_MUTABLE) }
        else {
            PendingIntent.getBroadcast(this, 0, finishIntent,0) }

        // Actions are added in the order Cancel, Play, Loop, pip, so
        // setShowActionsInCompactView(0, 1) keeps Cancel and Play in the collapsed view. Swiping
        // the notification away sends the same finish broadcast as Cancel.
        val notification = NotificationCompat.Builder(this, AppNotification.CHANNEL_ID)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSmallIcon(R.drawable.myfinal)
            .addAction(R.drawable.abc_cancel, "Cancel", finishPendingIntent)
            .addAction(play, "Play", resumePendingIntent)
            .addAction(loop, "Loop", loopPendingIntent)
            .addAction(R.drawable.abc_pip, "pip", pipPendingIntent)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1)
                    .setMediaSession(mediaSession.sessionToken)
            )
            .setNotificationSilent()
            .setContentTitle(videoName)
            .setContentText(totalTime)
            .setOnlyAlertOnce(true)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(contentPendingIntent)
            .setLargeIcon(thumbnail)
            .setOngoing(true)
            .setDeleteIntent(finishPendingIntent)

        val notic = notification.build()
        notificationManager.notify(1, notification.build())
        return notic
    }


    // Aborting Timer
    fun abortTimer() {
        if (countDownTimer != null) {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                if (!playerClass.getState()) {
                    countDownTimer?.cancel()
                    findViewById<TextView>(R.id.fixTimer).visibility = GONE
                }
            }, 500)
        }
    }

    /**
     * Unlike abortTimer, this cancels at once without looking at the player.
     */
    private fun cancelAllTimer() {
        if (countDownTimer != null) {
            countDownTimer?.cancel()
            findViewById<TextView>(R.id.fixTimer).visibility = GONE
        }
    }

    @SuppressLint("ClickableViewAccessibility", "UseSwitchCompatOrMaterialCode", "SourceLockedOrientationActivity")
    fun back(v: View) {
        when(v.id){
            // Toggles between sensor landscape and portrait. The small ad is hidden in landscape
            // and shown in portrait only when isInstalledViaGooglePlay is true, and the next-video
            // list scrolls back to Extensions.exPosition.
            R.id.rotation ->{
                requestedOrientation =
                    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        findViewById<TemplateView>(R.id.ads_small_player).visibility = GONE
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    } else{
                        if (extensions.isInstalledViaGooglePlay(this))
                            findViewById<TemplateView>(R.id.ads_small_player).visibility = VISIBLE
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                findViewById<RecyclerView>(R.id.next_recycler).scrollToPosition(Extensions.exPosition)
            }
            R.id.looper ->{
                // Cycles OFF to ALL to ONE and back to OFF; the new mode is saved under
                // mediaControls/repeatable and applied to the player. playSwitch(true) is called
                // only when entering ALL or ONE.
                when(repeatable){
                    Player.REPEAT_MODE_OFF ->{
                        findViewById<ImageView>(R.id.looper).setImageResource(R.drawable.loop2)
                        repeatable = Player.REPEAT_MODE_ALL
                        playerClass.playSwitch(true)
                        Toast.makeText(this, "Repeat Mode All", Toast.LENGTH_SHORT).show()
                    }
                    Player.REPEAT_MODE_ALL ->{
                        findViewById<ImageView>(R.id.looper).setImageResource(R.drawable.repeat_one)
                        repeatable = Player.REPEAT_MODE_ONE
                        playerClass.playSwitch(true)
                        Toast.makeText(this, "Repeat Mode One", Toast.LENGTH_SHORT).show()
                    }
                    Player.REPEAT_MODE_ONE ->{
                        repeatable = Player.REPEAT_MODE_OFF
                        findViewById<ImageView>(R.id.looper).setImageResource(R.drawable.loop)
                        Toast.makeText(this, "Repeat Mode OFF", Toast.LENGTH_SHORT).show()
                    }
                }
                extensions.sharedPreference(this,repeatable,"mediaControls","repeatable",3)
                playerClass.setRepeatMode(repeatable)
            }
            R.id.back -> {
                // Brings MainActivity up with CLEAR_TOP and NEW_TASK, then moves this task to the
                // back instead of finishing, so the player activity stays alive.
                startActivity(
                    Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                moveTaskToBack(true)

            }
            R.id.aspect_ratio ->{
                // The aspectRatio field is assigned only here, just before
                // playerClass.aspectRatio() runs.
                aspectRatio = findViewById(R.id.aspect_ratio)
                playerClass.aspectRatio()
            }
            R.id.muter -> {
                // A zero volume is treated as muted, and tapping restores the remembered level. If
                // the volume was never muted here, nothing is kept and the stream goes up one step.
                if (audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    if (rememberVol == 0) rememberVol = increment
                    audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC,rememberVol,0)
                    currentVol = rememberVol
                    findViewById<ImageView>(R.id.muter).setImageResource(R.drawable.volume)
                } else {
                        // Remember the volume before muting so it can be restored
                        rememberVol = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC)!!
                        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC,0,0)
                        currentVol = 0
                        findViewById<ImageView>(R.id.muter).setImageResource(R.drawable.mute)
                }
            }
            R.id.isFav ->{
                // Removal path. A lone entry has no comma, so the stored list becomes no; for
                // example, removing a from a stores no and leaves all empty. Lists with commas
                // follow the steps below.
                if (isVideoFav) {
                    if (!all.contains(",",ignoreCase = true) && all.contains("$videoUri")){
                        all = all.replace(videoUri.toString(),"")
                        extensions.sharedPreference(this,"no","fav","uri",0)
                    }else{
                        // First "uri," is removed, which covers an entry at the start or middle.
                        // If the string still ends in ",uri" it was the last entry, so that is
                        // removed next. For example, removing b from "a,b" leaves "a".
                        all = all.replace("$videoUri,","")
                        extensions.sharedPreference(this,all,"fav","uri",0)
                    }
                    if (all.endsWith(",$videoUri")) {
                        all = all.removeSuffix(",$videoUri")
                        extensions.sharedPreference(this,all,"fav","uri",0)
                    }
                    Toast.makeText(this, "Removed from Favourite", Toast.LENGTH_SHORT).show()
                    findViewById<ImageView>(R.id.isFav).setImageResource(R.drawable.favorite)
                    isVideoFav = false
                } else {
                    // Adding puts the URI at the front, so with all = a, adding b stores b,a; when
                    // all is no, the URI alone is stored. The all field itself is reloaded by
                    // isFavVideo on the next resume, new intent or playNext.
                    isVideoFav = true
                    findViewById<ImageView>(R.id.isFav).setImageResource(R.drawable.favourite_filled)
                    Toast.makeText(this,"Added to favourite",Toast.LENGTH_SHORT).show()
                    if (all == "no") {
                        extensions.sharedPreference(this, "$videoUri", "fav", "uri", 0)
                    }else {
                        extensions.sharedPreference(this, "${videoUri},${all}", "fav", "uri", 0)
                    }
                }
            }
            R.id.snap_taker ->{
                // The PlayerView must render through a TextureView, or this cast throws; getBitmap
                // returns the current frame of that view or null.
                val videoBitmap = findViewById<PlayerView>(R.id.playerView).videoSurfaceView as TextureView
                val snapShot = videoBitmap.bitmap
                findViewById<ImageView>(R.id.snapshot).setImageBitmap(snapShot)
                val anim = AnimationUtils.loadAnimation(this,R.anim.zoomout)
                findViewById<ImageView>(R.id.snapshot).visibility = VISIBLE
                findViewById<ImageView>(R.id.snapshot).startAnimation(anim)
                // The snapshot is saved to the gallery only after the zoom-out animation ends, and
                // only if TextureView gave a bitmap.
                anim.setAnimationListener(object :Animation.AnimationListener{
                    override fun onAnimationStart(animation: Animation?) { }
                    override fun onAnimationEnd(animation: Animation?) {
                        findViewById<ImageView>(R.id.snapshot).visibility = GONE
                        snapShot?.let { extensions.saveToGallery(this@ActivityPlayer, it,"one player") }
                    }
                    override fun onAnimationRepeat(animation: Animation?) { }
                })
            }
            R.id.additional ->{
                // The settings sheet is built fresh on each tap. Every listener below closes over
                // views in this sheet and writes back into activity fields.
                val bottomSheetAdd = BottomSheetDialog(this)
                val sheetViewP = layoutInflater.inflate(R.layout.adv_setting_panel,findViewById<ConstraintLayout>(R.id.adv_parent))
                bottomSheetAdd.setContentView(sheetViewP)
                bottomSheetAdd.show()

                // Audio Playback
                val seekbar = sheetViewP.findViewById<SeekBar>(R.id.play_progress)
                val textProgress = sheetViewP.findViewById<TextView>(R.id.text_progress)
                val add = sheetViewP.findViewById<ImageView>(R.id.progress_add)
                val remove = sheetViewP.findViewById<ImageView>(R.id.progress_remove)
                // seekbarProgress lasts between sheets, so the sheet opens at the last chosen
                // speed step and applies it again through setPlayback.
                seekbar.progress = seekbarProgress
                extensions.setPlayback(seekbarProgress,playerClass,textProgress)
                // Plus and minus move one step and set the seek bar; when that changes its value,
                // onProgressChanged below also fires with the same step.
                add.setOnClickListener {
                    seekbarProgress +=1
                    extensions.setPlayback(seekbarProgress,playerClass,textProgress)
                    seekbar.progress = seekbarProgress
                }
                remove.setOnClickListener {
                    seekbarProgress -=1
                    extensions.setPlayback(seekbarProgress,playerClass,textProgress)
                    seekbar.progress = seekbarProgress
                }
                seekbar.progress = seekbarProgress
                // Tapping the speed text resets the bar and the speed to step 2.
                textProgress.setOnClickListener {
                    seekbar.progress = 2
                    extensions.setPlayback(2,playerClass,textProgress)
                }
                seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                        seekbarProgress = progress
                        extensions.setPlayback(progress,playerClass,textProgress)
                    }
                    override fun onStartTrackingTouch(seekBar: SeekBar) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar) {}
                })

                // Repeat mode
                val repeatTimes = Ref.IntRef()
                val addTimes = sheetViewP.findViewById<ImageView>(R.id.repeat_add)
                val removeTimes = sheetViewP.findViewById<ImageView>(R.id.repeat_remove)
                val repeatNumber = sheetViewP.findViewById<EditText>(R.id.repeat_number)
                val repeatDone = sheetViewP.findViewById<ImageView>(R.id.repeat_done)
                addTimes.setOnClickListener(RepeatAddClickListener(repeatTimes,repeatNumber ))
                removeTimes.setOnClickListener(RepeatRemoveClickListener(repeatTimes,repeatNumber))
                repeatDone.setOnClickListener {
                    // An empty field returns without closing the sheet. A positive count goes to
                    // PlayerClass.repeatTimes, looping is turned off and playback restarts at 0. A
                    // zero or negative count shows a toast, and the sheet is then dismissed just
                    // as for a valid count.
                    if (repeatNumber.text.toString() != ""){
                        repeatTimes.element = repeatNumber.text.toString().toInt()
                        if (repeatTimes.element >0) {
                            PlayerClass.repeatTimes = repeatTimes.element
                            playerClass.setRepeatMode(Player.REPEAT_MODE_OFF)
                            findViewById<ImageView>(R.id.looper).setImageResource(R.drawable.loop)
                            repeatable = Player.REPEAT_MODE_OFF
                            playerClass.seekTo(0L)
                        } else
                            Toast.makeText(this,"Enter a valid number",Toast.LENGTH_SHORT).show()
                    } else return@setOnClickListener
                    bottomSheetAdd.dismiss()
                }


                // SLEEP TIMER
                val timerPicker = sheetViewP.findViewById<NumberPicker>(R.id.picker)
                val timerDone = sheetViewP.findViewById<ImageView>(R.id.timer_done)
                // The picker shows these minute labels by index. maxValue is the last index, 6
                // here, and SleepTimerDoneClickListener reads the label at the chosen index.
                val minuteLabels = arrayOf(
                    "30",
                    "45",
                    "60",
                    "15",
                    "10",
                    "5",
                    "1"
                )

                timerPicker.maxValue = minuteLabels.size - 1
                timerPicker.displayedValues = minuteLabels
                // The done listener gets the label array and the picker to read the choice, and
                // the sheet so it can dismiss it.
                timerDone.setOnClickListener(SleepTimerDoneClickListener(this,minuteLabels, timerPicker,bottomSheetAdd))


                // NOTCH SETTINGS
                val notchSwitch = sheetViewP.findViewById<SwitchCompat>(R.id.show_notch)
                // On Android 9 and later, the switch changes the live window attributes and saves
                // the choice under mediaControls/showNotch. Below that, the notch card is hidden
                // because the cutout modes do not exist there.
                notchSwitch.isChecked = showNotch
                window.run {
                    val params = attributes
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        notchSwitch.setOnCheckedChangeListener { _, b ->
                            showNotch = b
                            if (b) {
                                params.layoutInDisplayCutoutMode =
                                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                                // addFlags makes the window apply its attributes again, and that
                                // carries the changed cutout mode in params with it.
                                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                            } else {
                                params.layoutInDisplayCutoutMode =
                                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
                                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                            }
                            extensions.sharedPreference(
                                this@ActivityPlayer,
                                b,
                                "mediaControls",
                                "showNotch",
                                2
                            )
                        }
                    }else{
                        val notchCard = sheetViewP.findViewById<CardView>(R.id.notch_card)
                        notchCard.visibility = GONE
                    }
                }


                // FIX TIME FOR AB REPEAT
                val startTime = sheetViewP.findViewById<SeekBar>(R.id.startTime)
                val endTime = sheetViewP.findViewById<SeekBar>(R.id.endTime)
                val startShow = sheetViewP.findViewById<TextView>(R.id.startShow)
                val endShow = sheetViewP.findViewById<TextView>(R.id.endShow)
                val fixDone = sheetViewP.findViewById<ImageView>(R.id.fix_done)
                // Both bars are in milliseconds, from 0 to the duration. The start bar opens at
                // the current position and the end bar at the end, so the default A-B range runs
                // from here to the end of the video.
                val totalTime = PlayerClass.player.duration.toInt()
                val currTime = PlayerClass.player.currentPosition.toInt()
                val endTiming = extensions.durationFormat(totalTime)
                val startTiming = extensions.durationFormat(currTime)

                startTime.max = totalTime
                startTime.progress = currTime
                endTime.max = totalTime
                endTime.progress = totalTime
                startShow.text = startTiming
                endShow.text = endTiming

                // These listeners only update the labels; AbLoopDoneClickListener reads the chosen
                // range from the two bars when done is tapped.
                startTime.setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
                    override fun onProgressChanged(
                        seekBar: SeekBar?,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        val start = extensions.durationFormat(progress)
                        startShow.text = start
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

                })

                endTime.setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
                    override fun onProgressChanged(
                        seekBar: SeekBar?,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        val end = extensions.durationFormat(progress)
                        endShow.text = end
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

                })

                fixDone.setOnClickListener(AbLoopDoneClickListener(this, startTime,endTime,bottomSheetAdd))
            }
            R.id.invite -> {
                // The last uploaded URI and port are read from the last_upload preferences. port
                // is an ObjectRef so the upload listener and the second button share one value.
                val lastUri = extensions.readSharedPreference(this,"last_upload","lastUri",0) as String?
                val storedPort = extensions.readSharedPreference(this,"last_upload","port",0) as String?
                var port = Ref.ObjectRef<String>()
                val sheetView = layoutInflater.inflate(R.layout.invite_group,findViewById<CardView>(R.id.group_parent))
                val bottomSheet = BottomSheetDialog(this)
                bottomSheet.setContentView(sheetView)
                bottomSheet.show()
                val back = sheetView.findViewById<ImageView>(R.id.btm_back)
                val btn = sheetView.findViewById<Button>(R.id.upload)
                val localIp = sheetView.findViewById<TextView>(R.id.use_local)
                val upload2Btn = sheetView.findViewById<TextView>(R.id.upload2)
                val templateView = sheetView.findViewById<TemplateView>(R.id.templateView)
                extensions.showAds(this, templateView)

                back.setOnClickListener(SheetBackClickListener(bottomSheet))
                // Local hosting passes the URI to NsdHoster, then releases the player and removes
                // this task.
                localIp.setOnClickListener {
                    startActivity(Intent(this, NsdHoster::class.java).putExtra("Uri", videoUri))
                    bottomSheet.dismiss()
                    playerClass.release()
                    finishAndRemoveTask()
                }
                btn.setOnClickListener(GroupUploadClickListener(this,bottomSheet,lastUri,port,storedPort))
                upload2Btn.setOnClickListener {
                    bottomSheet.dismiss()
                    // For a video other than the last upload, the stored port is reused, or a new
                    // random 9-character one is made when the stored value is no. For the same
                    // video, the stored port is passed with isOld set. Both paths release the
                    // player before finishing.
                    if (lastUri != videoUri.toString()) {
                        if(storedPort=="no")
                            port.element = extensions.getRandomString(9)
                        else
                            port.element = storedPort!!
                        startActivity(Intent(this, GroupActivity::class.java).putExtra("Uri", videoUri)
                            .putExtra("port", port.element))
                        playerClass.release()
                        finish()
                    }else{
                        startActivity(Intent(this,GroupActivity::class.java).putExtra("Uri",videoUri).putExtra("port",storedPort).putExtra("isOld",true))
                        playerClass.release()
                        finish()
                    }
                }
            }
            R.id.pip -> {
                // PIP needs Android 7, the system feature, and isPIPModeeEnabled, which
                // checkPIPPermission clears after a refused attempt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && packageManager.hasSystemFeature(
                        PackageManager.FEATURE_PICTURE_IN_PICTURE) && isPIPModeeEnabled) enterPIPMode() else Toast.makeText(this, "Not Supported.", Toast.LENGTH_SHORT).show()
            }
            R.id.flip_to_back ->{
                // Switching on shows the interstitial if one is loaded and moves the task to the
                // back without stopping playback. Switching off only changes the flag, icon and
                // toast.
                if (!backgroundMode) {
                    findViewById<TextView>(R.id.flip_to_back)
                        .setCompoundDrawablesWithIntrinsicBounds(R.drawable.flip_to_front, 0, 0, 0)
                    backgroundMode = true
                    fullPageAd?.apply {
                        if (isLoaded) show()
                    }
                    Toast.makeText(this,"Background Play: Enabled",Toast.LENGTH_SHORT).show()
                    moveTaskToBack(false)
                }else{
                    findViewById<TextView>(R.id.flip_to_back)
                        .setCompoundDrawablesWithIntrinsicBounds(R.drawable.flip_to_back,0,0,0)
                    backgroundMode = false
                    Toast.makeText(this,"Background Play: Disabled",Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    override fun onDestroy() {

        // The sleep timer and its chronometer are stopped together before the receiver registered
        // in onCreate is removed.
        if (sleepTimer != null) {
            sleepTimer?.cancel()
            findViewById<Chronometer>(R.id.chronometer).stop()
            findViewById<Chronometer>(R.id.chronometer).visibility = GONE
        }
        cancelAllTimer()
        unregisterReceiver(headSetPlug)
        // In background mode the notification and its media session are kept after the activity
        // is destroyed, so playback can still be controlled.
        if (!backgroundMode) {
            notificationManager.cancel(1)
            mediaSession.release()
        }
        // A failure of stopService is ignored so that super.onDestroy still runs.
        try {
            stopService(Intent(this, PlayerClass::class.java))
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    /**
     * Repeat mode and playing state are read here on the main thread and passed as fixed values to
     * OnPauseNotificationRunnable, which runs on a new thread.
     */
    override fun onPause() {
        val repeatMode = PlayerClass.getRepeatMode()
        val isPlaying = playerClass.getState()
        Thread(OnPauseNotificationRunnable(this, repeatMode, isPlaying)).start()
        super.onPause()
    }

    /**
     * Refreshes state that may have changed while away. It reloads the interstitial when absent or
     * not loaded, shows the controller again and takes the repeat mode from PlayerClass, not from
     * preferences as onCreate does. It then saves that mode and cancels notification 1, since the
     * screen is visible again.
     */
    override fun onResume() {
        if (fullPageAd==null)
            fullPageAd = extensions.autoShowFullAd(this)
        else{
            if (!fullPageAd!!.isLoaded)
                fullPageAd = extensions.autoShowFullAd(this)
        }

        findViewById<LinearLayout>(R.id.custom_controller).visibility = VISIBLE
        repeatable = PlayerClass.getRepeatMode()
        // isFavVideo reads videoUri, so it runs only when a player, and with it a video, exists.
        if (this::playerClass.isInitialized) {
        playerClass.setRepeatMode(repeatable)
        isFavVideo()
        }
        when(repeatable){
            Player.REPEAT_MODE_OFF ->{
                findViewById<ImageView>(R.id.looper).setImageResource(R.drawable.loop)
            }
            Player.REPEAT_MODE_ONE ->{
                findViewById<ImageView>(R.id.looper).setImageResource(R.drawable.repeat_one)
            }
            Player.REPEAT_MODE_ALL ->{
                findViewById<ImageView>(R.id.looper).setImageResource(R.drawable.loop2)
            }
        }
        extensions.sharedPreference(this,repeatable,"mediaControls","repeatable",3)
        notificationManager.cancel(1)
        super.onResume()
    }

    /**
     * Reloads the favourites string into all, which the favourite button edits, then sets the icon
     * and redraws the next-video list at Extensions.exPosition. For example, with a,b stored and
     * videoUri b, the split gives a and b and the video counts as a favourite.
     */
    private fun isFavVideo() {
        val favVideos = extensions.readSharedPreference(this, "fav", "uri",0) as String
        all = favVideos
        // Matching is by whole entry, so a URI that is a prefix of a saved one is no favourite.
        if (favVideos.split(",").contains("$videoUri")) {
            isVideoFav = true
            findViewById<ImageView>(R.id.isFav).setImageResource(R.drawable.favourite_filled)
        } else {
            findViewById<ImageView>(R.id.isFav).setImageResource(R.drawable.favorite)
            isVideoFav = false
        }
        listAdapter?.notifyDataSetChanged()
        findViewById<RecyclerView>(R.id.next_recycler).scrollToPosition(Extensions.exPosition)
    }

    /**
     * Back never finishes the player: the task goes to the back and AllVideoActivity is brought
     * forward, reusing an existing instance through REORDER_TO_FRONT.
     */
    override fun onBackPressed() {
        moveTaskToBack(false)
        startActivity(Intent(this,AllVideoActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }

    /**
     * Runs on entering and leaving PIP. After 700 ms, playback resumes if PIP was entered or the
     * controller is visible again. If the controller is still hidden after leaving PIP, because
     * onResume has not shown it, playback pauses and a notification is posted with a play icon and
     * a loop icon for the current mode.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration?
    ) {
        Log.i("pippip","pip")
        if (newConfig != null) {
            findViewById<PlayerView>(R.id.playerView).useController = true
            isInPipMode = !isInPictureInPictureMode
            if (isInPictureInPictureMode) {
                findViewById<LinearLayout>(R.id.custom_controller).visibility = GONE
            }
            Handler(Looper.getMainLooper()).postDelayed({

                if (isInPictureInPictureMode || findViewById<LinearLayout>(R.id.custom_controller).visibility == VISIBLE){
                    playerClass.playSwitch(true)
                }else{
                    playerClass.playSwitch(false)
                    val loop = when (PlayerClass.getRepeatMode()) {
                        Player.REPEAT_MODE_OFF -> R.drawable.loop
                        Player.REPEAT_MODE_ONE -> R.drawable.repeat_one
                        else -> R.drawable.loop2
                    }
                    mediaNotification(R.drawable.play_noti,loop)
                }

            }, 700)
        }
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    }

    // PIP MODE
    fun enterPIPMode(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && packageManager
                .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        ) {
            isInPipMode = true
            // The custom controller is hidden before PIP is requested; onResume or
            // checkPIPPermission shows it again.
            findViewById<LinearLayout>(R.id.custom_controller).visibility = GONE
            // The system can refuse PIP without throwing. From API 26 the call itself answers;
            // before that the real state is checked after 30 ms. A refusal turns off the PIP
            // button for the rest of this activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!enterPictureInPictureMode(PictureInPictureParams.Builder().build()))
                    checkPIPPermission()
            } else {
                enterPictureInPictureMode()
                Handler(Looper.getMainLooper()).postDelayed({
                    checkPIPPermission()
                }, 30)
            }

        } else {
            Toast.makeText(this, "Pip mode is not supported.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Records whether PIP really started. When it did not, the back behaviour runs, sending the
     * task back and bringing AllVideoActivity forward, and the controller is shown again.
     */
    fun checkPIPPermission(){
        isPIPModeeEnabled = this.isInPictureInPictureMode
        if (!isInPictureInPictureMode){
            onBackPressed()
            findViewById<LinearLayout>(R.id.custom_controller).visibility = VISIBLE
        }
    }

    /**
     * Touches on the player view go to one PlayerTouchListener, which is given this activity, the
     * window and its live attributes.
     */
    private fun touchListeners() {
        val params = window.attributes
        findViewById<PlayerView>(R.id.playerView).setOnTouchListener(
            PlayerTouchListener(
                this,
                params,
                window,
                this
            )
        )
    }


    /**
     * Errors while creating or starting NextVideosLoader are shown in a long toast with their
     * message.
     */
    private fun loadVideos() {
        try {
            NextVideosLoader(this).start()
        }catch (e:Exception){
            Toast.makeText(this,"${e.message}, cause: ${e.localizedMessage} ",Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Switches to one chosen video. The list is replaced by that single URI and given to the
     * player, the title comes from the item, and isFavVideo refreshes the favourite icon and the
     * list scroll.
     */
    fun playNext(item: ModelVideo) {
        videoUri = item.data
        videoUriList.clear()
        videoUriList.add(item.data)
        playerClass.newUri(videoUriList)
        videoName = item.title
        findViewById<TextView>(R.id.controller_name).text = videoName
        isFavVideo()
    }

    override fun onPostResume() {
        // adjustVolume moves the stream one step per call, whatever its maximum, so the mirrored
        // value moves one step too.
        increment = 1
        // The mirror is resynced on every resume because the volume may have changed outside this
        // screen, and the mute icon follows the real level.
        currentVol = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC) == 0){
            findViewById<ImageView>(R.id.muter).setImageResource(R.drawable.mute)
        }else{
            findViewById<ImageView>(R.id.muter).setImageResource(R.drawable.volume)
        }
        // The launcher's start position is applied at most once, and only if
        // playerClass.getState() is false. lastPostion is then cleared so later resumes do not
        // seek again.
        if ((lastPostion != -1L)) {
            if (!playerClass.getState())
                playerClass.seekTo(lastPostion)
        }
        lastPostion = -1L
        super.onPostResume()
    }

}
