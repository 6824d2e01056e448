/*
 * Runs one watch-party screen whose key is the port string passed in the intent. onCreate reads
 * the intent extras to pick a path: reopen an old video, show the video picker, publish a link, or
 * upload a local file. Each path ends with a player and with the party node Parties/port holding
 * the video address. onResume and onPause add one to and take one from the shared "devices" count,
 * and a live listener shows that count while the screen is in front. Button clicks arrive through
 * actions(), and swipes on the player change the volume or the screen brightness. touchListeners()
 * must run in onCreate before onPostResume, because it sets the audioManager that onPostResume
 * reads; onPause removes the listener that onResume stored in eventListener.
 */
package com.brimelix.oneplayer

import android.Manifest
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.brimelix.oneplayer.exrtas.AppNotification
import com.brimelix.oneplayer.exrtas.ChatClassGroup
import com.brimelix.oneplayer.exrtas.DataStructure
import com.brimelix.oneplayer.exrtas.GroupListAdapter
import com.brimelix.oneplayer.exrtas.ModelVideo

class GroupActivity : AppCompatActivity(), Player.EventListener {
    //intents
    private val extensions = Extensions()
    /**
     * Key of the party: it names the database node, the storage folder and the invite text;
     * onCreate fails with a null-pointer error when the "port" extra is missing.
     */
    private var port = ""
    /**
     * Chat helper for this port; onResume and onPause set its isPause flag and status text, and
     * onDestroy removes its listener.
     */
    private lateinit var chatClassGroup: ChatClassGroup

    //database
    private lateinit var storage: FirebaseStorage
    /**
     * Points at Parties/port; all reads and writes of the party, including the devices count and
     * the playing flag, go through it.
     */
    private lateinit var myRef: DatabaseReference

    //details
    private var devices: Long = 1
    /**
     * The video being played or uploaded; it is set before upload() runs, because upload() reads
     * it for both putFile and the tap intent.
     */
    private lateinit var videoPath: Uri
    /**
     * Download address of the uploaded file, filled in only after the storage upload and the URL
     * lookup both succeed.
     */
    private var videoLink = ""
    /**
     * The picker sheet; chooseVideo builds it once and then shows the same instance again.
     */
    private var dialog: BottomSheetDialog? = null
    val videosList = ArrayList<ModelVideo>()
    /**
     * Listener registered in onResume, kept here so that onPause can remove that exact instance.
     */
    private lateinit var eventListener: ValueEventListener

    /**
     * Current player wrapper; each new video builds a new one and replaces the old reference.
     */
    var playerClassGroup: PlayerClassGroup? = null

    lateinit var storageReference: StorageReference
    /**
     * Adapter over videosList, created with the picker sheet; it stays null until chooseVideo
     * first runs, which is why its calls use ?.
     */
    var listAdapter: GroupListAdapter? = null
    private var fullPageAd: InterstitialAd? = null
    /**
     * Set from the intent; true means the video was already published, so onCreate only rebuilds
     * the player and uploads nothing.
     */
    private var isOld = false
    /**
     * Set from the intent; true means videoPath is a link that is written straight to the
     * database, with no file upload.
     */
    private var isLink = false
    // The running video loader; rows from one that a refresh replaced are dropped.
    private var loader: Thread? = null


