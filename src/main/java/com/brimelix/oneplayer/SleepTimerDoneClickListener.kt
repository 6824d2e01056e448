/*
 * Starts the sleep timer chosen in a NumberPicker. The picked label is parsed as minutes, the
 * chronometer is reset and shown, and a SleepTimer for that span is stored in player.sleepTimer.
 * The chronometer then gets tap and long-click listeners that hold this listener to reach the
 * activity.
 */
package com.brimelix.oneplayer

import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.NumberPicker
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog

class SleepTimerDoneClickListener(
    val player: ActivityPlayer,
    private val minuteLabels: Array<String>,
    private val numPicker: NumberPicker,
    private val dialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The picker value indexes minuteLabels, so value 2 with labels "5", "10", "15" gives 15
        // minutes. A label that is not a number throws here.
        val minutes = minuteLabels[numPicker.value].toLong()
        Toast.makeText(
            player, "Pause in: " + minutes + " min",
            Toast.LENGTH_SHORT
        ).show()
        player.findViewById<Chronometer>(R.id.chronometer).base = SystemClock.elapsedRealtime()
        player.findViewById<Chronometer>(R.id.chronometer).visibility = View.VISIBLE
        player.findViewById<Chronometer>(R.id.chronometer).start()

        // start() returns the timer, so sleepTimer holds the running instance that the long-click
        // listener cancels.
        player.sleepTimer = SleepTimer(
            this, minutes,
            player.extensions.minutesToMilli(minutes),
            1000
        ).start()

        (player.findViewById<Chronometer>(R.id.chronometer)).setOnClickListener(
            SleepTimerClickListener(
                this
            )
        )

        (player.findViewById<Chronometer>(R.id.chronometer)).setOnLongClickListener(
            SleepTimerLongClickListener(
                this
            )
        )
        dialog.dismiss()
    }

}
