package com.brimelix.oneplayer

/**
 * Runs on the UI thread to tell the adapter an item was added.
 */
class ActivityPlayerLoadVideos1Run(private val loadVideos1: ActivityPlayerLoadVideos1) : Runnable {
    override fun run() {
        // Uses the list size at run time, which may already include later additions from the
        // loader thread.
        loadVideos1.player.listAdapter?.notifyItemInserted(
            Extensions.exlist.size
        )
    }

}
