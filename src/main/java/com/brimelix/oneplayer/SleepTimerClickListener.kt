/*
 * Shows a toast on a tap of the chronometer, telling the user that a long click stops the sleep
 * timer.
 */
package com.brimelix.oneplayer

import android.view.View
import android.widget.Toast

class SleepTimerClickListener(private val timerDone: SleepTimerDoneClickListener) : View.OnClickListener {
    override fun onClick(view: View) {
        Toast.makeText(timerDone.player, "Long Click to Stop the Timer", Toast.LENGTH_SHORT)
            .show()
    }

}
