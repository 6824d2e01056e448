package com.brimelix.oneplayer

import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.MediaItem

/**
 * Ends the A-B loop: hides the label and requeues the whole video without the clip bounds.
 */
class ActivityPlayerBack12LongClick(private val back12: ActivityPlayerBack12) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val textView = back12.player.findViewById<TextView>(R.id.fixTimer)
        textView.visibility = View.GONE
        PlayerClass.player.clearMediaItems()
        PlayerClass.player.addMediaItem(MediaItem.fromUri(back12.player.videoUri))
        // Passing false here, where starting a loop passes true.
        back12.player.playerClass.playSwitch(false)
        return true
    }

}
