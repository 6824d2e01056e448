/*
 * Runs the screen that hosts shared video playback: it plays one chosen video in a local player,
 * lists devices in a bottom sheet and lets the user pick a video from the device's MediaStore.
 * onCreate either opens the chooser or plays the "Uri" extra. It then builds an NSDHostClass with
 * a listener and starts its discovery on a background thread. A picked video comes back through
 * adapterHelper, which reloads the player and, after the first pick, calls sayHello. The companion
 * videoUri and the static NsdPlayerClassHost.player are shared across these paths, and swipes on
 * the player step the music volume or the window brightness.
 */
package com.brimelix.oneplayer

import android.Manifest
import android.content.ContentUris
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.brimelix.oneplayer.exrtas.ModelVideo
import com.brimelix.oneplayer.exrtas.NsdListAdapter
import com.brimelix.oneplayer.nsd.NSDHostClass
import com.brimelix.oneplayer.nsd.NsdDeviceAdapter
import com.brimelix.oneplayer.nsd.NsdModel
import com.brimelix.oneplayer.nsd.NsdPlayerClassHost

class NsdHoster : AppCompatActivity() {
    /**
     * Built on the first video and reused afterwards: later videos go through initializePlayer on
     * the same instance instead of building a new host.
     */
    private var nsd: NsdPlayerClassHost? = null
    /**
     * Assigned in onCreate only after the video branch has run; the shutdown calls in
     * onBackPressed and onDestroy sit inside try blocks, so an access before assignment is
     * swallowed there.
     */
    lateinit var mNSDHostClass: NSDHostClass
    /**
     * Starts at 0 and moves in steps of 0.05 through left-half swipes; each change is written to
     * the window's screenBrightness and passed to extensions.sharedPreference.
     */
    var brightnessValue = 0f
    /**
     * Mirror of the music stream index: onPostResume reloads it from the system, swipes step it
     * and the mute button sets it to 0 or to the remembered level.
     */
    var currentVol = 0
    private var rememberVol = 0
    private lateinit var audioManager : AudioManager

    private var deviceAdapter: NsdDeviceAdapter? = null
    /**
     * Holds the latest sheet made by showRelax(true); it is not cancelable, so only
     * showRelax(false) closes it.
     */
    var relaxDialog: BottomSheetDialog? = null

    private var listAdapter : NsdListAdapter? = null
    /**
     * The most recently started loading thread; rows posted by any other thread are dropped on the
     * UI thread by an identity check against this field.
     */
    private var loader: Thread? = null

    /**
     * The same list object is given to each new NsdDeviceAdapter in showAvailable and is returned
     * by getDeviceList.
     */
    private val deviceList = java.util.ArrayList<NsdModel>()
    /**
     * Only changed on the UI thread: loadVideos appends to it there, and the refresh button clears
     * it.
     */
    val videosList = ArrayList<ModelVideo>()
    /**
     * The chooser sheet, built on the first chooseVideo call and only shown again after that;
     * showAvailable's local dialog shadows this name and leaves the field alone.
     */
    private var dialog : BottomSheetDialog? = null

    /**
     * Volume step used by swipes and the fallback level for unmuting; onPostResume sets it back to
     * 1.
     */
    var increment = 1

    val extensions = Extensions()

    companion object {
        // This lives in the companion, so it is shared by every instance and outlives this
        // activity. adapterHelper relies on it being null to tell a first pick from a later
        // change, so opening from the chooser clears it.
        var videoUri : Uri? = null
    }