    /**
     * Order matters here: the port and myRef must be set up before any player, upload or chat
     * object is created, since all of them use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)
        var devices: Long = 0
        // immersive full screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the window draws behind the system bars; older versions hide the
            // navigation bar with sticky immersive flags instead.
            window.setDecorFitsSystemWindows(false)
        } else {
            window.decorView.apply {
                systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }

        val fromChose = intent.getBooleanExtra("fromChoose", false)
        isOld = intent.getBooleanExtra("isOld", false)
        isLink = intent.getBooleanExtra("isLink", false)
        // The party key; the !! throws at once if the launching intent left it out.
        port = intent.getStringExtra("port")!!


        // to broadcast the video to server
        val database = FirebaseDatabase.getInstance()
        myRef = database.reference.child("Parties").child(port)
        PlayerClassGroup.myRef = myRef  // to match the port with player class
        PlayerClassGroup.storagePort = port

        // to upload the video to server
        storage = FirebaseStorage.getInstance()
        // Root of cloud storage; upload and delete both build the path port/video/name under it.
        storageReference = storage.getReference()

        val inviteHint = findViewById<TextView>(R.id.to_invite)
        inviteHint.isSelected = true
        // Coming from the chooser: old means rebuild the player, link means publish the link, and
        // otherwise the picker opens and upload starts later from uploadHelper.
        if (fromChose) {
            // set video if creating party and isOld
            if (isOld) {
                videoPath = intent.getParcelableExtra<Uri>("Uri")!!
                val mainPlayerGroup = findViewById<PlayerView>(R.id.group_player)
                playerClassGroup = PlayerClassGroup(this, mainPlayerGroup, videoPath)
                Toast.makeText(this, "Welcome Back!", Toast.LENGTH_SHORT).show()
            } else {
                // choose video if creating a party
                if (!isLink) {
                    chooseVideo()
                }
            }
            // Checked on its own, not inside the else, so a link with isOld also set gets this
            // block after the old-video block.
            if (isLink) {
                videoPath = intent.getParcelableExtra<Uri>("Uri")!!
                val mainPlayerGroup = findViewById<PlayerView>(R.id.group_player)
                playerClassGroup = PlayerClassGroup(this, mainPlayerGroup, videoPath)

                uploadLink()
            }
        } else {
            //extract intent
            videoPath = intent.getParcelableExtra<Uri>("Uri")!!
            // Joining or uploading a fresh file: the Uri extra is required, and only a file that
            // is not old is uploaded.
            val mainPlayerGroup = findViewById<PlayerView>(R.id.group_player)
            playerClassGroup = PlayerClassGroup(this, mainPlayerGroup, videoPath)
            if (!isOld) {
                upload()
            }
        }

        // The same invite text is built again in uploadLink, upload and actions, always from the
        // port alone.
        val inviteLink = "www.oneplayer.com/p/$port"
        val portView = findViewById<TextView>(R.id.group_link)
        portView.text = inviteLink // setting invite link in chat

        // update the devices count
        database.reference.child("Parties").child(port).child("devices")
            .get().addOnSuccessListener {
                // Only shows the count when one already exists (onResume counts this device), so
                // a party with no "devices" node keeps showing the local value of 0 set below.
                if (it.value != null) {
                    // This shadows the local devices declared in onCreate, not the field that
                    // upload() writes.
                    devices = it.value as Long
                    findViewById<TextView>(R.id.group_info).text = "Devices: $devices"
                }
            }
        // Runs before the read above returns, so the label shows 0 until the stored count arrives.
        findViewById<TextView>(R.id.group_info).text = "Devices: $devices"
        // Sets audioManager among other things, so it has to run here, before onPostResume reads
        // that field.
        touchListeners()

        // chat clas
        chatClassGroup = ChatClassGroup(this, port)
        // Puts a small ad into the ads_small_group container.
        extensions.showAds(this,findViewById(R.id.ads_small_group))

    }


    override fun onPostResume() {
        // Get the device's current volume; adjustVolume moves the stream by one step of its index,
        // so currentVol moves by one too, whatever the stream maximum.
        increment = 1
        // Takes currentVol from the real stream level each time the screen comes back, so volume
        // changes made outside the app are picked up.
        currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        if (currentVol == 0)
            findViewById<ImageView>(R.id.group_muter).setImageResource(R.drawable.mute)
        super.onPostResume()
    }
    /**
     * A touch on the right half of the player swipes the music volume and a touch on the left half
     * swipes the window brightness, each step taken every 35 px of vertical travel.
     */
    private fun touchListeners() {
        audioManager = applicationContext.getSystemService(AUDIO_SERVICE) as AudioManager
        val mLayoutParams = window.attributes
        findViewById<PlayerView>(R.id.group_player).setOnTouchListener(object :
            OnSwipeTouchListener(this@GroupActivity) {
            // Touch state for a single gesture; the start position moves on after each step, so a
            // long swipe makes several steps.
            var startPositionY = 0f
            var startPositionX = 0f
            var currentPositionY = 0f
            var currentPositionX = 0f
            var totalX = 0
            var isYok = true
            var isXok = true
            // A tap shows the playback controller when it is hidden and hides it when it is shown.
            override fun onClick() {
                if (!findViewById<PlayerView>(R.id.group_player).isControllerVisible){
                    findViewById<PlayerView>(R.id.group_player).showController()
                }else{
                    findViewById<PlayerView>(R.id.group_player).hideController()
                }
                super.onClick()
            }
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    // Picks the slider from where the finger lands; with a width of 1080 px, x =
                    // 700 is on the volume side and x = 300 is on the brightness side.
                    MotionEvent.ACTION_DOWN -> {
                        startPositionY = event.y
                        startPositionX = event.x
                        totalX = v.measuredWidth
                        if (startPositionX > totalX / 2) {
                            findViewById<ProgressBar>(R.id.group_progressBar).max =
                                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            findViewById<ProgressBar>(R.id.group_progressBar).progress =
                                currentVol
                            findViewById<ImageView>(R.id.group_sliderImage).setImageResource(
                                R.drawable.volume
                            )
                        } else {
                            // The brightness bar shows brightness × 20 on a range of 18, so the
                            // 0.9 top level fills it; for example 0.45 shows as 9.
                            findViewById<ProgressBar>(R.id.group_progressBar).max = 18
                            findViewById<ProgressBar>(R.id.group_progressBar).progress =
                                (brightnessValue * 20).toInt()
                            findViewById<ImageView>(R.id.group_sliderImage).setImageResource(
                                R.drawable.brightness
                            )
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        currentPositionY = event.y
                        // A positive distance means the finger moved up; starting at y 500 and
                        // moving to 460 gives 40, which is more than 35, so one step is taken and
                        // the start becomes 460.
                        val distance = startPositionY - currentPositionY
                        currentPositionX = event.x
                        if (isYok) {
                            if (currentPositionX > totalX / 2) {
                                if (distance > 0 && distance > 35) {
                                    // Swipe up
                                    isXok = false
                                    findViewById<LinearLayout>(R.id.group_sliderContainer).visibility =
                                        View.VISIBLE
                                    findViewById<ImageView>(R.id.group_muter).setImageResource(
                                        R.drawable.volume
                                    )
                                    // Moves the stream itself by one step; currentVol and the bar
                                    // below only follow it.
                                    audioManager.adjustVolume(AudioManager.ADJUST_RAISE, 0)
                                    // Caps the bar update at the stream max.
                                    if (currentVol < findViewById<ProgressBar>(R.id.group_progressBar).max) {
                                        currentVol += increment
                                        findViewById<ProgressBar>(R.id.group_progressBar).progress =
                                            currentVol
                                    }
                                    // Resetting the start here means the next step needs another
                                    // 35 px of travel.
                                    startPositionY = currentPositionY
                                } else if (distance < 0 && distance < -35) {
                                    // Swipe down
                                    isXok = false
                                    findViewById<LinearLayout>(R.id.group_sliderContainer).visibility =
                                        View.VISIBLE
                                    audioManager.adjustVolume(AudioManager.ADJUST_LOWER, 0)
                                    // The mute icon is set on the next step down once currentVol
                                    // reaches 0.
                                    if (currentVol > 0) {
                                        currentVol -= increment
                                        findViewById<ProgressBar>(R.id.group_progressBar).progress =
                                            currentVol
                                    } else if (currentVol == 0) {
                                        findViewById<ImageView>(R.id.group_muter).setImageResource(R.drawable.mute)
                                    }
                                    startPositionY = currentPositionY
                                }
                            } else {
                                if (distance > 0 && distance > 35) {
                                    // Swipe up
                                    isXok = false
                                    findViewById<LinearLayout>(R.id.group_sliderContainer).visibility =
                                        View.VISIBLE
                                    // Brightness rises only while below 0.9, in steps of 0.05;
                                    // from 0.85, one step gives about 0.9 and a bar of 18.
                                    if (brightnessValue < 0.9) {
                                        brightnessValue += 0.05f
                                        findViewById<ProgressBar>(R.id.group_progressBar).progress =
                                            (brightnessValue * 20).toInt()
                                        // Applying it through the window attributes changes
                                        // brightness for this screen only, not the system setting.
                                        mLayoutParams.screenBrightness = brightnessValue
                                        window.attributes = mLayoutParams

                                        // Saves the new level through sharedPreference with the
                                        // names brightnessLevel and brightness after every step.
                                        extensions.sharedPreference(
                                            this@GroupActivity,
                                            brightnessValue,
                                            "brightnessLevel",
                                            "brightness",
                                            1
                                        )
                                    }
                                    startPositionY = currentPositionY

                                } else if (distance < 0 && distance < -35) {
                                    // Swipe down
                                    isXok = false
                                    findViewById<LinearLayout>(R.id.group_sliderContainer).visibility =
                                        View.VISIBLE
                                    // Brightness falls only while it is at least 0.01, in steps of
                                    // 0.05; from 0.05, one step brings it down to about 0.
                                    if (brightnessValue >= 0.01) {
                                        brightnessValue -= 0.05f
                                        findViewById<ProgressBar>(R.id.group_progressBar).progress =
                                            (brightnessValue * 20).toInt()
                                        mLayoutParams.screenBrightness = brightnessValue
                                        window.attributes = mLayoutParams
                                        extensions.sharedPreference(
                                            this@GroupActivity,
                                            brightnessValue,
                                            "brightnessLevel",
                                            "brightness",
                                            1
                                        )
                                    }
                                    startPositionY = currentPositionY
                                }
                            }
                        }

                    }
                    // Lifting the finger resets the gesture flags and, only when a swipe showed
                    // the slider, hides it with a fade.
                    MotionEvent.ACTION_UP -> {
                        isYok = true
                        isXok = true
                        if (findViewById<LinearLayout>(R.id.group_sliderContainer).visibility == View.VISIBLE) {
                            val fadeOutAnimation =
                                AnimationUtils.loadAnimation(
                                    this@GroupActivity,
                                    R.anim.fadeout
                                )
                            findViewById<LinearLayout>(R.id.group_sliderContainer).visibility =
                                View.GONE
                            findViewById<LinearLayout>(R.id.group_sliderContainer).startAnimation(
                                fadeOutAnimation
                            )
                        }
                    }
                }
                // Every event, whatever branch ran above, is also passed to the base listener.
                return super.onTouch(v, event)
            }
        })
    }

    /**
     * Publishes a link party: the link string itself becomes the shared video address, so nothing
     * goes to storage.
     */
    private fun uploadLink() {
        // set video
        val link = videoPath.toString()
        // Overwrites the whole party node with the link and a devices count of 0, replacing any
        // earlier count stored there; onResume, which runs next, counts this device.
        myRef.setValue(DataStructure(link, 0))
        // Builds a player on videoPath again, replacing the one onCreate made a moment before this
        // call.
        val mainPlayerGroup = findViewById<PlayerView>(R.id.group_player)
        playerClassGroup = PlayerClassGroup(this, mainPlayerGroup, videoPath)
        val inviteLink = "www.oneplayer.com/p/$port"
        val portView = findViewById<TextView>(R.id.group_link)
        portView.text = inviteLink
        Toast.makeText(this, getString(R.string.to_invite), Toast.LENGTH_SHORT).show()
    }

    /**
     * Uploads the local file to port/video/name, with a blocking progress dialog and notification
     * 2; on success it writes the download address and the devices field to the party node.
     */
    private fun upload() {
        // upload the video to db
        val videoRef: StorageReference = storageReference.child(port).child("video").child("name")
        // putFile starts the upload at once; the listeners attached below still receive its
        // progress and its outcome.
        val task = videoRef.putFile(videoPath)


        // The dialog cannot be closed by a touch outside it; its only button cancels the upload
        // task.
        val dialogBuilder = AlertDialog.Builder(this)
            .setView(R.layout.progress)
        val alertDialog: AlertDialog = dialogBuilder.create()


        alertDialog.setTitle("Uploading")
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            "Cancel",
        ) { _: DialogInterface, _: Int ->
            alertDialog.setTitle("Canceling...")
            // Cancelling moves the task to its canceled listener, which removes notification 2.
            task.cancel()
        }


        alertDialog.show()
        //notification


        val builder = NotificationCompat
            .Builder(this, AppNotification.CHANNEL_ID)
        // Progress, success, failure and cancel all post or clear notification id 2, so each new
        // state replaces the last one.
        val notificationManager = NotificationManagerCompat.from(this)
        task.addOnCanceledListener {
            Toast.makeText(this, "Upload canceled by user", Toast.LENGTH_SHORT).show()
            notificationManager.cancel(2)
        }
        // CLEAR_TOP with SINGLE_TOP brings back an existing copy of this screen instead of
        // stacking a new one.
        val onTap = Intent(this, GroupActivity::class.java)
        onTap.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Tapped after this screen was closed, it reopens the group as an old one, since this
        // upload goes on and publishes the video.
        onTap.putExtra("port", port).putExtra("Uri", videoPath).putExtra("isOld", true)
        val onTapPending: PendingIntent
        // From API 31 every PendingIntent must state whether it is mutable, so the flag is added
        // only on those versions.
        onTapPending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, 0, onTap, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getActivity(this, 0, onTap, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        task.addOnSuccessListener {
            // The upload result holds only a reference; the public URL needs a second async call,
            // and nothing is published until that call succeeds.
            val downloadUrlTask = it.metadata!!.reference!!.downloadUrl
            // url
            downloadUrlTask.addOnSuccessListener { url ->
                // upload to local preference
                extensions.sharedPreference(
                    this,
                    videoPath.toString(),
                    "last_upload",
                    "lastUri",
                    0
                )
                extensions.sharedPreference(
                    this,
                    port,
                    "last_upload",
                    "port",
                    0
                )
                videoLink = url.toString()
                // Replaces the whole node, writing the address together with the devices field,
                // which is 1 at start or the count onResume last wrote.
                myRef.setValue(DataStructure(videoLink, devices))
                alertDialog.dismiss()
                val mainPlayerGroup = findViewById<PlayerView>(R.id.group_player)
                // Replaces the player created before the upload, with the same local Uri; a closed
                // screen leaves the player to the screen reopened from the notification.
                if (!isDestroyed) playerClassGroup = PlayerClassGroup(this, mainPlayerGroup, videoPath)
                val inviteLink = "www.oneplayer.com/p/$port"
                val portView = findViewById<TextView>(R.id.group_link)
                portView.text = inviteLink

                Toast.makeText(this, getString(R.string.to_invite), Toast.LENGTH_SHORT).show()

                // share link
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                val inviteText =
                    getString(R.string.intent_text) + " \n " + "$inviteLink" + "\n" + getString(R.string.app_link) + "\n" +
                            getString(R.string.link)
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    inviteText
                )
                shareIntent.type = "text/plain"
                // The share chooser is wrapped in a PendingIntent so the notification's Invite
                // button can open it.
                val shareIntentOpen =
                    Intent.createChooser(shareIntent, "Share invite link to add people")
                val onAction: PendingIntent
                onAction = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.getActivity(
                        this,
                        0,
                        shareIntentOpen,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                } else {
                    PendingIntent.getActivity(
                        this,
                        0,
                        shareIntentOpen,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                }

                // The finished notification can be dismissed, opens the group as old when tapped,
                // and carries the Invite action.
                builder.setContentText("Upload completed.")
                    .setContentTitle("Finished")
                    .setOnlyAlertOnce(true)
                    .setOngoing(false)
                    .setContentIntent(onTapPending)
                    .addAction(R.drawable.abc_share, "Invite", onAction)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(getString(R.string.to_invite)))
                    .setProgress(0, 0, false)
                    .setSmallIcon(R.drawable.abc_upload)
                builder.build()
                notificationManager.notify(2, builder.build())
            }
        }
        // Runs on each progress report and updates both the dialog title and the notification with
        // the same sizes.
        task.addOnProgressListener {
            val progressText =
                Formatter.formatFileSize(
                    this@GroupActivity,
                    it.bytesTransferred
                ) + "/" +
                        Formatter.formatFileSize(
                            this@GroupActivity,
                            it.totalByteCount
                        )
            // Percent of bytes sent; for example 25 MB of 100 MB gives 25, which fills a quarter
            // of the bar of 100.
            val percent =
                it.bytesTransferred.toFloat() / it.totalByteCount.toFloat() * 100

            alertDialog.setTitle("Uploading: $progressText")
            builder.setContentText("Upload progress: $progressText")
                .setContentTitle("Uploading")
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(onTapPending)
                .setSmallIcon(R.drawable.abc_upload)
                .setProgress(100, percent.toInt(), false)
            builder.build()
            notificationManager.notify(2, builder.build())

        }
        // On failure the dialog closes and notification 2 shows the error message, while the
        // player made before the upload stays in place.
        task.addOnFailureListener {
            alertDialog.dismiss()
            Toast.makeText(this, "Upload Failed: " + it.message, Toast.LENGTH_LONG).show()
            builder.setContentText("Upload Failed.")
                .setContentTitle("Error while upload.")
                .setOnlyAlertOnce(true)
                .setOngoing(false)
                .setContentIntent(onTapPending)
                .setStyle(NotificationCompat.BigTextStyle().bigText(it.message))
                .setProgress(0, 0, false)
                .setSmallIcon(R.drawable.abc_upload)
            builder.build()
            notificationManager.notify(2, builder.build())
        }
    }

    // handler for upload choose case
    fun uploadHelper(uri: Uri) {
        // The sheet is closed first, and videoPath is set before upload() runs, because upload
        // reads it.
        dialog?.dismiss()
        videoPath = uri
        upload()
        val mainPlayerGroup = findViewById<PlayerView>(R.id.group_player)
        playerClassGroup = PlayerClassGroup(this, mainPlayerGroup, videoPath)
    }

    // to lead to selecting video
    private fun chooseVideo() {
        val sheetView =
            this.layoutInflater.inflate(R.layout.bottom_choose, null)
        // The sheet and its list are built only on the first call; later calls just show it again
        // with the rows it already holds.
        if (dialog == null) {
            dialog = BottomSheetDialog(this)
            dialog!!.setContentView(sheetView)
            dialog!!.show()
            val videosRecycler: RecyclerView = sheetView.findViewById(R.id.bottom_recycler_view)
            val layoutManager: RecyclerView.LayoutManager
            layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            videosRecycler.layoutManager = layoutManager
            listAdapter =
                GroupListAdapter(this, videosList)
            videosRecycler.adapter = listAdapter
            // Refresh empties the list and tells the adapter, then reloads only when the storage
            // permission is granted.
            sheetView.findViewById<ImageView>(R.id.refresh).setOnClickListener {
                videosList.clear()
                listAdapter?.notifyDataSetChanged()

                val permission =
                    extensions.checkAndRequest(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        12
                    )
                if (permission)
                    loadVideos()
            }
            // The first load happens when the sheet is built; if the permission is not granted
            // yet, the list stays empty until refresh is tapped.
            val permission =
                extensions.checkAndRequest(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    12
                )
            if (permission)
                loadVideos()
        } else {
            dialog?.show()
        }

    }

    /**
     * Shows the pause icon while playing and the play icon otherwise, so at any time only one of
     * the two is visible.
     */
    fun toggle(isPlaying: Boolean) {
        if (isPlaying) {
            findViewById<ImageView>(R.id.group_play)
                .visibility = View.GONE
            findViewById<ImageView>(R.id.group_pause)
                .visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.group_play).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.group_pause)
                .visibility = View.GONE
        }

    }

    /**
     * Handles clicks by view id; ids that are not listed do nothing.
     */
    fun actions(v: View) {
        when (v.id) {
            // Asks for confirmation first; Delete removes the party node and the stored video and
            // then closes the screen, whatever the storage result.
            R.id.group_delete -> {
                val sheetView =
                    this.layoutInflater.inflate(R.layout.delete, null)
                val deleteConfirm = BottomSheetDialog(this)
                deleteConfirm.setContentView(sheetView)
                deleteConfirm.show()
                sheetView.findViewById<Button>(R.id.delete_btn).setOnClickListener {
                    // The node removal is not awaited; only the storage delete decides which toast
                    // appears.
                    myRef.removeValue()
                    // also delete data from storage
                    storageReference.child(port).child("video").child("name")
                        .delete()
                        .addOnSuccessListener {
                            // upload to local preference
                            extensions.sharedPreference(
                                this,
                                "no",
                                "last_upload",
                                "lastUri",
                                0
                            )
                            // "no" is the value stored into last_upload when the port is cleared,
                            // for both lastUri and port.
                            extensions.sharedPreference(
                                this,
                                "no",
                                "last_upload",
                                "port",
                                0
                            )
                            Toast.makeText(
                                this,
                                "Port Cleared",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            finish()
                        }.addOnFailureListener {
                            Toast.makeText(
                                this,
                                "Unable to clear port: " + it.message.toString(),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            finish()
                        }
                }
            }
            R.id.group_back -> {
                finish()
            }
            // Like group_invite, but it also shows a toast explaining the link before it opens the
            // chooser.
            R.id.group_frd -> {
                val inviteLink = "www.oneplayer.com/p/$port"
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                val inviteText =
                    getString(R.string.intent_text) + " \n " + "$inviteLink" + "\n" + getString(R.string.app_link) + "\n" +
                            getString(R.string.link)
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    inviteText
                )
                shareIntent.type = "text/plain"
                val shareIntentOpen =
                    Intent.createChooser(shareIntent, "Share invite link to add people")
                Toast.makeText(this, "Share this link with others to invite them to join.", Toast.LENGTH_LONG).show()
                startActivity(shareIntentOpen)
            }

            R.id.group_invite -> {
                val inviteLink = "www.oneplayer.com/p/$port"
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                val inviteText =
                    getString(R.string.intent_text) + " \n " + "$inviteLink" + "\n" + getString(R.string.app_link) + "\n" +
                            getString(R.string.link)
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    inviteText
                )
                shareIntent.type = "text/plain"
                startActivity(Intent.createChooser(shareIntent, "Share invite link to add people"))
            }
            // group_msg and group_chat both toggle the same chat frame.
            R.id.group_msg -> {
                if (findViewById<FrameLayout>(R.id.group_chat_frame).visibility != View.VISIBLE) {
                    findViewById<FrameLayout>(R.id.group_chat_frame).visibility = View.VISIBLE
                } else {
                    findViewById<FrameLayout>(R.id.group_chat_frame).visibility = View.GONE
                }
            }
            R.id.group_chat -> {
                if (findViewById<FrameLayout>(R.id.group_chat_frame).visibility != View.VISIBLE) {
                    findViewById<FrameLayout>(R.id.group_chat_frame).visibility = View.VISIBLE
                } else {
                    findViewById<FrameLayout>(R.id.group_chat_frame).visibility = View.GONE
                }
            }
            R.id.group_change -> {
                chooseVideo()
            }
            // The shared playing flag is written first; the local player starts 160 ms after that
            // write completes, whether it succeeded or failed.
            R.id.group_play -> {
                extensions.databaseUpdate(myRef, "playing", true)
                    .addOnCompleteListener {
                        val postWorker = Handler(Looper.getMainLooper())
                        postWorker.postDelayed({
                            PlayerClassGroup.player?.playWhenReady = true
                        }, 160)
                    }
            }
            // Pausing sets the shared flag and then stops the local player as soon as the write
            // completes, with no delay.
            R.id.group_pause -> {
                extensions.databaseUpdate(myRef, "playing", false)
                    .addOnCompleteListener {
                        PlayerClassGroup.player?.playWhenReady = false
                    }
            }
            R.id.group_snap_taker -> {
                // The cast throws unless the player view renders to a TextureView; bitmap is a
                // copy of the current frame, or null.
                val textureView = findViewById<PlayerView>(R.id.group_player).videoSurfaceView as TextureView
                val bitmap = textureView.bitmap
                findViewById<ImageView>(R.id.group_snapshot).setImageBitmap(bitmap)
                val zoomOut = AnimationUtils.loadAnimation(this,
                    R.anim.zoomout
                )
                findViewById<ImageView>(R.id.group_snapshot)
                    .visibility = View.VISIBLE
                findViewById<ImageView>(R.id.group_snapshot).startAnimation(
                    zoomOut
                )

                // The frame is saved to the gallery only after the zoom-out animation ends, and
                // only when a bitmap was captured.
                zoomOut.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {
                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        findViewById<ImageView>(R.id.group_snapshot)
                            .visibility = View.GONE
                        if (bitmap != null) {
                            extensions.saveToGallery(this@GroupActivity, bitmap, "one player")
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation?) {

                    }
                })
            }
            // Switches between sensor landscape and fixed portrait, based on the orientation at
            // the time of the click.
            R.id.group_rotation -> {
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            R.id.group_mute -> {
                // Decides from the real stream level, not from currentVol, whether this click
                // mutes or unmutes.
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {

                    // Change current volume
                    rememberVol = currentVol
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
                    findViewById<ImageView>(R.id.group_muter).setImageResource(R.drawable.mute)
                    currentVol = 0
                } else {
                    // With nothing kept (the screen opened silent), unmuting raises one step.
                    if (rememberVol == 0) rememberVol = increment
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, rememberVol, 0)
                    findViewById<ImageView>(R.id.group_muter).setImageResource(R.drawable.volume)
                    currentVol = rememberVol
                }

            }
            else -> {}
        }
    }

    /**
     * Local copy of the music stream level, changed in steps of increment by swipes and by mute;
     * onPostResume resyncs it.
     */
    var currentVol = 0
    /**
     * Level saved by mute and restored by unmute.
     */
    private var rememberVol = 0
    var increment = 1
    /**
     * Window brightness in the range used by the swipes, about 0 to 0.9; it starts at 0 on each
     * new screen.
     */
    var brightnessValue = 0f
    /**
     * Set in touchListeners; onPostResume, the swipes and mute all need it to be set before they
     * run.
     */
    lateinit var audioManager: AudioManager

    /**
     * The full-page ad is loaded again when there is none or the last one is not loaded; the chat
     * status and the devices count then mark this device present.
     */
    override fun onResume() {
        if (fullPageAd == null) {
            fullPageAd = extensions.autoShowFullAd(this)
        }else{
            if (!fullPageAd!!.isLoaded) {
                fullPageAd = extensions.autoShowFullAd(this)
            }
        }
        // Marks this user present in chat; onPause reverses this with isPause = true and an
        // offline status.
        chatClassGroup.isPause = false
        chatClassGroup.setStatus(" joined")
        // update devices as old devices
        myRef.child("devices")
            .get().addOnSuccessListener {
                // This counts the device on every resume while onPause subtracts one, so the
                // count stays balanced over resume/pause cycles; onCreate only reads it.
                if (it.value != null) {
                    // A read then a write, not a transaction; for example a stored 2 becomes 3,
                    // and nothing is written when the node is missing.
                    devices = it.value as Long
                    val devicesRef = myRef.child("devices")
                    devices++
                    devicesRef.setValue(devices)
                }
            }
        // real time track the devices online
        val query = myRef.child("devices")
        // Keeps the label in step with every change to the count made by any device; an error
        // shows its message in the label and as a toast.
        val valueEventListener = object : ValueEventListener {
            override fun onDataChange(p0: com.google.firebase.database.DataSnapshot) {
                try {
                    findViewById<TextView>(R.id.group_info).text = "Devices: " + p0.value.toString()
                } catch (e: Exception) {
                }
            }

            override fun onCancelled(error: DatabaseError) {
                findViewById<TextView>(R.id.group_info).text = error.message
                Toast.makeText(this@GroupActivity, error.message, Toast.LENGTH_SHORT).show()
            }
        }
        // A new listener is added on each resume, and eventListener keeps it so onPause can remove
        // exactly this one.
        query.addValueEventListener(valueEventListener)
        eventListener = valueEventListener
        super.onResume()
    }

    /**
     * Mirrors onResume: it marks the chat offline, pauses playback, stops watching the count and
     * then takes this device off it.
     */
    override fun onPause() {
        chatClassGroup.isPause = true
        chatClassGroup.setStatus("is offline")
        playerClassGroup?.playSwitch(false)
        // Removed before the decrement below, so the label is set by hand from the new value.
        myRef.child("devices").removeEventListener(eventListener)
        // lower the devices count
        myRef.child("devices")
            .get().addOnSuccessListener {
                // For example a stored 3 becomes 2; nothing happens when the node is missing.
                if (it.value != null) {
                    var deviceCount: Long = it.value as Long
                    val devicesRef = myRef.child("devices")
                    deviceCount--
                    devicesRef.setValue(deviceCount)
                    findViewById<TextView>(R.id.group_info).text = "Devices: $deviceCount"
                }
            }
        super.onPause()
    }

    /**
     * Back first closes an open chat; otherwise it asks whether to clear the port or to leave it
     * active.
     */
    override fun onBackPressed() {
        if (findViewById<FrameLayout>(R.id.group_chat_frame).visibility == View.VISIBLE) {
            findViewById<FrameLayout>(R.id.group_chat_frame).visibility =
                View.GONE
        } else {

            AlertDialog.Builder(this).setTitle("Port is Active")
                .setMessage("If you are leaving always clear the port. Or we expect you will return soon!")
                .setPositiveButton(
                    "Delete"
                ) { dialogInterface, _ ->
                    myRef.removeValue()
                    // also delete data from storage
                    storageReference.child(port).child("video").child("name")
                        .delete()
                        .addOnSuccessListener {
                            // upload to local preference
                            extensions.sharedPreference(
                                this,
                                "no",
                                "last_upload",
                                "lastUri",
                                0
                            )
                            extensions.sharedPreference(
                                this,
                                "no",
                                "last_upload",
                                "port",
                                0
                            )
                            Toast.makeText(this, "Port Cleared", Toast.LENGTH_SHORT)
                                .show()
                            finish()
                        }.addOnFailureListener {
                            Toast.makeText(
                                this,
                                "Unable to clear port: " + it.message.toString(),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            finish()
                        }
                    // The player is released and the screen finishes right away, without waiting
                    // for the storage delete, whose callbacks then show their toast.
                    PlayerClassGroup.player?.release()
                    finish()
                    dialogInterface.dismiss()

                }.setNegativeButton(
                    "No problem!"
                ) { _, _ ->
                    super.onBackPressed()
                }.show()
        }
    }

    /**
     * The chat listener is removed, notification 2 is cleared and the shared player is released
     * when the screen goes away.
     */
    override fun onDestroy() {
        chatClassGroup.removeListener()
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.cancel(2)
        PlayerClassGroup.player?.release()
        finish()
        super.onDestroy()
    }

    /**
     * Queries MediaStore on a background thread; each row is built there and added to videosList on
     * the UI thread, where the adapter reads it.
     */
    private fun loadVideos() {
        // Kept because inside the Thread object below, this refers to the thread, not the
        // activity.
        val activityRef = this
        try {
            // Every call starts a new thread and stores it in loader, so the UI-thread check below
            // drops rows from any earlier thread.
            loader = object : Thread() {
                override fun run() {
                    super.run()
                    val projection = arrayOf(
                        MediaStore.Video.VideoColumns._ID,
                        MediaStore.Video.VideoColumns.SIZE,
                        MediaStore.Video.VideoColumns.DISPLAY_NAME,
                        MediaStore.Video.VideoColumns.DURATION
                    )
                    // Newest videos come first.
                    val sortBy = MediaStore.Video.VideoColumns.DATE_ADDED + " DESC"
                    val cursor = activityRef.application.contentResolver.query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null,
                        null,
                        sortBy
                    )
                    // A null cursor means nothing is added.
                    if (cursor != null) {
                        val idColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                        val nameColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                        val durationColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                        val sizeColumn =
                            cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                        while (cursor.moveToNext()) {

                            val id: Long = cursor.getLong(idColumn)
                            val title = cursor.getString(nameColumn)
                            // Size is read as text and converted to Long only after the null
                            // check, so rows with no size or no name are skipped.
                            val size = cursor.getString(sizeColumn)
                            var isSkipable = false
                            if (size == null || title == null) {
                                isSkipable = true
                            }
                            if (!isSkipable) {
                                val fileSize =
                                    extensions.formater(activityRef, size.toLong())
                                val contentUri = ContentUris.withAppendedId(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    id
                                )
                                var dur = cursor.getInt(durationColumn)
                                // A stored duration of 0 is re-read from the file; if that still
                                // gives 0 or the file cannot be read, the file is treated as
                                // corrupt and skipped.
                                if (dur == 0) {
                                    try {
                                        dur = extensions.duration(activityRef, contentUri)
                                        if (dur == 0) {
                                            // corrupted
                                            isSkipable = true
                                        }
                                    } catch (e: RuntimeException) {
                                        e.printStackTrace()
                                        isSkipable = true
                                    }
                                }
                                // A skipped row still gets its duration formatted, but it is never
                                // added.
                                val formattedDuration = extensions.durationFormat(dur)
                                if (!isSkipable) {
                                    val item =
                                        ModelVideo(
                                            id,
                                            contentUri,
                                            title,
                                            formattedDuration,
                                            fileSize
                                        )
                                    // Rows are added one at a time on the UI thread; each one is
                                    // followed by notifyItemInserted at the new last index.
                                    activityRef.runOnUiThread {
                                        // Here this is the loader thread itself, so a thread that
                                        // a refresh replaced adds nothing.
                                        if (loader !== this) return@runOnUiThread
                                        videosList.add(item)
                                        listAdapter?.notifyItemInserted(videosList.size - 1)
                                    }
                                }
                            }

                        }
                        // The cursor is closed once every row has been read.
                        cursor.close()
                    }
                }
            }
            loader!!.start()
        } catch (e: Exception) {
            Toast.makeText(this, "${e.message}, cause: ${e.localizedMessage} ", Toast.LENGTH_LONG)
                .show()
        }
    }
}
