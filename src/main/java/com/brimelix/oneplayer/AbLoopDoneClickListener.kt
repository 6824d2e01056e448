/*
 * Applies the A-B loop picked with two seek bars. If the start is before the end, the current
 * video is replaced by a clip of that range, which plays on repeat while a label shows the range.
 * If not, the label is hidden and a toast warns. The label's tap and long-click listeners hold
 * this listener, so they can reach the activity and its videoUri.
 */
package com.brimelix.oneplayer

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.material.bottomsheet.BottomSheetDialog

class AbLoopDoneClickListener(
    val player: ActivityPlayer,
    private val fixStart: SeekBar,
    private val fixEnd: SeekBar,
    private val dialog: BottomSheetDialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Any running countDownTimer on the activity is cancelled first, whichever branch follows.
        if (player.countDownTimer != null) {
            player.countDownTimer!!.cancel()
        }
        // Equal positions count as invalid: a start of 5000 and an end of 5000 go to the else
        // branch.
        if (fixStart.progress < fixEnd.progress) {
            // Seek bar progress is used directly as milliseconds, so 12000 and 30000 play the
            // video from 12 s to 30 s.
            val mediaItem = MediaItem.Builder().setUri(player.videoUri)
                .setClipStartPositionMs(fixStart.progress.toLong())
                .setClipEndPositionMs(fixEnd.progress.toLong()).build()
            // Clearing before adding leaves the clip as the only item, so REPEAT_MODE_ONE loops
            // just this range.
            PlayerClass.player.clearMediaItems()
            PlayerClass.player.addMediaItem(mediaItem)
            player.playerClass.playSwitch(true)
            player.playerClass.setRepeatMode(Player.REPEAT_MODE_ONE)
            player.findViewById<TextView>(R.id.fixTimer).visibility =
                View.VISIBLE
            val timer: String =
                player.extensions.durationFormat(fixStart.progress).toString() +
                        "->" + player.extensions.durationFormat(fixEnd.progress).toString()
            player.findViewById<TextView>(R.id.fixTimer).text = timer
            (player.findViewById<TextView>(R.id.fixTimer)).setOnClickListener(
                AbLoopClickListener(this)
            )
            (player.findViewById<TextView>(R.id.fixTimer)).setOnLongClickListener(
                AbLoopLongClickListener(this)
            )
            // The sheet is dismissed only for a valid range; after the warning it stays open for
            // another try.
            dialog.dismiss()
        } else {
            val fixTimer = player.findViewById<TextView>(R.id.fixTimer)
            fixTimer.visibility = View.GONE
            Toast.makeText(
                player,
                "Invalid Time Selection: Start Time must be less",
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

}
