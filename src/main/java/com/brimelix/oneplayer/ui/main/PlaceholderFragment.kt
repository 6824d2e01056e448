/*
 * Shows one of three pages chosen by the section number: 0 lists every device video from
 * MediaStore, 1 lists favourites stored in shared preferences as a comma-joined string of URIs,
 * and 2 lists folder names taken from each video's path. onCreate passes the section number to
 * PageViewModel. The observer in onCreateView builds the RecyclerView adapter for that page before
 * it starts loadVideos or loadMyFav. Those methods read on a worker thread and post each item to
 * the UI thread with notifyItemInserted. The list/grid choice and the sort selection are kept in
 * Extensions preferences, and videosList and listAdapter sit in the companion, so every instance
 * shares them. sortOrder clears that list and restarts loadVideos, and the loader field keeps out
 * rows from a load that has been replaced.
 */
package com.brimelix.oneplayer.ui.main

import android.content.ContentUris
import android.content.Context
import android.database.CursorIndexOutOfBoundsException
import android.os.Bundle
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.brimelix.oneplayer.Extensions
import com.brimelix.oneplayer.R
import com.brimelix.oneplayer.exrtas.AdapterFolder
import com.brimelix.oneplayer.exrtas.AdapterVideoGrid
import com.brimelix.oneplayer.exrtas.ListAdapter
import com.brimelix.oneplayer.exrtas.ModelVideo

/**
 * One instance exists per tab. It holds its own favourites list, folder list and the adapters over
 * them, while the all-videos data lives in the companion.
 */
class PlaceholderFragment : Fragment() {

    private lateinit var pageViewModel: PageViewModel
    /**
     * Stored sort selection code, reread from preferences by loadVideos and sortOrder before use.
     * It is 2 until the first read, and Restore also writes 2.
     */
    var oldSelection = 2
    val extensions = Extensions()
    /**
     * Filled only by loadMyFav, which clears it first. favAdapterVideoGrid or favListAdapter
     * displays it.
     */
    var favList : ArrayList<ModelVideo> = ArrayList()
    /**
     * Folder names, each added once. The list belongs to this instance, so a new fragment reloads
     * it from MediaStore.
     */
    var folderList : ArrayList<String> = ArrayList()
    /**
     * true shows a three-column grid and false a vertical list. It is read from preferences in
     * onCreateView and written back on every toggle, so pages created later follow the last
     * choice.
     */
    var isGrid = false
    /**
     * Adapters are rebuilt on each layout switch over the same backing list. Worker threads
     * dereference whichever one isGrid selects, so it must be assigned before a load posts rows.
     */
    var adapterVideoGrid: AdapterVideoGrid? = null
    var favAdapterVideoGrid: AdapterVideoGrid? = null
    var favListAdapter: ListAdapter? = null
    var folderAdapter: AdapterFolder? = null

