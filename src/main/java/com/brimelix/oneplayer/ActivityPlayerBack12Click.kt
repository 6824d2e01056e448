package com.brimelix.oneplayer

import android.view.View
import android.widget.Toast

/**
 * Tap handler on the loop label, which only hints that a long press ends the loop.
 */
class ActivityPlayerBack12Click(private val back12: ActivityPlayerBack12) : View.OnClickListener {
    override fun onClick(view: View) {
        Toast.makeText(back12.player, "Long Click to Stop Loop", Toast.LENGTH_SHORT)
            .show()
    }

}
