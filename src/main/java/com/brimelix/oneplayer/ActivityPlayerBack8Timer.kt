package com.brimelix.oneplayer

import android.os.CountDownTimer
import android.view.View
import android.widget.Chronometer
import android.widget.TextView

/**
 * Sleep timer: does nothing per tick and pauses playback when it runs out.
 */
class ActivityPlayerBack8Timer(
    private val back8: ActivityPlayerBack8,
    private val millis: Long,
    millisInFuture: Long,
    countDownInterval: Long
) :
    CountDownTimer(
        millisInFuture,
        countDownInterval
    ) {
    override fun onTick(millisUntilFinished: Long) {
    }

    override fun onFinish() {
        back8.player.findViewById<Chronometer>(R.id.chronometer).stop()
        // Eight equals View.GONE.
        back8.player.findViewById<Chronometer>(R.id.chronometer).visibility = 8
        back8.player.playerClass.playSwitch(false)
        // A pending loop countdown is cancelled too and its label hidden.
        if (back8.player.countDownTimer != null) {
            back8.player.countDownTimer!!.cancel()
            val FixTime = back8.player.findViewById<TextView>(R.id.fixTimer)
            FixTime.visibility = View.GONE
        }
    }

}
