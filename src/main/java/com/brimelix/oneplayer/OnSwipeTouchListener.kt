/*
 * Turns the raw touch events of a view into click, double-click, long-press and four-direction
 * swipe callbacks. onTouch hands every event to a GestureDetector, which init builds around the
 * inner GestureListener. That listener classifies each gesture and calls one of the open hooks at
 * the bottom of the class. The hooks do nothing by default, so a subclass overrides only the
 * gestures it cares about.
 */
package com.brimelix.oneplayer

import android.content.Context
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

open class OnSwipeTouchListener(c: Context) : View.OnTouchListener {

    private val gestureDetector: GestureDetector

    /**
     * The result is the detector's result. Because onDown returns true, the down event is
     * consumed, and the view then keeps sending this listener the rest of the gesture.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(motionEvent)
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Both limits are in pixels: the distance between the two MotionEvents, and the fling
         * velocity in pixels per second as the detector reports it.
         */
        private val SWIPE_THRESHOLD = 300;
        private val SWIPE_VELOCITY_THRESHOLD = 100;

        // Fires only once the tap can no longer become a double tap.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onClick()
            return super.onSingleTapConfirmed(e)
        }

        /**
         * Returning false here would make onTouch return false for ACTION_DOWN. The view would
         * then stop delivering the later events, so no tap, long press or fling could be
         * recognised.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            onDoubleClick()
            return super.onDoubleTap(e)
        }

        override fun onLongPress(e: MotionEvent) {
            onLongClick()
            super.onLongPress(e)
        }
        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            try {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                // The larger axis of movement picks horizontal or vertical; a tie goes to the
                // vertical branch. Example: diffX = -400, diffY = 120, velocityX = -900 is
                // horizontal, clears both limits, and has diffX < 0, so onSwipeLeft is called.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight()
                        } else {
                            onSwipeLeft()
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        Log.i("fling", diffY.toString())
                        // Screen y grows downward, so a negative diffY means the finger moved up.
                        if (diffY < 0) {
                            onSwipeUp()
                        } else {
                            onSwipeDown()
                        }
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            // A fling is always reported as not consumed.
            return false
        }

    }
    /**
     * GestureListener is an inner class, so it can call this instance's open hooks.
     */
    init {
        gestureDetector = GestureDetector(c, GestureListener())
    }

    open fun onClick() {}
    open fun onDoubleClick() {}
    open fun onLongClick() {}
    open fun onSwipeLeft() {}

    open fun onSwipeRight() {}

    open fun onSwipeUp() {}

    open fun onSwipeDown() {}

}
