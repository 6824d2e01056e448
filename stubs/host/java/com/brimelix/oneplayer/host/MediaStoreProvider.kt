// Stands in for Android's MediaStore provider (authority "media"), which Robolectric lacks:
// video and image rows in an in-memory SQLite database, each pointing at a real file (_data).
// Rows come only from inserts, as the media scanner would make them.
package com.brimelix.oneplayer.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        for (t in listOf("video", "images")) db.execSQL(
            "CREATE TABLE $t (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, _size INTEGER," +
                " duration INTEGER, date_added INTEGER, _data TEXT, mime_type TEXT, relative_path TEXT)"
        )
        return true
    }

    // content://media/<volume>/(video|images)/media[/<id>]
    private fun table(uri: Uri): String? {
        val s = uri.pathSegments
        // The volume segment is never checked, so every volume shares one table per kind, unlike
        // MediaStore, which keeps volumes apart; any other path gives null or 0 here, where
        // MediaStore throws.
        return if (s.size in 3..4 && (s[1] == "video" || s[1] == "images") && s[2] == "media") s[1] else null
    }

    private fun where(uri: Uri, selection: String?): String? {
        val id = uri.pathSegments.getOrNull(3) ?: return selection
        return "_id=${id.toLong()}" + if (selection.isNullOrEmpty()) "" else " AND ($selection)"
    }

    // One column of the row an item URI names.
    private fun item(uri: Uri, column: String): String? =
        if (uri.pathSegments.size != 4) null
        else query(uri, arrayOf(column), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        table(uri)?.let { db.query(it, projection, where(uri, selection), selectionArgs, null, null, sortOrder) }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val t = table(uri) ?: return null
        val v = ContentValues(values ?: ContentValues())
        fun def(k: String, x: Any) { if (v.get(k) == null) v.put(k, x.toString()) }
        if (v.get("_data") == null) {
            // With no _data the file goes under the app's filesDir, not onto the shared volume
            // where MediaStore would place it by relative_path.
            val f = File(context!!.filesDir, "${v.getAsString("relative_path") ?: ""}/${v.getAsString("_display_name") ?: System.currentTimeMillis()}")
            f.parentFile!!.mkdirs()
            v.put("_data", f.absolutePath)
        }
        val f = File(v.getAsString("_data"))
        def("_display_name", f.name)
        def("_size", f.length())
        def("relative_path", "${f.parentFile?.name}/")
        def("date_added", System.currentTimeMillis() / 1000)
        // The MIME type defaults by table alone, whatever the file name, whereas MediaStore
        // derives it from the name's extension.
        def("mime_type", if (t == "video") "video/mp4" else "image/png")
        return ContentUris.withAppendedId(uri, db.insertOrThrow(t, null, v))
    }

    // Like MediaStore, deleting a row deletes its file.
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val t = table(uri) ?: return 0
        db.query(t, arrayOf("_data"), where(uri, selection), selectionArgs, null, null, null).use {
            while (it.moveToNext()) it.getString(0)?.let { p -> File(p).delete() }
        }
        return db.delete(t, where(uri, selection), selectionArgs)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        table(uri)?.let { db.update(it, values, where(uri, selection), selectionArgs) } ?: 0

    override fun getType(uri: Uri): String? = item(uri, "mime_type")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(
            File(item(uri, "_data") ?: throw FileNotFoundException(uri.toString())),
            ParcelFileDescriptor.parseMode(mode)
        )

    /** Indexes a video file the test made; returns its item URI. dateAdded is in seconds. */
    fun addVideo(file: File, durationMs: Long, dateAdded: Long = System.currentTimeMillis() / 1000): Uri =
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put("_data", file.absolutePath)
            put("duration", durationMs)
            put("date_added", dateAdded)
        })!!

    companion object {
        /** Registers a fresh, empty provider for "media"; call once per test before launching activities. */
        @JvmStatic
        fun install(): MediaStoreProvider = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    }
}
