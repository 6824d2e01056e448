/*
 * A countdown that pauses playback when time runs out. Each tick does nothing. On finish it stops
 * and hides the chronometer and calls playSwitch(false). If the activity holds a countDownTimer,
 * it also cancels that timer and hides the fixTimer label.
 */
package com.brimelix.oneplayer

import android.os.CountDownTimer
import android.view.View
import android.widget.Chronometer
import android.widget.TextView

class SleepTimer(
    private val timerDone: SleepTimerDoneClickListener,
    private val minutes: Long,
    millisInFuture: Long,
    countDownInterval: Long
) :
    CountDownTimer(
        millisInFuture,
        countDownInterval
    ) {
    /**
     * Ticks are ignored because the chronometer shows the elapsed time by itself.
     */
    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        timerDone.player.findViewById<Chronometer>(R.id.chronometer).stop()
        timerDone.player.findViewById<Chronometer>(R.id.chronometer).visibility = View.GONE
        timerDone.player.playerClass.playSwitch(false)
        // The label is hidden only when a countDownTimer exists; otherwise it is left as it is.
        if (timerDone.player.countDownTimer != null) {
            timerDone.player.countDownTimer!!.cancel()
            timerDone.player.findViewById<TextView>(R.id.fixTimer).visibility = View.GONE
        }
    }

}
