package com.brimelix.oneplayer

import com.brimelix.oneplayer.exrtas.ModelVideo

/**
 * Runs on the UI thread to add an item to the list and tell the adapter.
 */
class ActivityPlayerLoadVideos1Run(private val loadVideos1: ActivityPlayerLoadVideos1, private val item: ModelVideo) : Runnable {
    override fun run() {
        Extensions.exlist.add(item)
        loadVideos1.player.listAdapter?.notifyItemInserted(
            Extensions.exlist.size - 1
        )
    }

}
