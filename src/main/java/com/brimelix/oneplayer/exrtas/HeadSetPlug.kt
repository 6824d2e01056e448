/*
 * Pauses the shared player when a headset is unplugged, except on the first broadcast this class
 * receives. ACTION_HEADSET_PLUG is sticky, so registering delivers the current state at once, and
 * that delivery is skipped.
 */
package com.brimelix.oneplayer.exrtas

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brimelix.oneplayer.PlayerClass

class HeadSetPlug : BroadcastReceiver() {

    companion object{
        var Microphone_Plugged_in = false
        var actionOnFirstComplete = false
    }

    override fun onReceive(context: Context, intent: Intent) {
        when(intent.action!!) {
            Intent.ACTION_HEADSET_PLUG -> {
                when(intent.getIntExtra("state", -1)) {
                    0 -> {
                        Microphone_Plugged_in = false
                        if (actionOnFirstComplete) {
                            PlayerClass.player.playWhenReady = false
                        }
                    }
                }
            }
        }
        // Set after every broadcast, so only the first one is ignored.
        actionOnFirstComplete = true
    }
}
