package com.brimelix.oneplayer

import android.view.View
import android.widget.Chronometer
import android.widget.Toast

/**
 * Long press cancels the sleep timer before it fires and hides the chronometer.
 */
class ActivityPlayerBack8LongClick(private val back8: ActivityPlayerBack8) :
    View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        // Throws if no sleep timer was set; the chronometer only gets this listener after one is
        // started.
        back8.player.sleepTimer!!.cancel()
        Toast.makeText(back8.player, "Timer is Stopped", Toast.LENGTH_SHORT).show()
        back8.player.findViewById<Chronometer>(R.id.chronometer).stop()
        // Eight equals View.GONE.
        back8.player.findViewById<Chronometer>(R.id.chronometer).visibility = 8
        return true
    }

}
