/*
 * Shows a short toast telling the user that a long click on the loop label, not a tap, ends the
 * A-B loop.
 */
package com.brimelix.oneplayer

import android.view.View
import android.widget.Toast

class AbLoopClickListener(private val loopDone: AbLoopDoneClickListener) : View.OnClickListener {
    override fun onClick(view: View) {
        Toast.makeText(loopDone.player, "Long Click to Stop Loop", Toast.LENGTH_SHORT)
            .show()
    }

}
