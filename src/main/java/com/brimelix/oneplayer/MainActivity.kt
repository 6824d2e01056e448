/*
 * Runs the app's home screen: a main scroll of cards, a recycler showing favourite videos as a
 * list or a grid, and a "last played" card that reopens either a local video or an earlier video
 * group. Layout mode, favourites and last-played entries are all read from and written to shared
 * preferences through Extensions, and the string "no" marks an empty entry. Favourites and the
 * last-played card are filled on worker threads that post their view updates back to the UI
 * thread. `previousPath` and `loader` are shared between those threads and the UI code, so stale
 * results can be recognised and dropped. `remove()` and `onBackPressed` switch between the main
 * scroll and the recycler.
 */
package com.brimelix.oneplayer

import android.Manifest
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.CursorIndexOutOfBoundsException
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.storage.FirebaseStorage
import com.brimelix.oneplayer.exrtas.AdapterVideoGrid
import com.brimelix.oneplayer.exrtas.ListAdapter
import com.brimelix.oneplayer.exrtas.ModelVideo
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    // True shows the recycler as a three-column grid, false as a vertical list. It is loaded in
    // onCreate, flipped by the isList button and saved back to the same preference key.
    internal var isGrid = false
    lateinit var recyclerView: RecyclerView
    // Only one of the two adapters is bound at a time, and both are built over the same `favList`,
    // so switching layout keeps whatever rows are already loaded.
    var listAdapter: ListAdapter? = null
    internal var adapterVideoGrid: AdapterVideoGrid? = null
    // The link bottom sheet is built on the first click only. Later clicks show the same dialog
    // again, so text typed earlier is still in the field.
    private var dialog: BottomSheetDialog? = null
    private var oldSelection : Int = 2
    // This is the backing list for whichever adapter is bound. It is changed only on the UI
    // thread, and each change is followed by an adapter notification.
    var favList = ArrayList<ModelVideo>()
    internal val extensions=Extensions()
    private var allVids=true
    // Holds the stored path the last-played card was last built from. onResume and onBackPressed
    // rebuild the card only when the stored path differs from this, so returning to the screen
    // does not reload the thumbnail every time.
    private var previousPath = ""
    // Holds the newest favourites worker. Rows posted by an older worker check this reference and
    // are dropped once a reload has replaced it.
    private var loader: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor=ContextCompat.getColor(this,R.color.app_default)
        // Layout preferences are read before initializeViews and the icon choice below use them.
        isGrid= extensions. readSharedPreference(this@MainActivity, "main_activity", "isList", 2)as Boolean
        // The stored value is cast straight to Int, so a preference holding another type throws
        // here, before the try block below.
        oldSelection=extensions.readSharedPreference(this@MainActivity,"main_activity","selection",3)as Int
        try {
            setContentView(R.layout.activity_main)
            setSupportActionBar(toolbar)
            toolbar_layout.title = " "
            initializeViews()
            // The icon shows the layout the button will switch to, so grid mode shows the list
            // icon and list mode shows the grid icon.
            if (isGrid) {
                isList.setImageResource(R.drawable.list)
            } else {
                isList.setImageResource(R.drawable.grid)
            }
            // The all-videos screen opens right away only when checkAndRequest returns true.
            // Otherwise the same request code 10 comes back through onRequestPermissionsResult,
            // which opens the screen once permission is granted.
            all_video_card.setOnClickListener {

                if (extensions.checkAndRequest(
                        this@MainActivity,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        10
                    )
                ) {
                    this@MainActivity.startActivity(
                        Intent(this@MainActivity, AllVideoActivity::class.java)
                    )
                }
            }

            // The store app is tried first through a market: URI. If no activity can handle it,
            // the same search opens as a web page instead.
            main_status.setOnClickListener {
                try {
                    this@MainActivity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pub:Sample Studio")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    this@MainActivity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/search?q=pub:Sample Studio")
                        )
                    )
                }
            }
            // When the app was not installed from the store, the status text is replaced. It is
            // still clickable and opens the store search.
            if (!extensions.isInstalledViaGooglePlay(this)) {
                main_status.text = resources.getString(R.string.not_installed)
            }


        } catch (e: Exception) {
            // Any failure while building the layout or wiring listeners ends up here and is shown
            // as a toast with the exception's message. Setup that comes after the failing line is
            // skipped.
            e.stackTrace
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }
        // This runs outside the try, so an exception from showAds is not turned into a toast.
        extensions.showAds(this,my_template)
    }

    // Binds the recycler to a fresh adapter over `favList`, using the layout manager that matches
    // `isGrid`. It is called again whenever the layout is toggled or the list card is opened.
    private fun initializeViews() {
        this.recyclerView = recyclerView_videos
        this.recyclerView.itemAnimator = DefaultItemAnimator()
        if (!isGrid) {
            this.recyclerView.layoutManager =
                LinearLayoutManager(
                    this,
                    LinearLayoutManager.VERTICAL,
                    false
                )
            this.listAdapter = ListAdapter(this, this.favList)
            this.recyclerView.adapter = this.listAdapter
        } else {
            this.recyclerView.layoutManager =
                GridLayoutManager(this, 3)
            adapterVideoGrid = AdapterVideoGrid(this, this.favList)
            this.recyclerView.adapter = this.adapterVideoGrid
        }
    }

    // Slides the floating button in or out, starting the animation before the visibility change.
    // The `up` flag chooses the direction, and the list argument does not affect the result.
    fun showFab(up: Boolean, tobedeleted: java.util.ArrayList<Uri>) {
        if(up){
            fab_main.startAnimation(extensions.animation(this,R.anim.btmtotop))
            fab_main.visibility = View.VISIBLE
        }else{
            fab_main.startAnimation(extensions.animation(this,R.anim.toptobtm))
            fab_main.visibility=GONE
        }

    }

    // Returns true when favourites are being listed now, and false when a permission request with
    // code 1 is pending. In that case onRequestPermissionsResult calls listMyFav later if the
    // permission is granted.
    internal fun checkPermissionsFavs(): Boolean {
        // Before Android M, storage permission is granted at install time, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            listMyFav()
            return true
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                1
            )
            return false
        } else {
            listMyFav()
            return true
        }
    }

    // Two independent request codes are handled: 1 comes from checkPermissionsFavs and 10 from the
    // all-videos card. Each branch returns, so at most one of them runs.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    listMyFav()
                } else {
                    Toast.makeText(this, "Storage permission was not granted", Toast.LENGTH_SHORT)
                        .show()
                }
                return
            }
        }
        when (requestCode) {
            10 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startActivity(
                        Intent(
                            this,
                            AllVideoActivity::class.java
                        )
                    )
                } else {
                    Toast.makeText(this, "Storage permission was not granted", Toast.LENGTH_SHORT)
                        .show()
                }
                return
            }
        }
    }

    // Dispatches clicks by view id. Each branch either switches what the screen shows or opens
    // another activity.
    fun main(view: View){
        when(view.id){
            // Shows the recycler again and rebinds a fresh adapter over `favList`, in the current
            // layout mode.
            R.id.list_card ->{
                remove()
                initializeViews()
            }
            // listMyFav returns true only when no favourites are stored. In that case the empty
            // animation is made visible after remove() has hidden it, and the user is told how to
            // add favourites.
            R.id.fav_card ->{
                if(!listMyFav()){
                    remove()
                }else{
                    main_empty_lottie.visibility=VISIBLE
                    Toast.makeText(this,"Long Click to add video in Favourite",Toast.LENGTH_SHORT).show()
                }
            }
            R.id.create_linkable ->{
                val sheetView = layoutInflater.inflate(R.layout.bottom_linkable, null)
                // The sheet's listeners are attached only here, on the first click, so later
                // clicks reuse the same field and buttons.
                if(dialog==null){
                dialog = BottomSheetDialog(this@MainActivity)
                dialog!!.setContentView(sheetView)
                dialog?.show()
                    val link=sheetView.findViewById<TextInputEditText>(R.id.input_link)
                    val doneButton=sheetView.findViewById<Button>(R.id.link_done)
                    val clearButton=sheetView.findViewById<Button>(R.id.link_clear)
                    // The done button doubles as a paste button. It is labelled for pasting while
                    // the field is empty and labelled done once it holds text.
                    link.addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(p0: Editable?) {
                            if(p0.toString()==""){
                                doneButton.text=getString(R.string.past)
                            }else doneButton.text=resources.getText(R.string.done)
                        }
                        override fun beforeTextChanged(
                            p0: CharSequence?, p1: Int,
                            p2: Int, p3: Int
                        ) {
                        }
                        override fun onTextChanged(
                            p0: CharSequence?, p1: Int,
                            p2: Int, p3: Int
                        ) {
                        }
                    })
                    clearButton.setOnClickListener {
                           link.setText(extensions.editable(""))

                    }
                    doneButton.setOnClickListener {
                        // An empty field makes the button paste the first clipboard item; an empty
                        // clipboard leaves it empty. A filled field opens a group for the link.
                        if(link.text.toString()=="") {
                            val clipBoard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clipText = clipBoard.primaryClip?.getItemAt(0)?.text
                            link.setText(extensions.editable(clipText?.toString() ?: ""))
                        }else{
                            val url: String = link.text.toString()
                            val uri = Uri.parse(url)
                            // A stored group port is reused for the new link group. When none is
                            // stored ("no"), a fresh 9-character random string is used, and
                            // nothing is saved here.
                            var port= extensions.readSharedPreference(this,"last_upload","port",0) as String
                            if(port=="no"){
                                port=extensions.getRandomString(9)
                            }
                            // The link is passed to GroupActivity as a parsed Uri, flagged both as
                            // chosen here and as a link, so that screen can tell it apart from a
                            // file pick.
                            val goup = Intent(this, GroupActivity::class.java)
                            goup.putExtra("Uri", uri)
                            goup.putExtra("port", port)
                            goup.putExtra("fromChoose",true)
                            goup.putExtra("isLink", true )
                            startActivity(goup)
                        }
                    }
            }else{
                    // The sheet already exists, so it is just shown again with its earlier state.
                    dialog?.show()
                }
            }
            R.id.create_video_group ->{
                this.startActivity(Intent(this,ChooseActivity::class.java))
            }
            // Hosting reuses the local last-played entry. The same stored string is sent both as
            // the Uri extra and as the port extra.
            R.id.open_byte ->{
            val lastPath = extensions.readSharedPreference(this, "last_play", "last_uri", 0) as String
            val intent = Intent(this, NsdHoster::class.java)
            intent.putExtra("Uri", Uri.parse(lastPath))
            intent.putExtra("port", lastPath)
            intent.putExtra("asHost", true)
            startActivity(intent)
        }
            R.id.tutorial ->{
                this.startActivity(Intent(this,TutoActivity::class.java))
            }
            R.id.feedBack->{
                this.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse("https://feedback.example/oneplayer.html")))
            }
            // Toggles the mode, rebinds the recycler, saves the new mode and swaps the icon, in
            // that order. Rebinding comes first so the saved mode always matches what is on
            // screen.
            R.id.isList->{
                if(!isGrid){
                    isGrid=true
                    initializeViews()
                    extensions.sharedPreference(this,isGrid,"main_activity","isList",2)
                    isList.setImageResource(R.drawable.list)
                }else{
                    isGrid=false
                    initializeViews()
                    extensions.sharedPreference(this,isGrid,"main_activity","isList",2)
                    isList.setImageResource(R.drawable.grid)
                }
            }
            R.id.settings ->{
                this.startActivity(Intent(this,SettingActivity::class.java))
            }



        }
    }

    // Shows the recycler area in place of the main scroll. onBackPressed does the reverse.
    private fun remove() {
        scroll_main.visibility= GONE
        main_empty_lottie.visibility=GONE
        scroll_rv.visibility=VISIBLE
    }

    // Clears `favList`, binds a new empty adapter, then starts a worker that appends one row per
    // stored URI. It returns true only when the stored list is "no", meaning no favourites, and
    // false once loading has started, including when every entry later turns out to be gone.
    private fun listMyFav(): Boolean {
    allVids=false
    remove()
    val rv=findViewById<RecyclerView>(R.id.recyclerView_videos)
    favList.clear()
    // Favourites are stored as one comma-separated string of URIs, for example "a,b,c", which
    // splits into three URIs.
    var favUri = extensions.readSharedPreference(this,"fav","uri",0) as String
    val uris =favUri.split(",")
    // On "no" the method returns before the header text, adapter or worker is touched, so the
    // recycler keeps its current adapter over the now-cleared list.
    if(favUri=="no"){
        return true
    }
    findViewById<TextView>(R.id.all_vid_text).text=getString(R.string.fav)
    findViewById<TextView>(R.id.all_vid_text).startAnimation(extensions.animation(this,R.anim.lefttoright))
    // A new adapter is built over the cleared list before the worker starts, so each
    // notifyItemInserted below reaches the adapter that is actually bound.
    if (!isGrid) {
        rv.layoutManager=LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL, false)
        listAdapter = ListAdapter(this, favList)
        rv.adapter = listAdapter
    } else {
        rv.layoutManager= GridLayoutManager(this, 3)
        adapterVideoGrid = AdapterVideoGrid(this,favList)
        rv.adapter = adapterVideoGrid
    }
        // Each URI is resolved on a worker thread because reading the name, duration and size goes
        // through the content resolver and the media framework. Each adapter notification is
        // posted back to the UI thread, where rows of a loader that a reload replaced are dropped.
        object : Thread() {
        override fun run() {
            super.run()
            // URIs are processed one at a time in stored order, so rows appear in the same order
            // as the saved string.
            for(uriString in uris){
                Log.i("error",uriString)
                val uri = Uri.parse(uriString)
                try {
                val videoTitle = extensions.fileName(this@MainActivity.contentResolver,uri)
                // fileName answers "na" for a video that is gone; it is dropped like an empty cursor.
                if (videoTitle == "na") throw CursorIndexOutOfBoundsException("$uri is gone")
                val duration = extensions.duration(this@MainActivity,uri)
                val videoDuration = extensions.durationFormat(duration)
                val size = extensions.getFileSize(this@MainActivity,uri)
                // The item is built here; the list the adapter reads is appended on the UI thread.
                val item = ModelVideo(0,uri,videoTitle,videoDuration,size)
                        // `isGrid` is read when the row is ready, not when the worker started. A
                        // layout toggle during loading therefore notifies whichever adapter is
                        // current by then.
                        if (!isGrid) {
                            runOnUiThread {
                                // Inside this lambda, `this` is the worker thread. A row from a
                                // worker that a newer listMyFav call replaced is ignored, so two
                                // loads never interleave rows.
                                if (loader !== this) return@runOnUiThread
                                favList.add(item); listAdapter!!.notifyItemInserted(favList.size - 1)
                            }
                        }else{
                            runOnUiThread {
                                if (loader !== this) return@runOnUiThread
                                favList.add(item); adapterVideoGrid!!.notifyItemInserted(favList.size - 1)
                            }
                        }
               }catch (e: CursorIndexOutOfBoundsException){
                   // A URI that can no longer be read is removed from the saved string, and the
                   // list is then reloaded.
                   if (favUri.contains(uri.toString(), true)) {
                       // With no comma, the string holds only this one URI, so the whole list
                       // becomes "no".
                       if (!favUri.contains(",",true)) {
                           favUri = "no"
                           extensions.sharedPreference(this@MainActivity,"no","fav","uri",0)
                       } else {
                           // This removes a URI that is followed by a comma, for example "a,b,c"
                           // minus b gives "a,c". The last URI has no trailing comma, so it is
                           // left for the suffix check below.
                           favUri = favUri.replace(uri.toString() + ",", "")
                           extensions.sharedPreference(this@MainActivity,favUri,"fav","uri",0)
                       }
                       // This handles the last URI: "a,b,c" minus c becomes "a,b". A string
                       // already cleared to "no" cannot match here.
                       if (favUri.endsWith("," + uri.toString())) {
                           favUri = favUri.removeSuffix("," + uri.toString())
                           extensions.sharedPreference(this@MainActivity,favUri,"fav","uri",0)
                       }
                       // The reload goes through checkPermissionsFavs and so starts a new worker.
                       // That replaces `loader`, and any further rows from this worker are then
                       // dropped.
                       runOnUiThread {
                           if (loader !== this) return@runOnUiThread
                           Toast.makeText(this@MainActivity, "One item was deleted", Toast.LENGTH_SHORT).show()
                           checkPermissionsFavs()
                       }

                   }
               }
            }
        }
    }.also { loader = it }.start()
    // Loading continues in the background, so false here does not mean that any favourite was
    // found.
    return false
}


    // Notifications are cancelled only when the shared player is not playing, so playback started
    // from this screen keeps its notification.
    override fun onDestroy() {
        try {
            // The platform NotificationManager is looked up by class only from M on. Older
            // versions go through the compat wrapper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val notificationManager =
                    getSystemService(NotificationManager::class.java)
                if (!PlayerClass.player.isPlaying) {
                    notificationManager.cancelAll()
                }
            } else {
                val notificationManager =
                    NotificationManagerCompat.from(this)
                if (!PlayerClass.player.isPlaying) {
                    notificationManager.cancelAll()
                }
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
        finally {
            // super.onDestroy runs in finally, so it is called even if reading the player state
            // throws.
            super.onDestroy()
        }
}
    // Picks which entry the last-played card shows. A stored group port other than "no" means the
    // uploaded group entry is shown, and otherwise the local last-played video is shown.
    override fun onResume() {
        try {
            // The flag is set on every resume, before any preference read that could throw.
            Extensions.main=true
            val lastUri = extensions.readSharedPreference(
                this, "last_upload",
                "lastUri", 0
            ) as String
            // The port is read as a nullable String. A missing value therefore compares unequal to
            // "no" and leads to the group branch.
            val lastPort = extensions.readSharedPreference(
                this, "last_upload",
                "port", 0
            ) as String?
            if (lastPort == "no") {
                val lastPlayUri = extensions.readSharedPreference(
                    this@MainActivity,
                    "last_play", "last_uri", 0
                ) as String
                if (previousPath != lastPlayUri) {
                    lastPlay(false)
                }

            } else {
                // The card is rebuilt only when the stored path differs from the one it was last
                // built from.
                if (previousPath != lastUri) {

                    lastPlay(true)
                }
            }
        }catch (e : Exception){
            // Any exception in the reads above clears the local last-played entry and hides the
            // card. It also shows a toast saying the video was deleted, whatever the actual cause
            // of the exception.
            extensions.sharedPreference(this,"no","last_play","last_uri",0)
            Toast.makeText(this@MainActivity, "Last playing video was deleted", Toast.LENGTH_SHORT).show()
            findViewById<CardView>(R.id.last_play).visibility= GONE
        }
        super.onResume()
    }

     // Builds the last-played card from either the group entry (fromInvite) or the local entry.
     // The card is hidden first, then a worker checks that the video still exists, extracts a
     // thumbnail and posts the visible card back to the UI thread. The outer try covers only the
     // code that runs before the worker starts, not the worker itself.
     internal fun lastPlay(fromInvite: Boolean) {
         try {
        val storedPath = if (fromInvite) {
            extensions.readSharedPreference(
                this@MainActivity,
                "last_upload", "lastUri", 0
            ) as String
        } else {
            extensions.readSharedPreference(
                this@MainActivity,
                "last_play", "last_uri", 0
            ) as String
        }

                        // "no" means nothing is stored, so the card simply stays hidden.
                        if (storedPath != "no") {
                            findViewById<CardView>(R.id.last_play).visibility = GONE
                            // `previousPath` is set before the worker checks the file. A gone
                            // video therefore is not checked again on every resume.
                            previousPath = storedPath
                            Thread {
                                var uri = Uri.parse(storedPath)
                               val title = extensions.fileName(this@MainActivity.contentResolver,uri)
                                    if (title == "na") {
                                        // A gone group video offers to delete the group's stored
                                        // name in Firebase Storage, but only when a port is still
                                        // saved. The card then falls back to the local entry.
                                        if (fromInvite) {
                                            val port = extensions.readSharedPreference(
                                                this@MainActivity,
                                                "last_upload", "port", 0
                                            ) as String
                                            if(port != "no"){
                                                runOnUiThread {
                                                    val sheetView = layoutInflater.inflate(R.layout.delete, null)
                                                    val dialog = BottomSheetDialog(this@MainActivity)
                                                    dialog.setContentView(sheetView)
                                                    dialog.show()
                                                    val delete_btn = sheetView!!.findViewById<Button>(R.id.delete_btn)
                                                    val text = sheetView!!.findViewById<TextView>(R.id.delete_text)
                                                    text!!.text = getString(R.string.delete2)
                                                    delete_btn!!.setOnClickListener {
                                                        val storage = FirebaseStorage.getInstance()
                                                        val mref = storage.getReference()
                                                        // The object at "<port>/video/name" is deleted. Only
                                                        // on success are both the uploaded URI and the port
                                                        // reset to "no", so a failed delete keeps the group
                                                        // entry for a later retry.
                                                        mref.child(port).child("video").child("name").delete()
                                                            .addOnSuccessListener(object :
                                                                OnSuccessListener<Void?> {
                                                                override fun onSuccess(unused: Void?) {
                                                                    extensions.sharedPreference(
                                                                        this@MainActivity,
                                                                        "no",
                                                                        "last_upload",
                                                                        "lastUri",
                                                                        0
                                                                    )
                                                                    extensions.sharedPreference(
                                                                        this@MainActivity,
                                                                        "no",
                                                                        "last_upload",
                                                                        "port",
                                                                        0
                                                                    )
                                                                    Toast.makeText(
                                                                        this@MainActivity,
                                                                        "Port Cleared",
                                                                        Toast.LENGTH_SHORT
                                                                    ).show()
                                                                }
                                                            })
                                                            .addOnFailureListener(object :
                                                                OnFailureListener {
                                                                override fun onFailure(e: Exception) {
                                                                    Toast.makeText(
                                                                        this@MainActivity,
                                                                        "Unable to clear port: " + e.message,
                                                                        Toast.LENGTH_SHORT
                                                                    ).show()

                                                                }
                                                            })
                                                    }
                                                }
                                            }

                                            // Posted right after the dialog, without waiting for
                                            // the user's choice, so the card switches to the local
                                            // last-played entry either way.
                                            runOnUiThread { lastPlay(false) }
                                        } else {
                                            // A gone local video clears its entry, so later
                                            // resumes see "no" and keep the card hidden.
                                            extensions.sharedPreference(
                                                this@MainActivity,
                                                "no",
                                                "last_play",
                                                "last_uri",
                                                0
                                            )
                                            runOnUiThread {
                                                findViewById<CardView>(R.id.last_play).visibility = GONE


                                            }
                                        }
                                        // Ends the worker, so the thumbnail and click handling
                                        // below are never reached for a gone video.
                                        return@Thread

                                    }

                                // The stored position is cast to Long and passed to the player
                                // as-is. It is also formatted as Int for the card text.
                                val lastPosition = extensions.readSharedPreference(
                                    this@MainActivity,
                                    "last_play", "last_position", 4
                                ) as Long

                                // Reading the frame and shrinking it happen on the worker because
                                // they decode video. The retriever is released as soon as the
                                // frame is taken.
                                val mmr = MediaMetadataRetriever()
                                mmr.setDataSource(this@MainActivity, uri)
                                var bitmap = mmr.frameAtTime
                                mmr.release()
                                // The frame is scaled and cropped to 300 by 110 pixels.
                                // OPTIONS_RECYCLE_INPUT lets the full-size frame be recycled, so
                                // only the result may be used afterwards.
                                bitmap = ThumbnailUtils.extractThumbnail(
                                    bitmap,
                                    300,
                                    110,
                                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT
                                )
                                // The text, visibility and bitmap are set together in one
                                // UI-thread post, so the card does not appear half-filled.
                                runOnUiThread {
                                    last_time.text =
                                        if (!fromInvite) extensions.durationFormat(lastPosition.toInt()) else "Your previous video group is still alive."

                                    findViewById<CardView>(R.id.last_play).visibility = VISIBLE
                                    last_text.text = title
                                    // Selecting the title lets a marquee-ellipsized TextView
                                    // scroll a long name.
                                    last_text.isSelected = true
                                    last_thumbnail.setImageBitmap(bitmap)
                                }
                                // The listener captures `uri`, `title` and `lastPosition` from
                                // this run. A later rebuild of the card replaces it with a new
                                // listener.
                                findViewById<CardView>(R.id.last_play)
                                    .setOnClickListener {


                                        // Reopening a group reads the port again at click time, so
                                        // a port cleared by the delete dialog is passed on as
                                        // "no".
                                        if (fromInvite) {
                                            val port = extensions.readSharedPreference(
                                                this@MainActivity,
                                                "last_upload", "port", 0
                                            ) as String?
                                            val goup = Intent(this@MainActivity, GroupActivity::class.java)
                                            goup.putExtra("Uri", uri)
                                            goup.putExtra("port", port)
                                            // "isOld" tells GroupActivity it is resuming a group
                                            // that already exists rather than creating one.
                                            goup.putExtra("isOld", true)
                                            startActivity(goup)


                                        } else {
                                            try {
                                                val playVideo = ArrayList<Uri>()
                                                playVideo.add(uri)
                                                // While a video is already playing, the running
                                                // player is brought forward with "isResume" instead
                                                // of starting a new one at the saved position.
                                                if (!PlayerClass.player.isPlaying) {
                                                    val intent =
                                                        Intent(
                                                            this@MainActivity,
                                                            ActivityPlayer::class.java
                                                        )
                                                    intent.putExtra("videoTitle", title)
                                                    intent.putParcelableArrayListExtra("uri",playVideo)
                                                    intent.putExtra("lastPosition", lastPosition)
                                                    this@MainActivity.startActivity(intent)
                                                } else {
                                                    // CLEAR_TOP together with NEW_TASK reuses an
                                                    // existing player activity instead of stacking a
                                                    // second one on top.
                                                    startActivity(
                                                        Intent(
                                                            this@MainActivity,
                                                            ActivityPlayer::class.java
                                                        ).putExtra("isResume", true)
                                                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                    )
                                                }

                                            } catch (e: Exception) {
                                                // If reading the player state throws, the video is
                                                // still opened fresh at the saved position.
                                                val playVideo = ArrayList<Uri>()
                                                playVideo.add(uri)
                                                val intent = Intent(
                                                    this@MainActivity,
                                                    ActivityPlayer::class.java
                                                )
                                                intent.putExtra("videoTitle", title)
                                                intent.putParcelableArrayListExtra("uri",playVideo)
                                                intent.putExtra("lastPosition", lastPosition)
                                                this@MainActivity.startActivity(intent)
                                                e.printStackTrace()
                                            }
                                        }
                                    }
                            }.start()
                        } else findViewById<CardView>(R.id.last_play).visibility = GONE

                    }catch (e : Exception){
                    // A failure before the worker starts clears only the local entry. The group
                    // entry is kept, so its port is not lost.
                    if (!fromInvite) extensions.sharedPreference(this,"no","last_play","last_uri",0)
                    findViewById<CardView>(R.id.last_play).visibility= GONE
                }
    }



    // While the recycler is showing, back returns to the main scroll and refreshes the last-played
    // card the same way onResume does. On the main scroll, back moves the task to the background
    // instead of finishing the activity.
    override fun onBackPressed() {
        if(
            scroll_main.visibility==GONE){
            // This reverses remove(): the main scroll is shown again and the recycler area is
            // hidden.
            scroll_main.visibility=VISIBLE
            scroll_rv.visibility= GONE
            val lastUri = extensions.readSharedPreference(
                this@MainActivity, "last_play",
                "last_uri", 0
            ) as String
            try {
                val lastUri = extensions.readSharedPreference(
                    this@MainActivity, "last_upload",
                    "lastUri", 0
                ) as String
                val lastPort = extensions.readSharedPreference(
                    this@MainActivity, "last_upload",
                    "port", 0
                ) as String?
                if (lastPort == "no") {
                    // As in onResume, the local entry is used only when no group port is stored,
                    // and the card is rebuilt only when its stored path has changed.
                    val lastPlayUri = extensions.readSharedPreference(
                        this@MainActivity,
                        "last_play", "last_uri", 0
                    ) as String
                    if (previousPath != lastPlayUri) {
                        lastPlay(false)
                    }

                } else {
                    if (previousPath != lastUri) {
                        lastPlay(true)
                    }
                }
            }catch (e : Exception){
                // A failed read clears the local entry and hides the card, exactly as onResume
                // does.
                extensions.sharedPreference(this,"no","last_play","last_uri",0)
                Toast.makeText(this@MainActivity, "Last playing video was deleted", Toast.LENGTH_SHORT).show()
                findViewById<CardView>(R.id.last_play).visibility= GONE
            }
        }else{moveTaskToBack(true)}
    }
}
