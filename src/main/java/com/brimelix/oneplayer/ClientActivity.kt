/*
 * Runs the joining side of a shared watch party: the last segment of the launch Uri picks a
 * Firebase node under Parties, and a value listener on that node keeps the local player on the
 * party's video link, position and play state. onCreate resolves the node, passes it to
 * PlayerClassClient's shared fields, wires the swipe gestures and starts the chat. onResume then
 * raises the node's devices counter and attaches the listener, and onPause undoes both, so each
 * resume is paired with one pause. Vertical swipes on the player change volume on the right half
 * or window brightness on the left half, while clientActions serves the on-screen buttons.
 */
package com.brimelix.oneplayer

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.brimelix.oneplayer.exrtas.ChatClassClient
import com.brimelix.oneplayer.exrtas.DataStructure

class ClientActivity : AppCompatActivity() {
    /**
     * Party id, set only in onCreate from the launch Uri and read right after to build myRef, so
     * the activity needs a data Uri to start.
     */
    private lateinit var port: String
    /**
     * The Parties/<port> node; every read, write and listener in this class goes through it.
     */
    private lateinit var myRef: DatabaseReference
    var isPlayerPlaying: Boolean = false
    lateinit var chatClassClient: ChatClassClient
    private lateinit var eventListener: ValueEventListener
    /**
     * Link the current player was built for; the database listener compares against it so that the
     * player is rebuilt only when the party's link really changes.
     */
    private var videoLink: String = ""
    lateinit var playerClassClient: PlayerClassClient
    private var fullPageAd : InterstitialAd? = null
    /**
     * Volume saved by the mute button so that unmuting can restore it.
     */
    private var rememberVol = 0
    private lateinit var audioManager : AudioManager
    /**
     * Window brightness from 0 up to about 0.9, moved in 0.05 steps by left-half swipes; it starts
     * at 0 on each launch.
     */
    internal var brightnessValue = 0f
    /**
     * Size of one volume step, matching what a single adjustVolume call moves the stream.
     */
    var increment = 1
    /**
     * Local mirror of the music stream index, used to draw the slider; it is resynced from
     * AudioManager in onPostResume.
     */
    internal var currentVol = 0
    private var extensions: Extensions = Extensions()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_client)
        // On R and later, setDecorFitsSystemWindows(false) lets the content draw behind the system
        // bars; older versions hide the navigation bar with sticky immersive flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // hide navigation bar
        }
        if(fullPageAd != null){
            if(fullPageAd!!.isLoaded){
                fullPageAd?.show()
            }
        }
        val data: Uri? = intent.data
        if (data != null) {
            this.port = data.pathSegments[data.pathSegments.size - 1]
            val dlLink: String = "www.oneplayer.com/p/" + this.port
            findViewById<TextView>(R.id.client_status).text = dlLink
        }
        val firebaseInstance: FirebaseDatabase = FirebaseDatabase.getInstance()
        myRef =
            firebaseInstance.reference.child("Parties").child(port)
        // PlayerClassClient reads the party node and id from these shared fields, so they must be
        // set before any PlayerClassClient is built.
        PlayerClassClient.myRef = myRef
        PlayerClassClient.port = port
        if (this.videoLink != "") {
            val playerView = findViewById<PlayerView>(R.id.client_player)
            playerClassClient =
                PlayerClassClient(
                    this,
                    this.videoLink, playerView
                )
        }
        // touchListeners also creates audioManager, which onPostResume and the mute button read
        // later.
        touchListeners()
        chatClassClient =
            ChatClassClient(this, port)
        // Loads the small banner ad into the ads_small_client view.
        extensions.showAds(this, findViewById(R.id.ads_small_client))

    }

    override fun onPostResume() {
        // adjustVolume moves the stream by one step of its index, so currentVol moves by one too,
        // whatever the stream maximum.
        increment = 1
        // Picks up volume changes made outside the app, for example with the hardware keys, before
        // the slider is shown again.
        currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        super.onPostResume()
    }

    /**
     * Sets up the swipe gestures on the player view; the window attributes object lp is captured
     * once and reused for every brightness change.
     */
    private fun touchListeners() {

        audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val cActivity = this
        val window = window
        val lp =  window.attributes

        findViewById<PlayerView>(R.id.client_player).setOnTouchListener(object : OnSwipeTouchListener(this) {
            // Gesture state kept per touch listener: the start point is reset after each step, so
            // one long swipe can produce several steps.
            var startPositionX = 0f
            var startPositionY = 0f
            var currentPositionX = 0f
            var currentPositionY = 0f
            var totalX = 0
            var isYok = true
            var isXok = true

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {

                        startPositionY = event.y
                        startPositionX = event.x
                        // The view width is taken on each touch-down, so the left/right split
                        // follows rotation.
                        totalX = v.measuredWidth
                        // Picks the slider to show from where the finger lands: right of centre
                        // shows volume with the stream maximum as the bar limit, left shows
                        // brightness.
                        if (startPositionX > totalX / 2) {
                            val progressBar = findViewById<ProgressBar>(R.id.client_progressBar)
                            progressBar.max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            progressBar.progress = currentVol
                            findViewById<ImageView>(R.id.client_sliderImage)
                                .setImageResource(R.drawable.volume)
                        } else {
                            val progressBar = findViewById<ProgressBar>(R.id.client_progressBar)
                            // Brightness runs 0 to 0.9 and is drawn as value*20, so about 18 units
                            // fill the bar; for example 0.45 gives about 9.
                            progressBar.max = 18
                            progressBar.progress = (brightnessValue * 20).toInt()
                            findViewById<ImageView>(R.id.client_sliderImage)
                                .setImageResource(R.drawable.brightness)
                        }


                    }
                    MotionEvent.ACTION_MOVE -> {
                        currentPositionY = event.y
                        // Positive distance means the finger moved up, because screen y grows
                        // downward.
                        val distance = startPositionY - currentPositionY
                        currentPositionX = event.x

                        // vertical swipe: volume on the right half, brightness on the left half
                        if (isYok) {
                            // The side is checked again against the current x, so a swipe that
                            // crosses the centre switches between volume and brightness.
                            if (currentPositionX > totalX / 2) {
                                // A step fires only after 35 px of vertical travel; resetting
                                // startPositionY after each step means every further 35 px makes
                                // another step.
                                if (distance > 0 && distance > 35) {
                                    isXok = false
                                    val sliderContainer: LinearLayout =
                                        findViewById(R.id.client_sliderContainer)
                                    sliderContainer.visibility = View.VISIBLE
                                    findViewById<ImageView>(R.id.client_muter)
                                        .setImageResource(R.drawable.volume)
                                    // Raises the volume by one index step with no flags, so the
                                    // system volume panel is not shown.
                                    audioManager.adjustVolume(
                                        AudioManager.ADJUST_RAISE,
                                        0
                                    )

                                    // currentVol is capped at the bar maximum, which was set to
                                    // the stream maximum on touch-down.
                                    if (currentVol < findViewById<ProgressBar>(R.id.client_progressBar).max) {
                                        currentVol += increment
                                        findViewById<ProgressBar>(R.id.client_progressBar).progress = currentVol
                                    }


                                    startPositionY = currentPositionY

                                } else if (distance < 0 && distance < -35) {
                                    isXok = false
                                    val sliderContainer: LinearLayout =
                                        findViewById(R.id.client_sliderContainer)
                                    sliderContainer.visibility = View.VISIBLE

                                    audioManager.adjustVolume(
                                        AudioManager.ADJUST_LOWER,
                                        0
                                    )

                                    // The mute icon appears only on a down step taken when
                                    // currentVol is already 0; going from 1 to 0 lowers the bar,
                                    // and the next down step then shows the icon.
                                    if (currentVol > 0) {
                                        currentVol -= increment
                                        findViewById<ProgressBar>(R.id.client_progressBar).progress = currentVol
                                    } else if (currentVol == 0) {
                                        findViewById<ImageView>(R.id.client_muter)
                                            .setImageResource(R.drawable.mute)
                                    }

                                    startPositionY = currentPositionY

                                }
                            } else {
                                if (distance > 0 && distance > 35) {
                                    isXok = false
                                    val sliderContainer: LinearLayout =
                                        findViewById(R.id.client_sliderContainer)
                                    sliderContainer.visibility = View.VISIBLE
                                    // Below 0.9 another 0.05 is added, so after 18 steps from 0
                                    // the value is near 0.9 and further up swipes do nothing.
                                    if (brightnessValue < 0.9) {
                                        brightnessValue += 0.05f

                                        findViewById<ProgressBar>(R.id.client_progressBar).progress = (brightnessValue*20).toInt()
                                        // Setting screenBrightness on the window attributes
                                        // changes this window only, not the system brightness.
                                        lp.screenBrightness = brightnessValue
                                        window.attributes = lp
                                        // Saves the new brightness through Extensions under the
                                        // brightnessLevel and brightness keys.
                                        extensions.sharedPreference(
                                            cActivity,
                                            brightnessValue,
                                            "brightnessLevel",
                                            "brightness",
                                            1
                                        )

                                    }

                                    startPositionY = currentPositionY

                                } else if (distance < 0 && distance < -35) {
                                    isXok = false
                                    val sliderContainer: LinearLayout =
                                        findViewById(R.id.client_sliderContainer)
                                    sliderContainer.visibility = View.VISIBLE
                                    // At 0 the check fails, so down swipes stop there; from 0.05
                                    // one step brings the value to about 0.
                                    if (brightnessValue >= 0.01) {
                                        brightnessValue -= 0.05f
                                        findViewById<ProgressBar>(R.id.client_progressBar).progress = (brightnessValue*20).toInt()
                                        lp.screenBrightness = brightnessValue
                                        window.attributes = lp
                                        extensions.sharedPreference(
                                            cActivity,
                                            brightnessValue,
                                            "brightnessLevel",
                                            "brightness",
                                            1
                                        )

                                    }

                                    startPositionY = currentPositionY

                                }
                            }

                        }

                    }
                    MotionEvent.ACTION_UP -> {
                        // Resets the gesture flags at the end of each touch.
                        isYok = true
                        isXok = true
                        val slide: LinearLayout = findViewById(R.id.client_sliderContainer)
                        if (slide.visibility == View.VISIBLE) {
                            // The container is hidden at once and the fade-out animation plays
                            // over it, so it disappears smoothly.
                            val animation =
                                AnimationUtils.loadAnimation(cActivity, R.anim.fadeout)
                            val sliderContainer: LinearLayout =
                                findViewById(R.id.client_sliderContainer)
                            sliderContainer.visibility = View.GONE
                            findViewById<LinearLayout>(R.id.client_sliderContainer).startAnimation(
                                animation
                            )
                        }
                    }
                }
                // Passes the event on so OnSwipeTouchListener can still detect taps and call
                // onClick.
                return super.onTouch(v, event)
            }

            // A tap shows the player controls when they are hidden and hides them when they are
            // shown.
            override fun onClick() {
                if (!findViewById<PlayerView>(R.id.client_player).isControllerVisible) {
                    findViewById<PlayerView>(R.id.client_player).showController()
                }else{
                    findViewById<PlayerView>(R.id.client_player).hideController()
                }
                super.onClick()
            }

        })


    }

    override fun onResume() {
        // Asks Extensions for a new interstitial when there is none yet or the held one has not
        // loaded.
        if(fullPageAd == null){
            fullPageAd = extensions.autoShowFullAd(this)
        }else{
            if(!fullPageAd!!.isLoaded){
                fullPageAd = extensions.autoShowFullAd(this)
            }

        }
        // Tells the chat that this user has joined; onPause sets the status back to offline.
        chatClassClient.setStatus("is Joined")

        // Same window setup as onCreate, applied again on every resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // hide navigation bar
        }

        // Reads the devices count once and writes it back one higher; onPause writes it one lower,
        // so a visible client adds one to the count.
        myRef.child("devices").get().addOnSuccessListener(object : OnSuccessListener<DataSnapshot?> {
            override fun onSuccess(dataSnapshot: DataSnapshot?) {
                val value: Long? = dataSnapshot!!.value as Long?
                if (value == null) {
                    return
                }
                // A negative count only shows a notice; the count is still raised by one.
                if (value < 0) {
                    Toast.makeText(this@ClientActivity, "This port is currently not available!", Toast.LENGTH_SHORT).show()
                }

                myRef.child("devices").setValue(value + 1)
            }

        })

        // A new listener is built on each resume and removed in onPause, so only one is attached
        // at a time.
        this.eventListener = object : ValueEventListener {

            override fun onDataChange(p0: DataSnapshot) {
                val dataStructure: DataStructure? = p0.getValue(DataStructure::class.java)
                // A missing node, or a link stored as the text "null", counts as a bad link and
                // sends the user back to MainActivity.
                if ((dataStructure != null) && dataStructure.videoLink != "null") {
                    Log.i("link", dataStructure.videoLink)
                    if (dataStructure.videoLink != videoLink) {
                        videoLink = dataStructure.videoLink
                        // The old player is released before a new one is built, so two players
                        // never decode at once; the first update always builds one, because
                        // videoLink starts empty.
                        if (this@ClientActivity::playerClassClient.isInitialized) {
                            playerClassClient.release()
                        }
                        playerClassClient = PlayerClassClient(
                            this@ClientActivity,
                            videoLink,
                            findViewById<PlayerView>(R.id.client_player)
                        )
                    }
                    // Seeks whenever the local position differs at all from the stored progress,
                    // so every update pulls the client back to the host's position.
                    if (PlayerClassClient.player.currentPosition != dataStructure.progress) {
                        PlayerClassClient.player.seekTo(dataStructure.progress)
                    }
                    findViewById<TextView>(R.id.client_info).setText("Devices: " + dataStructure.devices)
                    if (!dataStructure.playing || dataStructure.playing) {
                        // The play or pause state follows the party's playing flag on every
                        // update.
                        PlayerClassClient.player.playWhenReady = dataStructure.playing
                    }
                } else {
                    startActivity(
                        Intent(
                            this@ClientActivity,
                            MainActivity::class.java
                        )
                    )
                    Toast.makeText(this@ClientActivity, "Re-Check the link", Toast.LENGTH_SHORT)
                        .show()
                    finish()
                }

            }

            // Shows database errors, for example permission denied, both in the info text and in a
            // toast.
            override fun onCancelled(p0: DatabaseError) {
                findViewById<TextView>(R.id.client_info).text = p0.message
                Toast.makeText(this@ClientActivity, p0.message, Toast.LENGTH_SHORT).show()
            }


        }
        myRef.addValueEventListener(this.eventListener)
        super.onResume()
    }



    /**
     * Handles the player's buttons by view id; views with other ids are ignored.
     */
    fun clientActions(v: View) {
        when (v.id) {
            R.id.client_back -> {
                finish()

            }
            R.id.client_snap_taker ->{
                // Takes the current video frame from the TextureView surface; the bitmap can be
                // null if no frame has been drawn yet.
                val bitmap = (findViewById<PlayerView>(R.id.client_player).videoSurfaceView as TextureView).bitmap
                findViewById<ImageView>(R.id.client_snapshot).setImageBitmap(bitmap)
                val animation = AnimationUtils.loadAnimation(this, R.anim.zoomout)
                findViewById<ImageView>(R.id.client_snapshot).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.client_snapshot).startAnimation(animation)
                animation.setAnimationListener(object : Animation.AnimationListener{
                    override fun onAnimationStart(p0: Animation?) {

                    }

                    // The snapshot is hidden and saved to the gallery only once the zoom-out
                    // animation ends, so the preview stays on screen until then.
                    override fun onAnimationEnd(p0: Animation?) {
                        findViewById<ImageView>(R.id.client_snapshot).visibility = View.GONE
                        if(bitmap != null){
                            Extensions().saveToGallery(this@ClientActivity, bitmap, "one player")
                        }
                    }

                    override fun onAnimationRepeat(p0: Animation?) {

                    }

                })

            }
            // The chat button and the message button both toggle the same chat frame.
            R.id.client_chat ,R.id.client_msg ->{
               if(findViewById<FrameLayout>(R.id.client_chat_frame).visibility != View.VISIBLE ){
                   findViewById<FrameLayout>(R.id.client_chat_frame).visibility = View.VISIBLE
               }else{
                   findViewById<FrameLayout>(R.id.client_chat_frame).visibility = View.GONE
               }
            }
            R.id.client_rotation ->{
                // Switches between sensor landscape and fixed portrait based on the current
                // orientation.
                val isPortrait: Boolean = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                requestedOrientation =  if (isPortrait) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            R.id.client_mute ->{
                // Decides by the real stream volume, not currentVol, so a stream muted outside the
                // app is treated as muted.
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
                    rememberVol = currentVol //saves current volume
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0) //reduce the music stream to mute
                    findViewById<ImageView>(R.id.client_muter).setImageResource(R.drawable.mute)
                    currentVol = 0
                } else {
                    // If nothing was saved, for example when the app started muted, unmuting
                    // raises the volume by one step.
                    if (rememberVol == 0) rememberVol = increment // opened silent: one step up
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, rememberVol, 0) //raise the music stream to previous vol
                    findViewById<ImageView>(R.id.client_muter).setImageResource(R.drawable.volume)
                    currentVol = rememberVol
                }
            }

        }
    }

    override fun onPause() {
        // playerClassClient is unassigned until the first database update (or on a bad link), so
        // the device decrement and listener removal still run without it.
        try {
            chatClassClient.setStatus("is offline")
            // Pauses playback when a player exists.
            if (this::playerClassClient.isInitialized) playerClassClient.playSwitch(false)
            this.myRef.child("devices").get()
                .addOnSuccessListener(object : OnSuccessListener<DataSnapshot?> {
                    override fun onSuccess(dataSnapshot: DataSnapshot?) {
                        val devicess: Long? = dataSnapshot!!.value as Long?
                        if (devicess == null) {
                            return
                        }
                        // The new count is written and also shown straight away in the info text.
                        myRef.child("devices").setValue(devicess - 1)
                        findViewById<TextView>(R.id.client_info).text = "Devices: " + (devicess - 1L).toString()
                    }
                })
            // Stops database updates while the activity is hidden; onResume attaches a new
            // listener.
            this.myRef.removeEventListener(this.eventListener)
        }catch (ex: Exception){}

        super.onPause()
    }

    override fun onBackPressed() {
        try {
            // Back closes an open chat frame first; only when the chat frame is hidden does it
            // leave the activity.
            if (findViewById<FrameLayout>(R.id.client_chat_frame).visibility == View.VISIBLE) {
                findViewById<FrameLayout>(R.id.client_chat_frame).visibility = View.GONE
            }else{
                super.onBackPressed()
            }
        }catch (ex:Exception){}
    }

    override fun onDestroy() {
        try {
            // Each cleanup call here sits in one try block, so if one call throws, the calls after
            // it are skipped; super.onDestroy still runs.
            this.chatClassClient.removeListener()
            this.myRef.removeEventListener(this.eventListener)
            playerClassClient.release()
            finish()
        }catch (e:Exception){}
        super.onDestroy()

    }
}