    /**
     * Order matters here: the player and the device sheet come first, then the discovery helper is
     * created and started, and only then are the click and touch handlers attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nsd_host)
        val adsView = findViewById<TemplateView>(R.id.ads_nsd_host)
        extensions.showAds(this,adsView)

        // On API 30 and later the window is allowed to draw behind the system bars; older versions
        // instead hide the navigation bar with sticky immersive flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            window.setDecorFitsSystemWindows(false)
        }else{
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }

        // Opening from the chooser clears videoUri first, so the next pick counts as a first pick
        // in adapterHelper. Otherwise the "Uri" extra is required, and the !! throws if it is
        // absent.
        if (intent.getBooleanExtra("fromChoose", false)){
            videoUri = null
            chooseVideo()
        }else{
            intent.getParcelableExtra<Uri>("Uri")!!.let {
                videoUri = it
                if (nsd == null) nsd = NsdPlayerClassHost(
                        this,
                        findViewById(R.id.nsd_client_player),
                        videoUri!!
                    )else nsd?.initializePlayer(videoUri!!)
                showAvailable()
            }
        }

        // The discovery listener is handed over before discovery starts, so callbacks such as
        // showRelax have somewhere to go.
        mNSDHostClass = NSDHostClass(this, mDiscoveryListener)

        // Discovery runs on its own plain thread, so the UI thread does not wait for it.
        Thread { mNSDHostClass.discoverServices() }.start()

        findViewById<TextView>(R.id.group_dialog).setOnClickListener {
            chooseVideo()
        }

        findViewById<TextView>(R.id.nsd_available_devices).setOnClickListener {
            showAvailable()
        }

        touchListeners()
    }

    /**
     * Both branches store the uri, close the chooser, create or reinitialise the player and leave
     * the video paused. They differ only in what follows. With videoUri null (a first pick), the
     * device sheet opens. With a video already set, sayHello(999) is sent instead. For example,
     * choosing a second video while one is loaded reloads the player paused and calls
     * sayHello(999) without reopening the device list.
     */
    fun adapterHelper(uri: Uri) {
        if (videoUri == null){
            videoUri = uri
            dialog?.dismiss()
            if (nsd == null) nsd = NsdPlayerClassHost(
                this,
                findViewById(R.id.nsd_client_player),
                videoUri!!
            )else nsd?.initializePlayer(videoUri!!)
            // player is read from NsdPlayerClassHost by class name, so it is the one shared player
            // rather than a field of this activity.
            NsdPlayerClassHost.player.playWhenReady = false
            showAvailable()
        }else{
            videoUri = uri
            dialog?.dismiss()
            if (nsd == null) nsd = NsdPlayerClassHost(
                this,
                findViewById(R.id.nsd_client_player),
                videoUri!!
            )else nsd?.initializePlayer(videoUri!!)
            NsdPlayerClassHost.player.playWhenReady = false
            mNSDHostClass.sayHello(999)
        }

    }

    /**
     * serviceDiscovered does nothing here. showRelax posts its work through runOnUiThread, so it
     * may be called from any thread.
     */
    private val mDiscoveryListener: NSDHostClass.DiscoveryListener =
        object : NSDHostClass.DiscoveryListener {
            override fun serviceDiscovered(host: String, port: Int) {

            }

            override fun showRelax(show : Boolean) {
                runOnUiThread {
                    if (show){
                        // Each showRelax(true) inflates a new view and builds a new sheet,
                        // replacing the reference that showRelax(false) dismisses.
                        val view = layoutInflater.inflate(R.layout.bottom_relax, null)
                        relaxDialog = BottomSheetDialog(this@NsdHoster)
                        relaxDialog?.setCancelable(false)

                        relaxDialog?.setContentView(view)
                        relaxDialog?.show()

                    }else{
                        relaxDialog?.dismiss()
                    }
                }
            }
        }

    /**
     * The accessors below let other classes read or swap the device adapter and reach the device
     * list held here.
     */
    fun getDeviceAdapter(): NsdDeviceAdapter? {
        return deviceAdapter
    }

    fun setDeviceAdapter(deviceAdapter: NsdDeviceAdapter?) {
        this.deviceAdapter = deviceAdapter
    }

    fun getDeviceList(): ArrayList<NsdModel> {
        return deviceList
    }

    /**
     * Without a video it shows a reminder and routes to the chooser instead. Each call with a
     * video builds a fresh sheet, loads a thumbnail and creates a new NsdDeviceAdapter, which
     * replaces the deviceAdapter field.
     */
    private fun showAvailable(){
        if (videoUri == null){
            Toast.makeText(this,"Please select a video first",Toast.LENGTH_SHORT).show()
            chooseVideo()
        }else{

            val view = layoutInflater.inflate(R.layout.bottom_nsd_group, null)
            val dialog = BottomSheetDialog(this)
            dialog.setContentView(view)
            dialog.show()

            val clientImage = view.findViewById<ImageView>(R.id.client_image_template)
            val adsTemplate = view.findViewById<TemplateView>(R.id.host_ads)

            // The ad template inside the device sheet is filled the same way as the one on the
            // main layout in onCreate.
            extensions.showAds(this,adsTemplate)


            val nsdList = view.findViewById<RecyclerView>(R.id.nsd_client_list)

            // Glide loads a thumbnail from the video uri with the disk cache turned off, so
            // nothing from this load is written to its disk cache.
            Glide.with(this).load(videoUri).diskCacheStrategy(DiskCacheStrategy.NONE).into(clientImage)

            nsdList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            deviceAdapter = NsdDeviceAdapter(this, deviceList)
            nsdList.adapter = deviceAdapter
        }
    }

