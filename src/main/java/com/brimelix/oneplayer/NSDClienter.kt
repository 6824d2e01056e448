/*
 * Runs a full-screen player screen for a network-service-discovery client. onCreate creates an
 * NSDClientClass for this activity and registers the device, sets up immersive mode and the touch
 * handler, and loads two native ads. Vertical swipes on the player change the music stream volume
 * on the right half or the window brightness on the left half, with a slider bar showing the
 * level; a tap shows or hides the controller. The buttons are routed through nsdClientActions by
 * view id. The activity shares the static NsdPlayerClassClient.exoplayer, pausing it on pause and
 * releasing and nulling it on back or destroy.
 */
package com.brimelix.oneplayer

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.InterstitialAd
import com.brimelix.oneplayer.nsd.NSDClientClass
import com.brimelix.oneplayer.nsd.NsdPlayerClassClient

class NSDClienter : AppCompatActivity() {
    /**
     * Window brightness as a fraction, starting at 0 and moved in 0.05 steps by left-half swipes;
     * the bar shows it times 20, so 0.45 shows as 9.
     */
    @JvmField
    var brightnessValue = 0f
    /**
     * Assigned in onCreate before touchListeners runs; onPostResume and the swipe and mute
     * handlers all read it.
     */
    private lateinit var audioManager: AudioManager
    /**
     * Kept as one instance for the brightness saves; the ad, ad-reload and gallery calls each
     * build a new Extensions.
     */
    @JvmField
    val extensions = Extensions()
    /**
     * Local copy of the STREAM_MUSIC index that the volume bar mirrors; it is read again from the
     * system in onPostResume and changed by swipes and the mute button.
     */
    @JvmField
    var currentVol = 0
    /**
     * Level the mute button restores on unmute; it stays 0 until the first mute.
     */
    private var rememberVol = 0
    /**
     * Step added to or taken from currentVol per swipe step, and the fallback unmute level.
     */
    var increment = 1
    /**
     * Kept across resumes; it is replaced only when it is null or not yet loaded.
     */
    var fullPageAd: InterstitialAd? = null
    /**
     * Created in onCreate; onBackPressed and onDestroy call shutdown on it.
     */
    var mNSDClientClass: NSDClientClass? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nsd_client)
        mNSDClientClass = NSDClientClass(this)
        mNSDClientClass!!.registerDevice()

        //setting window size (full screen)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
        // get the audio manager
        audioManager = applicationContext.getSystemService(AUDIO_SERVICE) as AudioManager

        // Must run after audioManager is set, because the listener reads it on every down and move
        // event.
        touchListeners()

        //load ads
        Extensions().showAds(this, findViewById<TemplateView>(R.id.nsd_c_ads))
        // Two separate template views each get their own ad.
        Extensions().showAds(this, findViewById<TemplateView>(R.id.ads_small_nsd))

        //setting window size (full screen)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    override fun onPostResume() {
        // adjustVolume moves the stream by one step of its index, so currentVol and the bar move
        // by one too, whatever the stream maximum.
        increment = 1
        // The system volume may have changed while the screen was away, for example through
        // hardware keys, so currentVol is read again here.
        currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Only the mute icon is set; a non-zero volume leaves the icon as it was.
        if (currentVol==0) findViewById<ImageView>(R.id.nsd_client_muter).setImageResource(R.drawable.mute)
        super.onPostResume()
    }

    override fun onPause() {
        //pause playback when the activity is paused
        try {
            // Only pauses the shared player; any exception is swallowed so pausing cannot stop
            // onPause from finishing.
            NsdPlayerClassClient.exoplayer?.playWhenReady = false
        } catch (e: Exception) {}
        super.onPause()
    }

    override fun onBackPressed() {
        try {
            // The player is cleared and released before the static reference is nulled, so the
            // next screen creates a fresh player.
            NsdPlayerClassClient.exoplayer?.clearMediaItems()
            NsdPlayerClassClient.exoplayer?.release()
            mNSDClientClass!!.shutdown()
            NsdPlayerClassClient.exoplayer = null
        }catch (e: Exception){}
        // Finishes the activity and also removes its task from the recents list.
        finishAndRemoveTask()
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Repeats the cleanup for exits that skip onBackPressed; after a back press exoplayer is
        // already null, so the safe calls do nothing.
        try {
            NsdPlayerClassClient.exoplayer?.clearMediaItems()
            NsdPlayerClassClient.exoplayer?.release()
            NsdPlayerClassClient.exoplayer = null
            mNSDClientClass!!.shutdown()
        }catch (e: Exception){}
        super.onDestroy()
    }

    override fun onResume() {

        //if ad is not created or loaded then create and load new one
        if (fullPageAd == null) {
            fullPageAd = Extensions().autoShowFullAd(this)
        } else { //if ad is already loaded then dont create a new one
            if (!fullPageAd!!.isLoaded()) {
                fullPageAd = Extensions().autoShowFullAd(this)
            }
        }
        super.onResume()
    }

    @Suppress("DEPRECATION")
    fun nsdClientActions(view: View) {
        when (view.id) {
            R.id.nsd_client_back -> finish()
            R.id.nsd_client_muter -> {
                // The choice uses the real system volume, not currentVol. Example: at 7, pressing
                // mute saves 7 and sets 0; pressing again restores 7.
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
                    // The level before muting is kept so unmuting restores it. If nothing was
                    // saved yet (the screen opened silent), unmuting raises it one step.
                    rememberVol = currentVol
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                    findViewById<ImageView>(R.id.nsd_client_muter).setImageResource(R.drawable.mute)
                    currentVol = 0
                } else {
                    // Example: the screen opened at 0 and nothing was saved, so rememberVol
                    // becomes increment (1) and the stream goes to 1.
                    if (rememberVol == 0) rememberVol = increment
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, rememberVol, 0)
                    findViewById<ImageView>(R.id.nsd_client_muter).setImageResource(R.drawable.volume)
                    currentVol = rememberVol
                }
            }
            R.id.nsd_client_rotation -> {
                // Portrait switches to sensor landscape, where either landscape side is allowed;
                // any other orientation goes back to fixed portrait.
                requestedOrientation =
                    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    } else {
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
            }
            R.id.nsd_client_snap_taker -> {
                // Takes a frame from the player's TextureView surface; the bitmap may be null,
                // which is why the save below is guarded.
                val bitmap = (findViewById<PlayerView>(R.id.nsd_main_playerView).videoSurfaceView as TextureView).bitmap
                findViewById<ImageView>(R.id.nsd_client_snapshot).setImageBitmap(bitmap)
                val animation = AnimationUtils.loadAnimation(this, R.anim.zoomout)
                findViewById<ImageView>(R.id.nsd_client_snapshot).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.nsd_client_snapshot).startAnimation(animation)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    // When the zoom-out finishes, the preview is hidden and the frame is saved
                    // under the name "one player".
                    override fun onAnimationEnd(animation: Animation?) {
                        findViewById<ImageView>(R.id.nsd_client_snapshot).visibility = View.GONE
                        if (bitmap != null) {
                            Extensions().saveToGallery(this@NSDClienter, bitmap, "one player")
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation?) {}
                    override fun onAnimationStart(animation: Animation?) {}
                })
            }
        }
    }

    /**
     * The window attributes are captured once; each brightness change edits them and assigns them
     * back to the window so the change takes effect.
     */
    private fun touchListeners() {
        val window = this.window
        val attributes = window.attributes

        findViewById<PlayerView>(R.id.nsd_main_playerView).setOnTouchListener(object : OnSwipeTouchListener(this@NSDClienter) {
            // Per-gesture state. startPositionY is moved after every step, so each further 35 px
            // of drag counts as a new step.
            var startPositionX = 0f
            var startPositionY = 0f
            var currentPositionY = 0f
            var currentPositionX = 0f
            var isYok = true
            var isXok = true
            var totalX = 0

            @Suppress("DEPRECATION")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startPositionY = event.y
                        startPositionX = event.x
                        // The view width is taken on each touch down. Example: at width 1080, a
                        // touch at x = 600 controls volume and one at x = 300 controls brightness.
                        totalX = v.measuredWidth
                        if (startPositionX > totalX / 2) {
                            // The volume bar uses the stream's own maximum as its range, so
                            // currentVol maps directly onto it.
                            findViewById<ProgressBar>(R.id.nsd_client_progressBar).max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            findViewById<ProgressBar>(R.id.nsd_client_progressBar).progress = currentVol
                            findViewById<ImageView>(R.id.nsd_client_sliderImage).setImageResource(R.drawable.volume)
                        } else {
                            // Brightness stops near 0.9, and 0.9 × 20 = 18, so 18 is a full bar.
                            findViewById<ProgressBar>(R.id.nsd_client_progressBar).max = 18
                            findViewById<ProgressBar>(R.id.nsd_client_progressBar).progress = (brightnessValue * 20).toInt()
                            findViewById<ImageView>(R.id.nsd_client_sliderImage).setImageResource(R.drawable.brightness)
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        isYok = true
                        isXok = true
                        // Lifting the finger hides the slider with a fade-out, but only if a swipe
                        // made it visible.
                        if (findViewById<LinearLayout>(R.id.nsd_client_sliderContainer).visibility == View.VISIBLE) {
                            val animation = AnimationUtils.loadAnimation(this@NSDClienter, R.anim.fadeout)
                            findViewById<LinearLayout>(R.id.nsd_client_sliderContainer).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.nsd_client_sliderContainer)
                                .startAnimation(animation)
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        this.currentPositionY = event.y
                        // Screen y grows downward, so a positive value means the finger moved up.
                        // Example: start 500, now 460, so valueY is 40, which is past the 35 px
                        // threshold.
                        val valueY = startPositionY - currentPositionY
                        this.currentPositionX = event.x
                        if (isYok) {
                            // The side is chosen from the current x, not the touch-down x, so a
                            // drag that crosses the midline switches what it controls, while the
                            // bar keeps the range set on touch down.
                            if (currentPositionX > totalX / 2) {
                                if (valueY > 0 && valueY > 35) {
                                    isXok = false
                                    findViewById<LinearLayout>(R.id.nsd_client_sliderContainer).visibility = View.VISIBLE
                                    findViewById<ImageView>(R.id.nsd_client_muter).setImageResource(R.drawable.volume)
                                    // The system volume and currentVol both move by one step;
                                    // onPostResume reads the volume again.
                                    audioManager.adjustVolume(AudioManager.ADJUST_RAISE, 0)
                                    if (currentVol < findViewById<ProgressBar>(R.id.nsd_client_progressBar).max) {
                                        // The bound is checked before adding, so currentVol stops
                                        // at max.
                                        currentVol += increment
                                        findViewById<ProgressBar>(R.id.nsd_client_progressBar).progress = currentVol
                                    }
                                    startPositionY = currentPositionY
                                } else if (valueY < 0 && valueY < -35) {
                                    isXok = false
                                    findViewById<LinearLayout>(R.id.nsd_client_sliderContainer).visibility = View.VISIBLE
                                    audioManager.adjustVolume(AudioManager.ADJUST_LOWER, 0)
                                    if (currentVol > 0) {
                                        // One step at a time, so currentVol stops at zero; the
                                        // mute icon shows on the next step down.
                                        currentVol -= increment
                                        findViewById<ProgressBar>(R.id.nsd_client_progressBar).progress = currentVol
                                    } else if (currentVol == 0) {
                                        findViewById<ImageView>(R.id.nsd_client_muter).setImageResource(R.drawable.mute)
                                    }
                                    startPositionY = currentPositionY
                                }
                            } else {
                                if (valueY > 0 && valueY > 35) {
                                    isXok = false
                                    findViewById<LinearLayout>(R.id.nsd_client_sliderContainer).visibility = View.VISIBLE
                                    // The bound is checked before adding, so the value stops at
                                    // about 0.9. Each change is applied to the window and saved
                                    // with sharedPreference under the "brightnessLevel" and
                                    // "brightness" keys.
                                    if (brightnessValue < 0.9) {
                                        brightnessValue += 0.05f
                                        findViewById<ProgressBar>(R.id.nsd_client_progressBar).progress = (brightnessValue * 20).toInt()
                                        attributes.screenBrightness = brightnessValue
                                        window.attributes = attributes
                                        extensions.sharedPreference(this@NSDClienter,brightnessValue,"brightnessLevel","brightness",1)
                                    }
                                    startPositionY = currentPositionY
                                } else if (valueY < 0 && valueY < -35) {
                                    isXok = false
                                    findViewById<LinearLayout>(R.id.nsd_client_sliderContainer).visibility = View.VISIBLE
                                    // The bound is checked before subtracting, so the value stops
                                    // near 0.
                                    if (brightnessValue >= 0.01) {
                                        brightnessValue -= 0.05f
                                        findViewById<ProgressBar>(R.id.nsd_client_progressBar).progress = (brightnessValue * 20).toInt()
                                        attributes.screenBrightness = brightnessValue
                                        window.attributes = attributes
                                        extensions.sharedPreference(this@NSDClienter,brightnessValue,"brightnessLevel","brightness",1)
                                    }
                                    startPositionY = currentPositionY
                                }
                            }
                        }
                    }
                }
                // Passes every event on to OnSwipeTouchListener and returns its result.
                return super.onTouch(v, event)
            }

            // A tap toggles the player controller, then the base onClick runs.
            override fun onClick() {
                if (!findViewById<PlayerView>(R.id.nsd_main_playerView).isControllerVisible) {
                    findViewById<PlayerView>(R.id.nsd_main_playerView).showController()
                } else {
                    findViewById<PlayerView>(R.id.nsd_main_playerView).hideController()
                }
                super.onClick()
            }
        })
    }
}
