/*
 * On a long click of the chronometer, cancels player.sleepTimer, shows a toast, and stops and
 * hides the chronometer.
 */
package com.brimelix.oneplayer

import android.view.View
import android.widget.Chronometer
import android.widget.Toast

class SleepTimerLongClickListener(private val timerDone: SleepTimerDoneClickListener) :
    View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        // sleepTimer must be set at this point, or the non-null assertion throws.
        timerDone.player.sleepTimer!!.cancel()
        Toast.makeText(timerDone.player, "Timer is Stopped", Toast.LENGTH_SHORT).show()
        timerDone.player.findViewById<Chronometer>(R.id.chronometer).stop()
        timerDone.player.findViewById<Chronometer>(R.id.chronometer).visibility = View.GONE
        // Returning true consumes the long click, so the tap toast does not also appear.
        return true
    }

}
