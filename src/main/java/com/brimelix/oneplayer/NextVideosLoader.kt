/*
 * Runs on a background thread. It queries MediaStore for external videos, newest first, and turns
 * each usable row into a ModelVideo. Rows with no size or name are skipped. A zero duration is
 * read again from the file, and the row is dropped if it is still zero. Each item goes to the UI
 * thread through NextVideoAddRunnable, which appends it to Extensions.exlist and notifies the
 * activity's list adapter, so the list changes only on the main thread.
 */
package com.brimelix.oneplayer

import android.annotation.SuppressLint
import android.content.ContentUris
import android.provider.MediaStore
import com.brimelix.oneplayer.exrtas.ModelVideo

class NextVideosLoader(val player: ActivityPlayer) : Thread() {
    @SuppressLint("Recycle")
    override fun run() {
        super.run()
        val projection: Array<String> = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DURATION
        )
        // With DATE_ADDED descending, the newest videos are read and posted first.
        val sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC"
        val cursor = player.application.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            projection,
            null, null,
            sortOrder
        )
        // query can return null; in that case nothing is posted.
        if (cursor != null) {
            // getColumnIndexOrThrow throws if a projected column is absent, before any row is
            // read.
            val Idcol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val durationCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
            val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(Idcol)
                val filename = cursor.getString(nameCol)
                // Size is read as a string so that a NULL column shows up as null instead of 0
                // before toLong is called.
                val size = cursor.getString(sizeCol)
                var null_video: Boolean

                // null_video starts out true for a row that lacks a size or a name, and it blocks
                // both the formatting and the posting.
                null_video = size == null || filename == null
                if (!null_video) {
                    val fileSize = player.extensions.formater(player, size.toLong())
                    val contentUri =
                        ContentUris.withAppendedId(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            id
                        )
                    // A zero here means MediaStore had no usable duration, and that case triggers
                    // the fallback below.
                    var milliSec = cursor.getInt(durationCol)
                    // MediaStore reported no duration: read it from the file, skip the video if still zero
                    if (milliSec == 0) {
                        try {
                            milliSec = player.extensions.duration(
                                player, contentUri
                            )
                            null_video = milliSec == 0
                        } catch (e: RuntimeException) {
                            e.printStackTrace()
                        }
                    }
                    val formattedDuration = player.extensions.durationFormat(milliSec)
                    if (!null_video) {
                        // The item is built here; the UI thread adds it to the list and tells the
                        // adapter.
                        val item = ModelVideo(
                                id,
                                contentUri,
                                filename, formattedDuration, fileSize
                            )
                        // Each item is posted separately, so rows appear one at a time while the
                        // cursor is still being walked.
                        player.runOnUiThread(
                            NextVideoAddRunnable(
                                this, item
                            )
                        )
                    }
                }
            }
            cursor.close()
        }
    }
}
