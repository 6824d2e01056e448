/*
 * On a long click, hides the loop label, puts the whole video from videoUri back in place of the
 * clip, and calls playSwitch(false).
 */
package com.brimelix.oneplayer

import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.MediaItem

class AbLoopLongClickListener(private val loopDone: AbLoopDoneClickListener) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val textView = loopDone.player.findViewById<TextView>(R.id.fixTimer)
        textView.visibility = View.GONE
        PlayerClass.player.clearMediaItems()
        PlayerClass.player.addMediaItem(MediaItem.fromUri(loopDone.player.videoUri))
        loopDone.player.playerClass.playSwitch(false)
        // Returning true consumes the long click, so no tap toast follows.
        return true
    }

}
