/*
 * Handles the button broadcasts from the media notification by driving the shared PlayerClass
 * player and the activity held in the companion field. Play and pause both toggle playback, and
 * pip enters or leaves picture-in-picture. Resume reopens the activity, finish tears everything
 * down, and loop cycles the repeat mode and then redraws the notification.
 */
package com.brimelix.oneplayer.exrtas

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import com.brimelix.oneplayer.ActivityPlayer
import com.brimelix.oneplayer.PlayerClass
import com.brimelix.oneplayer.R
import com.google.android.exoplayer2.Player

class NotificationReceiver: BroadcastReceiver() {
    companion object{
        /**
         * Static, so every receiver instance sees the same activity; while it is null, the safe
         * calls below do nothing.
         */
        var activity: ActivityPlayer? =null
    }
    override fun onReceive(context: Context, intent: Intent) {
        when(intent.action){
            "play" -> PlayerClass.playToggle()
            "pause" -> PlayerClass.playToggle()
            "pip" ->
            {
                // Picture-in-picture needs API 24 or higher, so older devices only get a toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (activity?.isInPictureInPictureMode!!) {
                        activity?.moveTaskToBack(true)
                    } else {
                        // A receiver's context is not an activity, so starting an activity from it
                        // needs the new-task flag.
                        context.startActivity(Intent(context,ActivityPlayer::class.java).putExtra("isPip",true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }

                } else Toast.makeText(context,"Not available on this device", Toast.LENGTH_SHORT).show()
            }
            "resume" ->
            {
                context.startActivity(Intent(context,ActivityPlayer::class.java).putExtra("isResume",true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            "finish" -> {
                try{
                    // Notification 1 is cancelled here and again in the catch, so it disappears
                    // even if releasing the player throws.
                    activity?.notificationManager?.cancel(1)
                    PlayerClass.player.release()
                    activity?.finish()
                }catch (e:Exception){
                    activity?.notificationManager?.cancel(1)
                }
            }
            "loop" ->{
                // Switches the mode first, then reads the new mode back to pick its icon.
                PlayerClass.switchRepeatMode()
                // Any mode other than off or one is repeat all.
                val loop =when (PlayerClass.getRepeatMode()) {
                    Player.REPEAT_MODE_OFF -> R.drawable.loop
                    Player.REPEAT_MODE_ONE -> R.drawable.repeat_one
                    else -> R.drawable.loop2
                }
                // Rebuilds the notification so the play or pause icon matches the player's current
                // state.
                if(PlayerClass.player.isPlaying) activity?.mediaNotification(R.drawable.pause_noti,loop)
                else activity?.mediaNotification(R.drawable.play_noti,loop)
            }
        }

    }
}
