package com.brimelix.oneplayer

import android.view.View
import android.widget.Toast

/**
 * Tap handler on the chronometer, which only hints that a long press stops the timer.
 */
class ActivityPlayerBack8Click(private val back8: ActivityPlayerBack8) : View.OnClickListener {
    override fun onClick(view: View) {
        Toast.makeText(back8.player, "Long Click to Stop the Timer", Toast.LENGTH_SHORT)
            .show()
    }

}