    /**
     * The sheet, its list, the adapter and the refresh handler are built only on the first call;
     * every later call just shows the same sheet again.
     */
    private fun chooseVideo(){
        // The layout is inflated on every call, but only the first call uses it.
        val view = layoutInflater.inflate(R.layout.bottom_choose, null)
        if (dialog == null){
            dialog = BottomSheetDialog(this)
            dialog?.setContentView(view)
            dialog?.show()
            val recyclerView = view.findViewById<RecyclerView>(R.id.bottom_recycler_view)
            val title = view.findViewById<TextView>(R.id.textView34)
            title.text = getString(R.string.c_video)
            // Refresh empties the list and starts a new loader; because loader then points at the
            // new thread, rows still arriving from the old one are discarded.
            view.findViewById<ImageView>(R.id.refresh).setOnClickListener {
                videosList.clear()
                listAdapter?.notifyDataSetChanged()
                loadVideos()
            }
            recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            listAdapter = NsdListAdapter(this, videosList)
            recyclerView.adapter = listAdapter

            // Videos load right away only when the permission is already granted. Otherwise the
            // request goes out with code 12 and onRequestPermissionsResult loads them once granted.
            if (extensions.checkAndRequest(this, Manifest.permission.READ_EXTERNAL_STORAGE,12)){
                loadVideos()
            }
        }else  dialog?.show()

        // The listener is set again on each call; closing the sheet while videoUri is still null
        // gives the same reminder that showAvailable shows.
        dialog?.setOnDismissListener {
            if (videoUri == null) {
                Toast.makeText(this@NsdHoster,"Please select a video first",Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only grantResults[0] is checked, since chooseVideo asks for a single permission.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 12 comes from chooseVideo.
        if (requestCode == 12 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadVideos()
        }
    }

    /**
     * Any failure in shutdown, including mNSDHostClass not yet being assigned, is ignored. The
     * task is finished either way before the default back handling runs.
     */
    override fun onBackPressed() {
        try {
            mNSDHostClass.shutdown()
            finishAndRemoveTask()
        }catch (e : Exception){}
        finishAndRemoveTask()
        super.onBackPressed()
    }

    /**
     * Shutdown and player release share one try block, so an exception from shutdown also skips
     * the release.
     */
    override fun onDestroy() {
        try {
            mNSDHostClass.shutdown()
            NsdPlayerClassHost.player.release()
        }catch (e : Exception){}
        super.onDestroy()
    }

    /**
     * The shared player is paused when the screen leaves the foreground; any exception from
     * reaching it is ignored.
     */
    override fun onPause() {
        try {
            NsdPlayerClassHost.player.playWhenReady = false
        }catch (e: Exception){}

        super.onPause()
    }

    /**
     * Dispatches a click by the id of the view that was clicked; ids that are not listed are
     * ignored.
     */
    fun nsdHostActions(view: View) {
        when (view.id) {

            R.id.nsd_host_back -> finish()
            // Toggles the orientation: a portrait screen switches to sensor landscape, and
            // anything else is forced to portrait.
            R.id.nsd_host_rotation ->
                requestedOrientation =
                    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    else
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

            R.id.nsd_host_snap_taker->{
                // The cast assumes the player draws into a TextureView; bitmap is null when the
                // surface has no frame to copy.
                val bitmap = (findViewById<PlayerView>(R.id.nsd_client_player).videoSurfaceView as TextureView).bitmap
                findViewById<ImageView>(R.id.nsd_host_snapshot).setImageBitmap(bitmap)
                val zoomAnim = AnimationUtils.loadAnimation(this, R.anim.zoomout)
                findViewById<ImageView>(R.id.nsd_host_snapshot)
                    .visibility = View.VISIBLE
                findViewById<ImageView>(R.id.nsd_host_snapshot).startAnimation(zoomAnim)
                // The snapshot is hidden, and saved when present, only after the zoom animation
                // ends, so the saving happens after the visual feedback.
                zoomAnim.setAnimationListener(object : Animation.AnimationListener{
                    override fun onAnimationStart(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        findViewById<ImageView>(R.id.nsd_host_snapshot)
                            .visibility = View.GONE

                        if (bitmap != null){
                            Extensions().saveToGallery(this@NsdHoster,bitmap,"one player")
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation?) {
                    }

                })
            }

            R.id.nsd_host_rev->{
                // Pauses playback and sends the negated current position through sayHello; at
                // 42000 ms this sends -42000. The seek to the same position keeps the playhead
                // where it is.
                NsdPlayerClassHost.player.playWhenReady = false
                mNSDHostClass.sayHello(-1*NsdPlayerClassHost.player.currentPosition)
                NsdPlayerClassHost.player.seekTo(NsdPlayerClassHost.player.currentPosition)
            }

            // Whether to mute is decided from the real stream volume rather than currentVol, so a
            // volume changed elsewhere is still handled correctly.
            R.id.nsd_host_muter->{
                if ( audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0){
                    // The pre-mute level is kept so that unmuting restores it rather than going to
                    // zero; with nothing kept (the screen opened silent), unmuting raises one step.
                    rememberVol = currentVol
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                    findViewById<ImageView>(R.id.nsd_host_muter).setImageResource(R.drawable.mute)
                    currentVol = 0
                }else{
                    // Example: if the screen opened at volume 0, rememberVol is 0, so unmuting
                    // sets the stream to increment, which is 1.
                    if (rememberVol == 0) rememberVol = increment
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, rememberVol, 0)
                    findViewById<ImageView>(R.id.nsd_host_muter).setImageResource(R.drawable.volume)
                    currentVol = rememberVol
                }

            }
            // Forward sends -1 through sayHello; 999 and negated positions are the other values
            // this activity sends.
            R.id.nsd_host_forward->{
                mNSDHostClass.sayHello(-1)
            }
        }
    }

    /**
     * Keeps exactly one of the play and pause icons visible: when playing, the pause icon is
     * shown, and when paused, the play icon is shown.
     */
    fun change(isPlaying : Boolean){
        if (!isPlaying) {
            findViewById<ImageView>(R.id.nsd_exo_play).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.nsd_exo_pause).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.nsd_exo_play).visibility = View.GONE
            findViewById<ImageView>(R.id.nsd_exo_pause).visibility = View.VISIBLE
        }
    }

    /**
     * Volume may have changed while the screen was away, so currentVol is re-read here before any
     * swipe uses it. Only the mute icon is set here; a non-zero volume leaves the icon as it was.
     */
    override fun onPostResume() {
        // adjustVolume moves the stream by one step of its index, so currentVol and the bar move
        // by one too, whatever the stream maximum.
        increment = 1

        currentVol  = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (currentVol == 0)
            findViewById<ImageView>(R.id.nsd_host_muter).setImageResource(R.drawable.mute)
        super.onPostResume()
    }

    /**
     * audioManager is assigned here, so this must run before onPostResume and the mute button read
     * it. The window attributes are captured once and written back after each brightness change.
     */
    private fun touchListeners() {
        val context = this
        audioManager = applicationContext.getSystemService(AUDIO_SERVICE) as AudioManager
        val mywindow = window
        val layoutParam = mywindow.attributes
        // onTouch returns the base class result, so the swipe listener still sees every event, and
        // onClick toggles the controls.
        findViewById<PlayerView>(R.id.nsd_client_player).setOnTouchListener(object : OnSwipeTouchListener(context) {
            var startPositionY = 0f
            var currentPositionY = 0f
            var startPositionX = 0f
            var totalX = 0
            var currentPositionX = 0f
            var isYok = true
            var isXok = true

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        startPositionY = event.y
                        startPositionX = event.x
                        // The view width is taken at finger-down; its half splits the player into
                        // a brightness side (left) and a volume side (right).
                        totalX = v.measuredWidth

                        // right half controls volume, left half controls brightness
                        if (startPositionX > totalX / 2) {
                            findViewById<ProgressBar>(R.id.nsd_host_progressBar).max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            findViewById<ProgressBar>(R.id.nsd_host_progressBar).progress = currentVol
                            findViewById<ImageView>(R.id.nsd_host_sliderImage).setImageResource(R.drawable.volume)
                        } else {
                            // The brightness bar tops out at 18, which matches the 0.9 upper guard
                            // times the 20 used for progress; for example, 0.5 shows as 10.
                            findViewById<ProgressBar>(R.id.nsd_host_progressBar).max = 18
                            findViewById<ProgressBar>(R.id.nsd_host_progressBar).progress = (brightnessValue * 20).toInt()
                            findViewById<ImageView>(R.id.nsd_host_sliderImage).setImageResource(R.drawable.brightness)
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        currentPositionY = event.y
                        val diffY = startPositionY - currentPositionY

                        currentPositionX = event.x

                        // This is the finger's current x, not a difference, so during a move the
                        // side is decided by where the finger is now, not where it went down.
                        val diffX = currentPositionX

                        if (isYok) {
                            if (diffX > totalX / 2) {
                                // A step needs more than 35 px of vertical travel since the last
                                // step, and startPositionY is reset after each one. So a slow 100
                                // px upward drag gives about two steps.
                                if (diffY > 0 && diffY > 35) {
                                    isXok = false
                                    findViewById<LinearLayout>(R.id.nsd_host_sliderContainer).visibility = View.VISIBLE
                                    findViewById<ImageView>(R.id.nsd_host_muter).setImageResource(R.drawable.volume)
                                    // The system volume, currentVol and the bar move by one step
                                    // and stop once the bar maximum is reached.
                                    audioManager.adjustVolume(AudioManager.ADJUST_RAISE, 0)
                                    if (currentVol < findViewById<ProgressBar>(R.id.nsd_host_progressBar).max) {
                                        currentVol += increment
                                        findViewById<ProgressBar>(R.id.nsd_host_progressBar).progress = currentVol
                                    }
                                    startPositionY = currentPositionY
                                } else if (diffY < 0 && diffY < -35) {
                                    isXok = false
                                    findViewById<LinearLayout>(R.id.nsd_host_sliderContainer).visibility = View.VISIBLE
                                    audioManager.adjustVolume(AudioManager.ADJUST_LOWER, 0)
                                    // currentVol stops at 0, where the mute icon is shown; the
                                    // system volume is still asked to lower.
                                    if (currentVol > 0) {
                                        currentVol -= increment
                                        findViewById<ProgressBar>(R.id.nsd_host_progressBar).progress = currentVol
                                    } else if (currentVol == 0) {
                                        findViewById<ImageView>(R.id.nsd_host_muter).setImageResource(R.drawable.mute)
                                    }
                                    startPositionY = currentPositionY
                                }
                            } else {
                                if (diffY > 0 && diffY > 35) {
                                    isXok = false
                                    findViewById<LinearLayout>(R.id.nsd_host_sliderContainer).visibility = View.VISIBLE
                                    // Raising only happens below 0.9, so the brightness ends near
                                    // 0.9 after about 18 steps from 0.
                                    if (brightnessValue < .9){
                                        brightnessValue += .05f
                                        findViewById<ProgressBar>(R.id.nsd_host_progressBar).progress = (brightnessValue * 20).toInt()
                                        layoutParam.screenBrightness = brightnessValue
                                        mywindow.attributes = layoutParam
                                        extensions.sharedPreference(this@NsdHoster,brightnessValue,"brightnessLevel","brightness",1)
                                    }
                                    startPositionY = currentPositionY
                                } else if (diffY < 0 && diffY < -35) {
                                    isXok = false
                                    findViewById<LinearLayout>(R.id.nsd_host_sliderContainer).visibility = View.VISIBLE
                                    // Lowering stops once the value falls below 0.01, so it
                                    // bottoms out near 0.
                                    if (brightnessValue >= .01){
                                        brightnessValue -= .05f
                                        findViewById<ProgressBar>(R.id.nsd_host_progressBar).progress = (brightnessValue * 20).toInt()
                                        layoutParam.screenBrightness = brightnessValue
                                        mywindow.attributes = layoutParam
                                        extensions.sharedPreference(this@NsdHoster,brightnessValue,"brightnessLevel","brightness",1)
                                    }
                                    startPositionY = currentPositionY
                                }
                            }
                        }
                    }
                    // Lifting the finger hides the slider with a fade only if a swipe made it
                    // visible, and resets the two flags for the next gesture.
                    MotionEvent.ACTION_UP -> {
                        isYok = true
                        isXok = true
                        if (findViewById<LinearLayout>(R.id.nsd_host_sliderContainer).visibility == View.VISIBLE) {
                            val fadeOut = AnimationUtils.loadAnimation(this@NsdHoster, R.anim.fadeout)
                            findViewById<LinearLayout>(R.id.nsd_host_sliderContainer).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.nsd_host_sliderContainer).startAnimation(fadeOut)
                        }
                    }
                }
                return super.onTouch(v, event)
            }


            // A tap that did not swipe toggles the player controls between shown and hidden.
            override fun onClick() {
                if (!findViewById<PlayerView>(R.id.nsd_client_player).isControllerVisible){
                    findViewById<PlayerView>(R.id.nsd_client_player).showController()
                }else {
                    findViewById<PlayerView>(R.id.nsd_client_player).hideController()
                }
                super.onClick()
            }
        })
    }

    /**
     * A worker thread queries MediaStore for videos, newest first by DATE_ADDED. It skips rows
     * without a size or name, formats each row's size and duration, and posts each kept row to the
     * UI thread one at a time.
     */
    private fun loadVideos(){
        // This try covers only creating and starting the thread; exceptions thrown inside run are
        // not caught by it.
        try {
            loader = object: Thread(){
                override fun run() {
                    super.run()
                    val projection = arrayOf(
                        MediaStore.Video.VideoColumns._ID,
                        MediaStore.Video.VideoColumns.SIZE,
                        MediaStore.Video.VideoColumns.DISPLAY_NAME,
                        MediaStore.Video.VideoColumns.DURATION
                    )

                    val cursor = application.contentResolver
                        .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.VideoColumns.DATE_ADDED + " DESC")
                    // A null cursor means nothing is added and the list stays as it was.
                    cursor?.let {
                        val idC = it.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                        val titleC = it.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                        val durationC = it.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                        val sizeC = it.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                        while (it.moveToNext()){

                            val id = it.getLong(idC)
                            val title = it.getString(titleC)
                            val size = it.getString(sizeC)

                            if (size == null || title == null){
                                continue
                            }
                            // Size is read as text and converted with toLong, so a non-numeric
                            // value would throw inside the worker thread.
                            val fileSize = extensions.formater(this@NsdHoster,size.toLong())
                            // The playable uri is built from the row id under the external video
                            // collection, and the same uri is later given to the player.
                            val contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,id)
                            var duration = it.getInt(durationC)
                            // videos whose duration still reads as zero are left out
                            var skip = false
                            // A zero duration from MediaStore is probed again through
                            // extensions.duration. If that throws, the row is kept with zero
                            // duration, but if it returns 0 the row is skipped.
                            if (duration == 0){
                                try {
                                    duration = extensions.duration(this@NsdHoster, contentUri)
                                    if (duration == 0) skip = true
                                }catch (e:RuntimeException ){
                                    e.printStackTrace()
                                }
                            }
                            val formattedDuration = extensions.durationFormat(duration)

                            if (!skip) {
                                // The row is built on this worker thread; adding it and notifying
                                // the adapter happen together on the UI thread, and rows from a
                                // loader that a refresh has replaced are dropped.
                                val item = ModelVideo(id,contentUri,title,formattedDuration,fileSize)

                                runOnUiThread {
                                    if (loader !== this) return@runOnUiThread
                                    videosList.add(item)
                                    listAdapter?.notifyItemInserted(videosList.size - 1)
                                }
                            }

                        }
                        it.close()

                    }
                }
            }
            loader?.start()
        }catch (e: Exception){

            // Shows the error message on screen when building or starting the loader fails.
            Toast.makeText(this@NsdHoster, "${e.message}, cause: ${e.localizedMessage} ", Toast.LENGTH_LONG).show()

        }
    }

}
