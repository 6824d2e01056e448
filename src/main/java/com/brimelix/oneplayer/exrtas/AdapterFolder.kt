/*
 * Shows each folder name as a row. A tap turns the shared RecyclerView into a list or grid of that
 * folder's videos, which a background thread fetches by querying the MediaStore for videos whose
 * path contains the name. The list or grid choice is stored in shared preferences under "isList"
 * and the sort choice under "selection". Whichever video adapter is installed reads videoList, so
 * rows are added only on the UI thread, each followed by an insert notification.
 */
package com.brimelix.oneplayer.exrtas

import android.annotation.SuppressLint
import android.app.Activity
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.content.ContentUris
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brimelix.oneplayer.Extensions
import com.brimelix.oneplayer.R

/**
 * Lists folder names; tapping one swaps recyclerView to that folder's videos and wires textView as
 * a back button and isListView as the list or grid toggle.
 */
class AdapterFolder(
    var context: Activity,
    var folderList: ArrayList<String>,
    private val recyclerView: RecyclerView,
    private val isListView: ImageView,
    private val textView: TextView
) : RecyclerView.Adapter<AdapterFolder.MyViewHolder>() {

    /**
     * Both the list and the grid adapters are given this same list, so a toggle reuses the rows
     * loaded so far without running the query again.
     */
    var videoList = ArrayList<ModelVideo>()
    private var adapterVideoGrid: AdapterVideoGrid? = null
    var listAdapter: ListAdapter? = null
    /**
     * Holds the most recently started load thread. The UI-thread check in loadVideos compares each
     * posted row's thread against it.
     */
    private var loader: Thread? = null
    private val extensions = Extensions()
    /**
     * Overwritten from preferences at the start of every load, before the thread reads it. It is
     * then passed to extensions.sortOrder.
     */
    private var oldSelection: Int = 2
    /**
     * true means grid mode. It is refreshed from preferences on every bind, flipped by the toggle,
     * and decides which adapter receives insert notifications.
     */
    var isGrid = false


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.list_folder, parent, false)
        return MyViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {


        val foldername: String = folderList[position]
        holder.tvFolder.text = foldername
        // Re-read on every bind so a saved toggle is picked up. The as Boolean cast throws if the
        // stored value is not a Boolean.
        isGrid = extensions.readSharedPreference(
            context,
            "main_activity",
            "isList",
            2
        ) as Boolean
        holder.itemView.setOnClickListener {

            // The header becomes a back button titled with the folder. Tapping it hides the
            // toggle, restores the folder title and icon, and installs a fresh AdapterFolder on a
            // two-column grid.
            textView.text = foldername
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.back, 0, 0, 0)
            textView.setOnClickListener {
                isListView.visibility = View.GONE
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.abc_folder, 0, 0, 0)
                textView.text = context.resources.getString(R.string.tab_text_2)
                recyclerView.layoutManager = GridLayoutManager(context, 2)
                recyclerView.adapter = AdapterFolder(context, folderList, recyclerView, isListView, textView)
            }


            isListView.visibility = View.VISIBLE
            // Flips isGrid, saves it, and installs a new adapter over the same videoList: a
            // three-column grid in grid mode, a vertical list otherwise. The icon shows the mode a
            // tap would switch to, so the list icon appears while in grid mode.
            isListView.setOnClickListener {
                if (!isGrid) {
                    isGrid = true
                    extensions.sharedPreference(context, isGrid, "main_activity", "isList", 2)
                    isListView.setImageResource(R.drawable.list)
                    recyclerView.layoutManager = GridLayoutManager(context, 3)
                    adapterVideoGrid = AdapterVideoGrid(context, videoList)
                    recyclerView.adapter = adapterVideoGrid
                } else {
                    isGrid = false
                    extensions.sharedPreference(context, isGrid, "main_activity", "isList", 2)
                    isListView.setImageResource(R.drawable.grid)
                    recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                    listAdapter = ListAdapter(context, videoList)
                    recyclerView.adapter = listAdapter
                }
            }

            // Sets the icon for the current mode before any toggle happens.
            if (isGrid) {
                isListView.setImageResource(R.drawable.list)
            } else {
                isListView.setImageResource(R.drawable.grid)
            }

            // The adapter is installed before loadVideos fills videoList, so rows appear as the
            // background thread hands them over.
            if (!isGrid) {
                recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                listAdapter = ListAdapter(context, videoList)
                recyclerView.adapter = listAdapter
            } else {
                recyclerView.layoutManager = GridLayoutManager(context, 3)
                adapterVideoGrid = AdapterVideoGrid(context, videoList)
                recyclerView.adapter = adapterVideoGrid

            }

            // Runs again on every tap of a folder, clearing the list and starting a new thread
            // whose rows replace the older load's.
            loadVideos(foldername)
        }

    }

    override fun getItemCount(): Int {
        return folderList.size
    }

    internal fun loadVideos(folderName: String) {
        // Cleared on the calling (UI) thread; the worker hands each row to the UI thread, which
        // adds it.
        videoList.clear()
        // Read at each load, so a changed sort takes effect the next time a folder is opened.
        oldSelection =
            extensions.readSharedPreference(context, "main_activity", "selection", 3) as Int

        // This try covers only creating and starting the thread. Anything thrown inside run()
        // happens on the worker and is not caught here.
        try {
            val thread: Thread = object : Thread() {
                override fun run() {
                    super.run()

                    val projection = arrayOf(
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DISPLAY_NAME,
                        MediaStore.Video.Media.DURATION
                    )

                    val sortOrder: String = extensions.sortOrder(oldSelection)

                    // With % on both sides the name may appear anywhere in the path. For example,
                    // "Movies" also matches "/sdcard/MyMovies2/a.mp4" and files in subfolders, and
                    // a % or _ in the name acts as a wildcard.
                    val selection = MediaStore.Video.Media.DATA + " like?"
                    val selectionArgs = arrayOf("%$folderName%")

                    val cursor: Cursor? = context.contentResolver.query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        selection, selectionArgs,
                        sortOrder
                    )
                    // A null cursor leaves the list empty.
                    if (cursor != null) {
                        val idColmn: Int = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                        val nameColumn: Int =
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                        val durationColumn: Int =
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                        val sizeColumn: Int = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)

                        while (cursor.moveToNext()) {
                            val id: Long = cursor.getLong(idColmn)
                            val name: String = cursor.getString(nameColumn)
                            // Size is read as a string so a missing value shows up as null.
                            // Otherwise it is parsed with toLong, for example "1048576", and
                            // passed to formater.
                            val size: String? = cursor.getString(sizeColumn)
                            // rows without a size are skipped
                            if (size != null) {
                                var skip = false
                                val fileSize: String = extensions.formater(context, size.toLong())
                                val uri: Uri = ContentUris.withAppendedId(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    id
                                )

                                // getInt returns 0 for a null duration, which sends the row to the
                                // fallback below.
                                var duration: Int = cursor.getInt(durationColumn)

                                // If the file also reports 0, the row is skipped. If reading the
                                // file throws, skip stays false and the row is kept with duration
                                // 0.
                                if (duration == 0) {
                                    // fall back to reading the duration from the file itself
                                    try {
                                        duration = extensions.duration(context, uri)
                                        if (duration == 0) {
                                            skip = true
                                        }
                                    } catch (ex: RuntimeException) {
                                        ex.printStackTrace()
                                    }
                                }

                                val formattedDuration = extensions.durationFormat(duration)
                                if (!skip) {
                                    val item = ModelVideo(id, uri, name, formattedDuration, fileSize)
                                    extensions.logs(name)
                                    // The item is built on the worker thread but added on the UI
                                    // thread, so the adapters never see the list change off the
                                    // main thread.
                                    context.runOnUiThread {
                                        // Rows of a loader that a later load replaced are dropped.
                                        if (loader !== this) return@runOnUiThread
                                        videoList.add(item)
                                        // videoList.size - 1 is the index just appended. Only the
                                        // adapter matching isGrid is notified, and the other may
                                        // be null.
                                        if (isGrid) adapterVideoGrid?.notifyItemInserted(videoList.size - 1)
                                        else listAdapter?.notifyItemInserted(videoList.size - 1)
                                    }
                                }
                            }

                        }
                    }
                    cursor?.close()
                }
            }

            // loader is assigned before start, so even the first posted row passes the identity
            // check.
            loader = thread
            thread.start()
        } catch (e: Exception) {
            // Shows the exception message as a long toast instead of letting the tap crash.
            Toast.makeText(context, e.message + ", cause: " + e.localizedMessage + " ", Toast.LENGTH_LONG)
                .show()
        }

    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Bound in onBindViewHolder to the folder name at this position.
         */
        var tvFolder: TextView = itemView.findViewById(R.id.folder_name)

    }

}
