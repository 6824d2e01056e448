/*
 * Turns touches on the player screen into seek, volume and brightness gestures, and toggles the
 * controller on tap. ACTION_DOWN sets up the shared slider for volume or brightness, depending on
 * which half was touched, and caches the formatted duration. ACTION_MOVE then commits the gesture
 * to one axis through isXok and isYok. It steps playback, volume or brightness each time the
 * finger travels past a pixel threshold, then resets the start point. ACTION_UP clears both flags
 * and hides the overlays; every branch also forwards the event to OnSwipeTouchListener.
 */
package com.brimelix.oneplayer

import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.exoplayer2.ui.PlayerView

/**
 * Touch handling for the player: horizontal swipes seek, vertical swipes change the volume
 * on the right half and the screen brightness on the left half.
 */
class PlayerTouchListener(
    private val player: ActivityPlayer,
    private val winParams: WindowManager.LayoutParams,
    private val myWindow: Window,
    context: Context
) : OnSwipeTouchListener(context) {
    /**
     * Latest finger position seen in ACTION_MOVE, in view pixels.
     */
    var currentPositionX = 0f
    var currentPositionY = 0f
    /**
     * Reference point for the thresholds; it moves to the current position after each step, so a
     * long drag produces repeated steps rather than one.
     */
    var startPositionX = 0f
    var startPositionY = 0f
    /**
     * View width captured on ACTION_DOWN; totalX / 2 is integer division, so for a width of 1081
     * the halves split at 540.
     */
    var totalX = 0
    /**
     * Formatted total duration, computed once per gesture on ACTION_DOWN so the seek overlay can
     * show "time / total" without reformatting it on every move.
     */
    var videoTotal: String = ""
    var playerTime: String = ""
    /**
     * Axis locks: a horizontal step clears isYok and a vertical step clears isXok, so the first
     * axis to pass its threshold owns the rest of the gesture; both are reset only on ACTION_UP.
     */
    var isYok = true
    var isXok = true
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                startPositionY = motionEvent.y
                startPositionX = motionEvent.x
                totalX = view.measuredWidth
                // The shared progressBar and icon are set up for the half the finger lands on
                // before any movement, so the slider already has the right scale when a vertical
                // step makes it visible.
                if (startPositionX > totalX / 2) {
                    player.findViewById<ProgressBar>(R.id.progressBar).max =
                        player.audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)!!
                    player.findViewById<ProgressBar>(R.id.progressBar).progress =
                        player.currentVol
                    player.findViewById<ImageView>(R.id.sliderImage)
                        .setImageResource(R.drawable.volume)
                } else {
                    // Brightness uses a 0 to 18 scale of brightnessValue times 20: for 0.5 the bar
                    // shows 10, and the 0.9 cap used below maps to the top.
                    player.findViewById<ProgressBar>(R.id.progressBar).max = 18
                    player.findViewById<ProgressBar>(R.id.progressBar).progress =
                        (player.brightnessValue * 20).toInt()
                    player.findViewById<ImageView>(R.id.sliderImage)
                        .setImageResource(R.drawable.brightness)
                }
                videoTotal = player.extensions.durationFormat(PlayerClass.player.duration.toInt())
                player.extensions.logs("$startPositionX , $startPositionY , ${view.measuredWidth}  ")
                // The when expression's value, and so this listener's return value, is whatever
                // the base class returns for the event.
                super.onTouch(view, motionEvent)
            }

            // Lifting the finger ends the gesture: overlays are hidden and both axis locks are
            // released for the next one.
            MotionEvent.ACTION_UP -> {
                player.findViewById<LinearLayout>(R.id.progress_slider).visibility =
                    View.GONE
                isYok = true
                isXok = true
                // Within this listener the container is made visible only by a vertical step, so
                // the fade-out runs only after a volume or brightness change.
                if (player.findViewById<LinearLayout>(R.id.sliderContainer).visibility == View.VISIBLE) {
                    val animation = AnimationUtils.loadAnimation(player, R.anim.fadeout)
                    player.findViewById<LinearLayout>(R.id.sliderContainer).visibility =
                        View.GONE
                    player.findViewById<LinearLayout>(R.id.sliderContainer)
                        .startAnimation(animation)
                }
                super.onTouch(view, motionEvent)
            }
            MotionEvent.ACTION_MOVE -> {

                currentPositionY = motionEvent.y
                // Deltas are start minus current: dY is positive when the finger moves up, since
                // screen y grows downward, and dX is positive when it moves left.
                val dY = startPositionY - currentPositionY

                currentPositionX = motionEvent.x
                val dX = startPositionX - currentPositionX

                if (isXok) {
                    // The condition reduces to dX > 50; each step seeks back 3000, so a 120 px
                    // leftward drag steps twice, at just over 50 and just over 100 px.
                    if (dX > 0 && dX > 50) {
                        // Locks out the vertical handling for the rest of this gesture.
                        isYok = false
                        Log.i("slider", "moving back : $dX")
                        player.playerClass.increment(-3000)
                        startPositionX = currentPositionX
                        player.findViewById<LinearLayout>(R.id.progress_slider).visibility =
                            View.VISIBLE
                        // The position is read after the increment call and drives both the time
                        // text and the progress_video bar.
                        val currentTime = PlayerClass.player.currentPosition.toInt()
                        playerTime = player.extensions.durationFormat(currentTime)
                        player.findViewById<TextView>(R.id.progress_video_text).text = "$playerTime / $videoTotal"
                        // Duration and position are truncated to Int to fit the ProgressBar.
                        player.findViewById<ProgressBar>(R.id.progress_video).max =
                            PlayerClass.player.duration.toInt()
                        player.findViewById<ProgressBar>(R.id.progress_video).progress =
                            currentTime
                    } else if (dX < 0 && dX < -50) {
                        isYok = false
                        Log.i("slider", "moving forward : $dX")
                        player.playerClass.increment(3000)
                        startPositionX = currentPositionX
                        player.findViewById<LinearLayout>(R.id.progress_slider).visibility =
                            View.VISIBLE
                        val currentTime = PlayerClass.player.currentPosition.toInt()
                        playerTime = player.extensions.durationFormat(currentTime)
                        player.findViewById<TextView>(R.id.progress_video_text).text = "$playerTime / $videoTotal"
                        player.findViewById<ProgressBar>(R.id.progress_video).max =
                            PlayerClass.player.duration.toInt()
                        player.findViewById<ProgressBar>(R.id.progress_video).progress =
                            currentTime
                    }
                }
                if (isYok) {
                    // The side here is judged from the current x, while ACTION_DOWN chose the
                    // slider scale from the starting x.
                    if (currentPositionX > totalX / 2) {
                        //Right Side
                        if (dY > 0 && dY > 35) {
                            isXok = false
                            player.findViewById<LinearLayout>(R.id.sliderContainer).visibility =
                                View.VISIBLE
                            player.findViewById<ImageView>(R.id.muter)
                                .setImageResource(R.drawable.volume)
                            // adjustVolume asks the system for one step with no flags, so no
                            // system volume UI is requested; currentVol is tracked separately and
                            // only grows while below the bar's max.
                            player.audioManager?.adjustVolume(
                                AudioManager.ADJUST_RAISE,
                                0
                            )
                            if (player.currentVol < player.findViewById<ProgressBar>(R.id.progressBar).max) {
                                player.currentVol += player.increment
                                player.findViewById<ProgressBar>(R.id.progressBar).progress =
                                    player.currentVol
                            }
                            startPositionY = currentPositionY
                        } else if (dY < 0 && dY < -35) {
                            isXok = false
                            player.findViewById<LinearLayout>(R.id.sliderContainer).visibility =
                                View.VISIBLE
                            player.audioManager?.adjustVolume(
                                AudioManager.ADJUST_LOWER,
                                0
                            )
                            // currentVol is lowered only while above zero; once it is zero the
                            // mute icon is shown instead of moving the bar.
                            if (player.currentVol > 0) {
                                player.currentVol -= player.increment
                                player.findViewById<ProgressBar>(R.id.progressBar).progress =
                                    player.currentVol
                            } else if (player.currentVol == 0) {
                                player.findViewById<ImageView>(R.id.muter)
                                    .setImageResource(R.drawable.mute)
                            }
                            startPositionY = currentPositionY

                        }

                    } else {
                        //Left Side
                        if (dY > 0 && dY > 35) {
                            isXok = false
                            player.findViewById<LinearLayout>(R.id.sliderContainer).visibility =
                                View.VISIBLE
                            // Raising stops once brightnessValue reaches 0.9, each step adding
                            // 0.05, so 0.5 becomes 0.55 and the bar follows at about 11.
                            if (player.brightnessValue < 0.9) {
                                player.brightnessValue += 0.05F
                                player.findViewById<ProgressBar>(R.id.progressBar).progress =
                                    (player.brightnessValue * 20).toInt()
                                // Reassigning the window attributes is what applies the new
                                // screenBrightness; changing winParams by itself does not take
                                // effect.
                                winParams.screenBrightness = player.brightnessValue
                                myWindow.attributes = winParams
                                // Every brightness step is also persisted through
                                // extensions.sharedPreference.
                                player.extensions.sharedPreference(
                                    player,
                                    player.brightnessValue,
                                    "brightnessLevel",
                                    "brightness",
                                    1
                                )
                            }
                            startPositionY = currentPositionY
                        } else if (dY < 0 && dY < -35) {
                            isXok = false
                            player.findViewById<LinearLayout>(R.id.sliderContainer).visibility =
                                View.VISIBLE
                            // Lowering continues while the value is at least 0.01, with the same
                            // 0.05 step, window update and persistence as raising.
                            if (player.brightnessValue >= 0.01) {
                                player.brightnessValue -= 0.05F
                                player.findViewById<ProgressBar>(R.id.progressBar).progress =
                                    (player.brightnessValue * 20).toInt()
                                winParams.screenBrightness = player.brightnessValue
                                myWindow.attributes = winParams
                                player.extensions.sharedPreference(
                                    player,
                                    player.brightnessValue,
                                    "brightnessLevel",
                                    "brightness",
                                    1
                                )
                            }
                            startPositionY = currentPositionY
                        }
                    }
                }
                super.onTouch(view, motionEvent)
            }

            else -> {
                super.onTouch(view, motionEvent)
            }
        }
    }

    /**
     * Double tap plays the rotate animation on forwardImage, hides the image when the animation
     * ends, and seeks forward 5000.
     */
    override fun onDoubleClick() {
        val animation = AnimationUtils.loadAnimation(player, R.anim.rotate)
        player.findViewById<ImageView>(R.id.forwardImage).visibility = View.VISIBLE
        player.findViewById<ImageView>(R.id.forwardImage).startAnimation(animation)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {}
            override fun onAnimationEnd(p0: Animation?) {
                player.findViewById<ImageView>(R.id.forwardImage).visibility = View.GONE
            }

            override fun onAnimationRepeat(p0: Animation?) {}
        })
        player.playerClass.increment(5000)

        super.onDoubleClick()
    }

    override fun onClick() {
        // Single tap toggles the PlayerView controller between shown and hidden.
        if (!player.findViewById<PlayerView>(R.id.playerView).isControllerVisible) {
            player.findViewById<PlayerView>(R.id.playerView).showController()
        } else {
            player.findViewById<PlayerView>(R.id.playerView).hideController()
        }
        super.onClick()
    }

}