    companion object {
        /**
         * Shared by all instances and kept when the fragment is recreated, so the all-videos page
         * queries MediaStore only while this list is empty. sortOrder clears it to force a reload.
         */
        val videosList = ArrayList<ModelVideo>()
        // The thread now loading videosList; rows of an older one are dropped.
        private var loader: Thread? = null
        private const val ARG_SECTION_NUMBER = "section_number"
        /**
         * Held in the companion like videosList. loadVideos notifies it while the list layout is
         * active.
         */
        var listAdapter: ListAdapter? = null

        @JvmStatic
        fun newInstance(sectionNumber: Int): PlaceholderFragment {
            return PlaceholderFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider(this) scopes PageViewModel to this fragment, so each tab has its own
        // sectionIndex. When arguments are null, the index falls back to 1.
        pageViewModel = ViewModelProvider(this).get(PageViewModel::class.java).apply {
            setIndex(arguments?.getInt(ARG_SECTION_NUMBER) ?: 1)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_zempo, container, false)
        val textView: TextView = root.findViewById(R.id.all_vid_text)
        val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView_videos)
        val emptyAnimation: LottieAnimationView = root.findViewById(R.id.empty_lottie)
        val sortView: ImageView = root.findViewById(R.id.sortOrder)
        val isListView: ImageView = root.findViewById(R.id.isList)
         // The value stored under "isList" is cast to Boolean and used as isGrid, so true means
         // grid here.
         isGrid = extensions.readSharedPreference(requireContext(), "main_activity", "isList", 2) as Boolean

        // Observing with viewLifecycleOwner ties the observer to this view, and a recreated view
        // registers its own. The branches handle section numbers 0, 1 and 2, and any other value
        // leaves the page unconfigured.
        pageViewModel.sectionIndex.observe(viewLifecycleOwner, object : Observer<Int>{
            override fun onChanged(sectionIndex: Int?) {
                extensions.logs(sectionIndex)
                if (sectionIndex != null && sectionIndex == 0){
                    textView.text = resources.getString(R.string.all_videos)
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.abc_playlist, 0, 0, 0)
                    // The toggle icon shows the layout a tap would switch to: the list icon while
                    // in grid, and the grid icon while in list.
                    if (isGrid){
                        isListView.setImageResource(R.drawable.list)
                    }else{
                        isListView.setImageResource(R.drawable.grid)
                    }
                    // The adapter must exist before loadVideos runs, because each posted row calls
                    // notifyItemInserted on listAdapter or adapterVideoGrid with a non-null
                    // assertion.
                    if (!isGrid){
                        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                        listAdapter = activity?.let { it1 -> ListAdapter(it1, videosList) }
                        recyclerView.adapter = listAdapter
                    }else{
                        recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
                        adapterVideoGrid = AdapterVideoGrid(requireActivity(), videosList)
                        recyclerView.adapter = adapterVideoGrid
                    }
                    // A filled shared list is reused as it is, so revisiting the page does not
                    // query MediaStore again.
                    if (videosList.isEmpty()){
                        loadVideos(emptyAnimation,false)
                    }
                    sortView.visibility = View.VISIBLE
                    isListView.visibility = View.VISIBLE
                    sortView.setOnClickListener(object:View.OnClickListener{
                        override fun onClick(p0: View?) {
                            sortOrder()
                        }
                    })

                    isListView.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(p0: View?) {

                            // Each switch saves the new isGrid, swaps the layout manager and
                            // builds a fresh adapter over the same videosList. Rows already loaded
                            // stay, and a load still running notifies whichever adapter isGrid now
                            // selects.
                            if (isGrid){
                                isGrid = false
                                extensions.sharedPreference(requireContext(), isGrid, "main_activity", "isList",2)
                                isListView.setImageResource(R.drawable.grid)
                                recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                                listAdapter = ListAdapter(requireActivity(),videosList)
                                recyclerView.adapter = listAdapter

                            }else{
                                isGrid = true
                                extensions.sharedPreference(requireContext(), isGrid, "main_activity", "isList",2)
                                isListView.setImageResource(R.drawable.list)
                                recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
                                adapterVideoGrid = AdapterVideoGrid(requireContext(), videosList)
                                recyclerView.adapter = adapterVideoGrid

                            }

                        }
                    })
                }else if (sectionIndex != null && sectionIndex == 1){
                    textView.text = resources.getString(R.string.favourite)
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.favourite_filled, 0, 0, 0)
                    // The favourite adapter is assigned here, before loadMyFav below, because its
                    // worker posts notifyItemInserted calls to that adapter.
                    if (isGrid){
                        isListView.setImageResource(R.drawable.list)
                        recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
                        favAdapterVideoGrid = AdapterVideoGrid(requireActivity(), favList)
                        recyclerView.adapter = favAdapterVideoGrid
                    }else{
                        isListView.setImageResource(R.drawable.grid)
                        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                        favListAdapter = ListAdapter(requireActivity(),favList)
                        recyclerView.adapter = favListAdapter
                    }

                    isListView.setOnClickListener(object : View.OnClickListener{
                        override fun onClick(p0: View?) {

                            // This toggle works like the all-videos one but over favList. The new
                            // flag is saved, so pages created later open in the same layout.
                            if (!isGrid){
                                isGrid = true
                                extensions.sharedPreference(requireContext(), isGrid, "main_activity", "isList",2)
                                isListView.setImageResource(R.drawable.list)
                                recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
                                favAdapterVideoGrid = AdapterVideoGrid(requireActivity(), favList)
                                recyclerView.adapter = favAdapterVideoGrid

                            }else{
                                isGrid = false
                                extensions.sharedPreference(requireContext(), isGrid, "main_activity", "isList",2)
                                isListView.setImageResource(R.drawable.grid)
                                recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                                favListAdapter = ListAdapter(requireActivity(),favList)
                                recyclerView.adapter = favListAdapter

                            }

                        }
                    })
                    isListView.visibility = View.VISIBLE
                    // loadMyFav returns true only when the stored favourites equal "no", which
                    // shows the empty animation. Otherwise the animation hides as soon as the
                    // loader starts, before any entry is checked.
                    if (loadMyFav()){
                        emptyAnimation.visibility = View.VISIBLE
                    }else{
                        emptyAnimation.visibility = View.GONE
                    }
                }else if (sectionIndex != null && sectionIndex == 2){
                    textView.text = resources.getString(R.string.tab_text_2)
                    textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.abc_folder, 0, 0, 0)
                    // Folders always use a two-column grid, whatever isGrid holds. AdapterFolder
                    // also receives the RecyclerView, the toggle icon and the title view.
                    recyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
                    folderAdapter = AdapterFolder(requireActivity(),folderList, recyclerView, isListView, textView)
                    recyclerView.adapter = folderAdapter
                    // A folder load passes no animation view and does not set loader, so it never
                    // replaces an all-videos load and is never replaced by one.
                    if (folderList.isEmpty()){
                        loadVideos(null, true)
                    }

                }
            }
        })


        return root
    }

    /**
     * Queries MediaStore on a background thread and feeds rows into either videosList or
     * folderList, depending on loadFolder. Each row is added on the UI thread, so items appear
     * one at a time while the cursor is still being read.
     */
    private fun loadVideos(emptyAnimation : LottieAnimationView? = null, loadFolder: Boolean = false){
        val extensions = Extensions()
        // oldSelection is read on the calling thread before the worker starts, so a sort change
        // made after this call applies only to the next load.
        oldSelection = extensions.readSharedPreference(requireContext(), "main_activity", "selection", 3) as Int

        // loader is assigned to this thread just before start() for all-videos loads only, so each
        // row this thread posts sees itself as current. Inside the posted lambda, `this` is this
        // Thread, which is what the comparison with loader checks.
        object : Thread(){
            override fun run() {
                super.run()
                try {
                    val projection = arrayOf(MediaStore.Video.Media._ID,
                            MediaStore.Video.Media.SIZE,
                            MediaStore.Video.Media.DISPLAY_NAME,
                            MediaStore.Video.Media.DURATION)


                    // The stored selection becomes the sort string passed to the query, so rows
                    // arrive already sorted and are appended in that order.
                    val sortOrder = extensions.sortOrder(oldSelection)

                    // With no selection or arguments, every row of the external video collection
                    // is returned. A null cursor ends the load with nothing added.
                    val cursor = requireContext().contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null,null, sortOrder)
                    if (cursor != null){
                        // getColumnIndexOrThrow throws if a column is missing, and the outer catch
                        // then ends the load.
                        val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                        val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                        val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                        val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)

                        while (cursor.moveToNext()){
                            val id = cursor.getLong(idColumn)
                            val name = cursor.getString(nameColumn)
                            // Size is read as a string so that a missing value appears as null,
                            // and rows without a size are dropped entirely.
                            val size = cursor.getString(sizeColumn)
                            val skipEmptySize : Boolean = size == null
                            if (!skipEmptySize){
                                val fileSize = extensions.formater(context!!, size.toLong())
                                val contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                                // A stored duration of 0 makes extensions.duration probe the item
                                // itself. If that also gives 0, the row is skipped. If the probe
                                // throws a RuntimeException, the row is kept with duration 0.
                                var duration = cursor.getInt(durationColumn)
                                var skip = false
                                if (duration == 0){
                                    try {
                                        duration = extensions.duration(context!!, contentUri)
                                        skip = duration == 0
                                    }catch (e : RuntimeException){
                                        e.printStackTrace()
                                    }
                                }
                                val dur = extensions.durationFormat(duration)

                                if (!skip){
                                    if (loadFolder){
                                        // Folder mode keys on the last directory name. For
                                        // example, "/storage/emulated/0/Movies/clip.mp4" is cut at
                                        // its last slash to "/storage/emulated/0/Movies", and the
                                        // part after the new last slash gives "Movies". Rows whose
                                        // path is null are skipped.
                                        var path = extensions.absoultePath(requireContext(), contentUri)
                                        if (path != null){
                                            var index = path.lastIndexOf("/")
                                            path = path.substring(0,index)
                                            index = path.lastIndexOf("/")+1
                                            val folder = path.substring(index)
                                            // The contains check runs on the UI thread, where
                                            // folderList is changed, so each name is added once.
                                            // Two directories with the same name share one entry.
                                            requireActivity().runOnUiThread {
                                                if (!folderList.contains(folder)){
                                                    folderList.add(folder)
                                                    folderAdapter!!.notifyItemInserted(folderList.size - 1)
                                                }
                                            }
                                        }

                                    }else{
                                        // The item is built on the worker thread. Only the list
                                        // change and the adapter notify are posted, so both stay
                                        // on the main thread.
                                        val item = ModelVideo(id, contentUri, name, dur, fileSize)
                                        requireActivity().runOnUiThread {
                                            // Rows of a loader that a later load replaced are
                                            // dropped.
                                            if (loader !== this) return@runOnUiThread
                                            // Appending and then notifying position size - 1 keeps
                                            // the adapter in step, one insert per row.
                                            videosList.add(item)
                                            if (!isGrid){
                                                listAdapter!!.notifyItemInserted(videosList.size - 1)
                                            }else{
                                                adapterVideoGrid!!.notifyItemInserted(videosList.size - 1)
                                            }
                                            // Each insert also refreshes the empty-state
                                            // animation. emptyAnimation is null when the caller passes no
                                            // animation view.
                                            if (videosList.isEmpty()){
                                                emptyAnimation?.visibility = View.VISIBLE
                                            }else{
                                                emptyAnimation?.visibility = View.GONE
                                            }
                                        }

                                    }
                                }

                            }
                        }
                    }
                    cursor?.close()

                }catch (e : Exception){
                    e.printStackTrace()
                }

            }
        }.also { if (!loadFolder) loader = it }.start()

    }

    /**
     * Reads the favourites preference, a comma-joined string of URIs where "no" means none, and
     * returns true only in that case. Otherwise it starts a worker that turns each URI into a
     * ModelVideo, posts it to favList and prunes entries that no longer resolve, then returns
     * false at once.
     */
    fun loadMyFav() : Boolean{
        // The list is cleared first so that a restart after pruning begins empty.
        favList.clear()
        var favUri = extensions.readSharedPreference(requireContext(),"fav", "uri", 0) as String
        val uris = favUri.split(",")
        if (favUri == "no"){
            return true
        }
        object : Thread(){
            override fun run() {
                super.run()
                // Entries are handled in stored order, and each one needs its own name, duration
                // and size lookups.
                for (uriString in uris){
                    Log.i("error", uriString)
                    val uri = Uri.parse(uriString)
                    try {
                        val name = extensions.fileName(requireContext().contentResolver, uri)
                        val duration = extensions.duration(requireContext(), uri)
                        val durationFormat = extensions.durationFormat(duration)
                        val size = extensions.getFileSize(requireContext(), uri)
                        // extensions.fileName returning "na" is treated as a missing item, so the
                        // entry is removed from the preference instead of shown, and the loop goes
                        // on to the next URI.
                        if (name != "na"){
                            val favModel = ModelVideo(0,uri,name,durationFormat,size)
                            requireActivity().runOnUiThread {
                              // favList is only changed on the UI thread. The insert notifies
                              // whichever favourite adapter matches isGrid.
                              favList.add(favModel)
                              if (isGrid){
                                  favAdapterVideoGrid!!.notifyItemInserted(favList.size - 1)
                              }else{
                                  favListAdapter!!.notifyItemInserted(favList.size - 1)
                              }
                            }
                        }else{

                            if (favUri.contains(uri.toString(), true)){
                                // A stored string without a comma holds only this entry, so the
                                // whole preference becomes "no".
                                if (!favUri.contains(",", true)){
                                    extensions.sharedPreference(requireContext(),"no","fav","uri",0)
                                }else{
                                    // Removing "uri," covers entries that are first or in the
                                    // middle. The following ",uri" pass covers the last entry. For
                                    // example, removing c from "a,b,c" leaves "a,b".
                                    favUri = favUri.replace("${uri}" + ",", "")
                                    extensions.sharedPreference(requireContext(),favUri,"fav","uri",0)
                                }
                                if (favUri.endsWith(",$uri")){
                                    favUri = favUri.removeSuffix(",$uri")
                                    extensions.sharedPreference(requireContext(),favUri,"fav","uri",0)
                                }
                                // The toast is posted because Toast must be shown from the main
                                // thread.
                                requireActivity().runOnUiThread {
                                    Toast.makeText(requireContext(),"One item was deleted",Toast.LENGTH_SHORT).show()
                                }

                            }
                        }
                    }catch (e : CursorIndexOutOfBoundsException){
                        // A CursorIndexOutOfBoundsException from the lookups is pruned the same
                        // way as a missing item. For example, with only "a" stored, the preference
                        // becomes "no".
                        if (favUri.contains(uri.toString(), true)){
                            if (!favUri.contains(",", true)){
                                extensions.sharedPreference(requireContext(),"no","fav","uri",0)
                            }else{
                                favUri = favUri.replace("${uri}" + ",", "")
                                extensions.sharedPreference(requireContext(),favUri,"fav","uri",0)
                            }
                            if (favUri.endsWith(",$uri")){
                                favUri = favUri.removeSuffix(",$uri")
                                extensions.sharedPreference(requireContext(),favUri,"fav","uri",0)
                            }
                            requireActivity().runOnUiThread {
                                Toast.makeText(requireContext(),"One item was deleted",Toast.LENGTH_SHORT).show()
                            }
                            // After pruning, this loader stops; on the UI thread the list is
                            // cleared, the adapter told and loading restarts from the updated
                            // preference, so entries already added are not duplicated.
                            requireActivity().runOnUiThread {
                                favList.clear()
                                if (isGrid){
                                    favAdapterVideoGrid!!.notifyDataSetChanged()
                                }else{
                                    favListAdapter!!.notifyDataSetChanged()
                                }
                                loadMyFav()
                            }
                            return
                        }
                    }



                }
            }
        }.start()



        // This value is returned before the worker finishes, so false says only that some
        // favourites were stored.
        return false
    }

    /**
     * Opens a bottom sheet of six sort options and highlights the stored one. On Apply or Restore
     * it saves the chosen code and reloads the shared video list in that order.
     */
    fun sortOrder(){
        var newSelection = 0
        // Read fresh each time the sheet opens, so it matches the last saved choice.
        oldSelection = extensions.readSharedPreference(requireContext(),"main_activity","selection",3) as Int
        // Apply without a tap keeps the stored order, the one highlighted below.
        newSelection = oldSelection
        val sheetView = layoutInflater.inflate(R.layout.sort_and_filter, requireView().findViewById<LinearLayout>(R.id.sort_parent))
        val dialog = BottomSheetDialog(requireContext())
        dialog.setContentView(sheetView)
        dialog.show()
        //finds views
        val aToz = sheetView.findViewById<TextView>(R.id.a_z)
        val zToa = sheetView.findViewById<TextView>(R.id.z_a)
        val latestFirst = sheetView.findViewById<TextView>(R.id.latest)
        val oldestFirst = sheetView.findViewById<TextView>(R.id.oldest)
        val largestFirst = sheetView.findViewById<TextView>(R.id.largest)
        val smallestFirst = sheetView.findViewById<TextView>(R.id.smallest)
        val apply = sheetView.findViewById<TextView>(R.id.apply)
        val restore = sheetView.findViewById<TextView>(R.id.restore)
        val sortClose = sheetView.findViewById<ImageView>(R.id.sort_close)
        // viewText tracks the highlighted option, so each tap can unhighlight it through
        // removeSelection before highlighting the new one.
        var viewText = aToz

        // Option codes are 0 a_z, 1 z_a, 2 latest, 3 oldest, 4 largest and 5 smallest. A stored
        // value outside 0..5 highlights nothing, and viewText stays aToz.
        when(oldSelection){
            0 ->{
                aToz.background = ContextCompat.getDrawable(requireContext(), R.drawable.sort_button_selected)
                aToz.setTextColor(ContextCompat.getColor(requireContext(),R.color.app_default_dark))
                viewText = aToz
            }
            1 ->{
                zToa.background = ContextCompat.getDrawable(requireContext(), R.drawable.sort_button_selected)
                zToa.setTextColor(ContextCompat.getColor(requireContext(),R.color.app_default_dark))
                viewText = zToa
            }
            2 ->{
                latestFirst.background = ContextCompat.getDrawable(requireContext(), R.drawable.sort_button_selected)
                latestFirst.setTextColor(ContextCompat.getColor(requireContext(),R.color.app_default_dark))
                viewText = latestFirst
            }
            3 ->{
                oldestFirst.background = ContextCompat.getDrawable(requireContext(), R.drawable.sort_button_selected)
                oldestFirst.setTextColor(ContextCompat.getColor(requireContext(),R.color.app_default_dark))
                viewText = oldestFirst
            }
            4 ->{
                largestFirst.background = ContextCompat.getDrawable(requireContext(), R.drawable.sort_button_selected)
                largestFirst.setTextColor(ContextCompat.getColor(requireContext(),R.color.app_default_dark))
                viewText = largestFirst
            }
            5 ->{
                smallestFirst.background = ContextCompat.getDrawable(requireContext(), R.drawable.sort_button_selected)
                smallestFirst.setTextColor(ContextCompat.getColor(requireContext(),R.color.app_default_dark))
                viewText = smallestFirst
            }
        }
        // Each option tap changes only the highlight and newSelection. Nothing is saved or
        // reloaded until Apply.
        aToz.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                extensions.removeSelection(viewText, requireContext())
                aToz.background = ContextCompat.getDrawable(requireContext(), R.drawable.sort_button_selected)
                aToz.setTextColor(ContextCompat.getColor(requireContext(),R.color.app_default_dark))
                newSelection = 0
                viewText = aToz
            }
        })

        zToa.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                extensions.removeSelection(viewText, requireContext())
                zToa.background = ContextCompat.getDrawable(requireContext(), R.drawable.sort_button_selected)
                zToa.setTextColor(ContextCompat.getColor(requireContext(),R.color.app_default_dark))
                viewText = zToa
                newSelection = 1
            }
        })

        largestFirst.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                extensions.removeSelection(viewText, requireContext())
                largestFirst.background = ContextCompat.getDrawable(requireContext(), R.drawable.sort_button_selected)
                largestFirst.setTextColor(ContextCompat.getColor(requireContext(),R.color.app_default_dark))
                viewText = largestFirst
                newSelection = 4
            }
        })

        smallestFirst.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                extensions.removeSelection(viewText, requireContext())
                smallestFirst.background = ContextCompat.getDrawable(requireContext(), R.drawable.sort_button_selected)
                smallestFirst.setTextColor(ContextCompat.getColor(requireContext(),R.color.app_default_dark))
                viewText = smallestFirst
                newSelection = 5
            }
        })

        oldestFirst.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                extensions.removeSelection(viewText, requireContext())
                oldestFirst.background = ContextCompat.getDrawable(requireContext(), R.drawable.sort_button_selected)
                oldestFirst.setTextColor(ContextCompat.getColor(requireContext(),R.color.app_default_dark))
                viewText = oldestFirst
                newSelection = 3
            }
        })

        latestFirst.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                extensions.removeSelection(viewText, requireContext())
                latestFirst.background = ContextCompat.getDrawable(requireContext(), R.drawable.sort_button_selected)
                latestFirst.setTextColor(ContextCompat.getColor(requireContext(),R.color.app_default_dark))
                viewText = latestFirst
                newSelection = 2
            }
        })

        apply.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // newSelection starts at the stored order, so pressing Apply without tapping an
                // option keeps it.
                oldSelection = newSelection
                // Saving first matters, because loadVideos rereads the selection from preferences
                // rather than using newSelection.
                extensions.sharedPreference(requireContext(),oldSelection,"main_activity","selection",3)
                dialog.cancel()
                // Clearing and notifying empties the shared list at once. The new load then
                // replaces loader, so rows still queued from an older load are not mixed into the
                // new order.
                videosList.clear()
                if (isGrid){
                    adapterVideoGrid?.notifyDataSetChanged()
                }else{
                    listAdapter?.notifyDataSetChanged()
                }

                // No animation view is passed, so this reload does not update the empty-state
                // animation.
                loadVideos(null,false)
            }
        })

        restore.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                    // Restore writes code 2, the latestFirst option, and then reloads exactly as
                    // Apply does.
                    oldSelection = 2
                extensions.sharedPreference(requireContext(),oldSelection,"main_activity","selection",3)
                dialog.cancel()
                videosList.clear()
                if (isGrid){
                    adapterVideoGrid?.notifyDataSetChanged()
                }else{
                    listAdapter?.notifyDataSetChanged()
                }
                loadVideos(null,false)
            }
        })

        // Closing discards any taps, so the stored selection and the list stay as they were.
        sortClose.setOnClickListener{
            dialog.cancel()
        }
    }
}
