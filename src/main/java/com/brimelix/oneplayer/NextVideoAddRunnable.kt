package com.brimelix.oneplayer

import com.brimelix.oneplayer.exrtas.ModelVideo

/**
 * Runs on the UI thread to add an item to the list and tell the adapter.
 */
class NextVideoAddRunnable(private val loader: NextVideosLoader, private val item: ModelVideo) : Runnable {
    override fun run() {
        // Appending and then notifying size - 1 keeps list and adapter positions in step; a fifth
        // item is position 4.
        Extensions.exlist.add(item)
        // With no adapter yet, the item is still added but nothing is notified.
        loader.player.listAdapter?.notifyItemInserted(
            Extensions.exlist.size - 1
        )
    }

}
