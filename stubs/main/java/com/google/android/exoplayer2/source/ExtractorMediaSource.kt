// Stand-in for ExoPlayer's ExtractorMediaSource, gone by the served 2.14.2; it hands on to its
// successor, ProgressiveMediaSource.
package com.google.android.exoplayer2.source

import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.upstream.DataSource

object ExtractorMediaSource {
    /**
     * Lacks the real Factory's setters, such as setExtractorsFactory.
     */
    class Factory(dataSourceFactory: DataSource.Factory) {
        private val factory = ProgressiveMediaSource.Factory(dataSourceFactory)

        fun createMediaSource(uri: Uri): MediaSource = factory.createMediaSource(MediaItem.fromUri(uri))
    }
}
