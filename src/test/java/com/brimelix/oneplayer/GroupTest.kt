/*
 * Runs the group flow across ChooseActivity, GroupActivity as host and ClientActivity as guest,
 * against Firebase Realtime Database and Storage. Creating a group uploads the picked video, shows
 * progress in a dialog and in notification 2, publishes state under Parties/<port>, and records
 * lastUri and port in last_upload. Other tests cover link and saved groups, which upload nothing,
 * reopening from the notification, joining by link, dead links, and chat under Messages/<port>.
 * The players are the static PlayerClassGroup.player and PlayerClassClient.player, shared between
 * screens, so tearDown releases them after each test.
 */
package com.brimelix.oneplayer

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.textfield.TextInputLayout
import android.net.Uri
import android.provider.Settings
import android.widget.EditText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GroupTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestMedia.setUp()

    @After
    fun tearDown() = TestMedia.releasePlayers()

    /**
     * With the default of 0, only tasks already due are run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun until(what: String, ok: () -> Boolean) {
        // Polls up to 300 times, with 10 ms of real sleep and 50 ms of looper time each round, and
        // then fails with a message naming what never happened.
        repeat(300) { if (ok()) return; Thread.sleep(10); idle(50) }
        throw AssertionError("never: $what")
    }

    /**
     * Reads the path once. Idling lets the get task complete, and the result is null when nothing
     * is stored there.
     */
    private fun db(path: String): Any? = FirebaseDatabase.getInstance().reference.child(path).get().also { idle() }.result!!.value

    /** Every value stored at path from now on (the stand-in audio plays to the end at once, so end states race). */
    private fun stored(path: String) = mutableListOf<Any?>().also { seen ->
        FirebaseDatabase.getInstance().reference.child(path).addValueEventListener(object : ValueEventListener {
            // Every snapshot is recorded, including the first one the listener receives for the
            // current value.
            override fun onDataChange(s: DataSnapshot) { seen += s.value }
            override fun onCancelled(e: DatabaseError) {}
        })
    }

    /** The player's play/pause changes and seek positions from now on. */
    private fun watch(p: Player) = mutableListOf<Any>().also { l ->
        p.addListener(object : Player.EventListener {
            override fun onPlayWhenReadyChanged(w: Boolean, r: Int) { l += w }
            // Only seeks are recorded, as positions. The list therefore mixes Boolean play states
            // with Long positions.
            override fun onPositionDiscontinuity(r: Int) { if (r == Player.DISCONTINUITY_REASON_SEEK) l += p.currentPosition }
        })
    }

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun note2(): Notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)

    private fun prefs() = app.getSharedPreferences("last_upload", Context.MODE_PRIVATE)

    /** The user creates an online group from the chooser and picks the first video of the sheet. */
    private fun createGroup(): Triple<GroupActivity, String, ActivityController<GroupActivity>> {
        val choose = Robolectric.buildActivity(ChooseActivity::class.java).setup().get()
        choose.findViewById<View>(R.id.choose_card_online).performClick()
        val i = shadowOf(choose).nextStartedActivity
        val screen = Robolectric.buildActivity(GroupActivity::class.java, i).setup()
        val group = screen.get()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val rv = sheet.findViewById<RecyclerView>(R.id.bottom_recycler_view)!!
        // The sheet fills its list asynchronously, so the test waits for the first holder before
        // clicking it.
        until("video listed") { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The port comes from the extra that the chooser put on the GroupActivity intent.
        return Triple(group, i.getStringExtra("port")!!, screen)
    }

    @Test
    fun createGroupUploadsPublishesAndDeletes() {
        val video = TestMedia.video("Movies", "party.mp4", seconds = 5)
        val (group, port) = createGroup()
        // first 64 KiB step of 80 KB: progress in the dialog and in notification 2
        while (shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2) == null)
            // Runs one task at a time so the test stops at the first progress update, before the
            // upload finishes.
            shadowOf(Looper.getMainLooper()).runOneTask()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(dialog).title.startsWith("Uploading: "))
        assertEquals("Upload progress: ", note2().extras.getCharSequence(Notification.EXTRA_TEXT)!!.substring(0, 17))
        // 65536 × 100 / 80000 is 81.92, which is reported as 81.
        assertEquals(81, note2().extras.getInt(Notification.EXTRA_PROGRESS))
        // Running the remaining tasks completes the upload.
        idle()
        assertEquals("Upload completed.", note2().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Invite", note2().actions[0].title)
        assertFalse(dialog.isShowing)
        assertTrue((db("Parties/$port/videoLink") as String).startsWith("http://127.0.0.1:"))
        assertEquals(video.toString(), prefs().getString("lastUri", null))
        assertEquals(port, prefs().getString("port", null))
        assertEquals("www.oneplayer.com/p/$port", text(group, R.id.group_link))
        assertEquals("Devices: 1", text(group, R.id.group_info))

        // play / pause are published and the host player follows; a user seek is published
        until("host ready") { PlayerClassGroup.player!!.playbackState == Player.STATE_READY }
        // Play, pause and seek are checked only once the host player has loaded the video.
        val host = watch(PlayerClassGroup.player!!)
        val progress = stored("Parties/$port/progress")
        group.findViewById<View>(R.id.group_play).performClick()
        assertEquals(true, db("Parties/$port/playing"))
        // Gives the host player looper time to react to the published playing flag.
        idle(160)
        assertEquals(true, host.firstOrNull())
        group.findViewById<View>(R.id.group_pause).performClick()
        assertEquals(false, db("Parties/$port/playing"))
        assertFalse(PlayerClassGroup.player!!.playWhenReady)
        PlayerClassGroup.player!!.seekTo(3000)
        idle()
        // A seek on the host player is published as a progress value.
        assertTrue(3000L in progress)

        // delete removes the party and the stored video, resets last_upload and closes
        group.findViewById<View>(R.id.group_delete).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.delete_btn)!!.performClick()
        idle()
        assertNull(db("Parties/$port/videoLink")) // the player's own late writes (playing, progress) may follow
        assertTrue(FirebaseStorage.getInstance().getReference().child("$port/video/name").downloadUrl.also { idle() }.exception != null)
        // last_upload is reset to "no" for both keys.
        assertEquals("no", prefs().getString("lastUri", null))
        assertEquals("no", prefs().getString("port", null))
        assertEquals("Port Cleared", ShadowToast.getTextOfLatestToast())
        assertTrue(group.isFinishing)
    }

    @Test
    fun linkAndOldGroupsUploadNothing() {
        val video = TestMedia.video("Movies", "old.mp4")
        // A link group passes its video Uri in the intent, so nothing is uploaded.
        val linkScreen = Robolectric.buildActivity(GroupActivity::class.java, Intent(app, GroupActivity::class.java).putExtra("port", "link12")
            .putExtra("fromChoose", true).putExtra("isLink", true).putExtra("Uri", video)).setup()
        val link = linkScreen.get()
        idle()
        // The published link is the content Uri itself, not an HTTP address.
        assertEquals(video.toString(), db("Parties/link12/videoLink"))
        assertEquals("www.oneplayer.com/p/link12", text(link, R.id.group_link))
        // the host alone counts once; a pause takes it off and a resume counts it again
        assertEquals(1L, db("Parties/link12/devices"))
        assertEquals("Devices: 1", text(link, R.id.group_info))
        linkScreen.pause()
        idle()
        // Pausing the host screen lowers the device count from 1 to 0.
        assertEquals(0L, db("Parties/link12/devices"))
        linkScreen.resume()
        idle()
        assertEquals("Devices: 1", text(link, R.id.group_info))
        // invite shares the link
        link.findViewById<View>(R.id.group_invite).performClick()
        // Invite starts a chooser wrapping the send intent.
        val share = shadowOf(link).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("www.oneplayer.com/p/link12"))
        linkScreen.pause().stop().destroy() // closing it releases its player before the old group makes the next
        // an old group (saved last_upload) plays its stored video and uploads nothing
        prefs().edit().putString("lastUri", video.toString()).putString("port", "old12").commit()
        // Saved lastUri and port make the chooser reopen group old12.
        val choose = Robolectric.buildActivity(ChooseActivity::class.java).setup().get()
        choose.findViewById<View>(R.id.choose_card_online).performClick()
        val old = Robolectric.buildActivity(GroupActivity::class.java, shadowOf(choose).nextStartedActivity).setup().get()
        idle()
        assertEquals("Welcome Back!", ShadowToast.getTextOfLatestToast())
        assertEquals(video, PlayerClassGroup.player!!.currentMediaItem!!.playbackProperties!!.uri)
        assertEquals("www.oneplayer.com/p/old12", text(old, R.id.group_link))
        // No upload dialog, no notification 2 and no data under Parties/old12 confirm that nothing
        // was uploaded.
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2))
        assertNull(db("Parties/old12"))
    }

    @Test
    fun uploadNotificationReopensClosedGroup() {
        val video = TestMedia.video("Movies", "note.mp4")
        val (_, port, screen) = createGroup()
        while (shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2) == null)
            shadowOf(Looper.getMainLooper()).runOneTask()
        // The intent the notification would start, captured before the screen is closed.
        val tap = shadowOf(note2().contentIntent).savedIntent
        // the screen is closed while the upload runs, then the notification is tapped
        screen.pause().stop().destroy()
        // Reopening from that intent shows the same port and reloads the same video.
        val again = Robolectric.buildActivity(GroupActivity::class.java, tap).setup().get()
        idle()
        assertEquals("www.oneplayer.com/p/$port", text(again, R.id.group_link))
        assertEquals(video, PlayerClassGroup.player!!.currentMediaItem!!.playbackProperties!!.uri)
        // the finished upload leaves the reopened screen's player in charge
        assertTrue(db("Parties/$port/videoLink").toString().startsWith("http://127.0.0.1:"))
        // The reopened screen's view holds the very player instance the upload finished with.
        assertSame(PlayerClassGroup.player, again.findViewById<PlayerView>(R.id.group_player).player)
    }

    @Test
    fun joinByLinkFollowsHost() {
        TestMedia.video("Movies", "join.mp4")
        val (group, port) = createGroup()
        idle()
        val choose = Robolectric.buildActivity(ChooseActivity::class.java).setup().get()
        choose.findViewById<EditText>(R.id.link).setText("oneplayer $port")
        choose.findViewById<View>(R.id.button).performClick()
        assertEquals("Enter valid LINK!", choose.findViewById<TextInputLayout>(R.id.textInputLayout2).error)
        assertNull(shadowOf(choose).nextStartedActivity)
        choose.findViewById<EditText>(R.id.link).setText("www.oneplayer.com/p/$port")
        choose.findViewById<View>(R.id.button).performClick()
        val join = Robolectric.buildActivity(ClientActivity::class.java, shadowOf(choose).nextStartedActivity).setup().get()
        idle()
        // Both sides count two devices once the guest has joined.
        assertEquals("Devices: 2", text(join, R.id.client_info))
        assertEquals("Devices: 2", text(group, R.id.group_info))
        // the party's video streams over HTTP from the storage link
        until("stream ready") { PlayerClassClient.player.playbackState == Player.STATE_READY }
        assertEquals(2000L, PlayerClassClient.player.duration)
        // The guest plays the URL the host published.
        assertEquals(db("Parties/$port/videoLink"), PlayerClassClient.player.currentMediaItem!!.playbackProperties!!.uri.toString())
        // it follows the host's play, pause and seek
        until("host ready") { PlayerClassGroup.player!!.playbackState == Player.STATE_READY }
        val client = watch(PlayerClassClient.player)
        group.findViewById<View>(R.id.group_play).performClick()
        idle()
        assertEquals(true, client.firstOrNull())
        group.findViewById<View>(R.id.group_pause).performClick()
        idle()
        assertTrue(false in client)
        PlayerClassGroup.player!!.seekTo(1500)
        idle()
        assertTrue(1500L in client)
        // unmuting a screen opened silent gives sound, on both sides
        val audio = app.getSystemService(AudioManager::class.java)
        for ((screen, mute) in listOf(group to R.id.group_mute, join to R.id.client_mute)) {
            // The stream volume is set to zero first, so the mute button's raise is what the test
            // sees.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            screen.findViewById<View>(mute).performClick()
            assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0)
        }
    }

    @Test
    fun deadLinkReturnsToMain() {
        // A link whose port has no party sends the guest back to MainActivity with a toast.
        val dead = Robolectric.buildActivity(ClientActivity::class.java,
            Intent(app, ClientActivity::class.java).setData(Uri.parse("www.oneplayer.com/p/deadJ13"))).setup().get()
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(dead).nextStartedActivity.component!!.className)
        assertEquals("Re-Check the link", ShadowToast.getTextOfLatestToast())
        assertTrue(dead.isFinishing)
    }

    private fun row(rv: RecyclerView): String {
        idle()
        // Reads the item at adapter position 0, which each check expects to hold the latest entry.
        val v = rv.findViewHolderForAdapterPosition(0)!!.itemView
        // Own messages get the "own " prefix. The visible fields are joined with "|".
        return (if (v.findViewById<View>(R.id.linearLayout_msg_item2).isShown) "own " else "") +
            listOf(R.id.msg_item_deviceName, R.id.msg_item_text, R.id.msg_item_deviceName2, R.id.msg_item_text2, R.id.msg_item_status)
                .map { v.findViewById<TextView>(it) }.filter { it.isShown }.joinToString("|") { it.text }
    }

    @Test
    fun chatOnBothSides() {
        // The chat's device name is read from this secure setting, so it is set before each side
        // opens.
        Settings.Secure.putString(app.contentResolver, "bluetooth_name", "Host phone")
        val host = Robolectric.buildActivity(GroupActivity::class.java, Intent(app, GroupActivity::class.java).putExtra("port", "chat14")
            .putExtra("fromChoose", true).putExtra("isLink", true).putExtra("Uri", TestMedia.video("Movies", "chat.mp4"))).setup().get()
        host.findViewById<View>(R.id.group_chat).performClick()
        val hostList = host.findViewById<RecyclerView>(R.id.recyclerView_group_chat)
        // The host's own join entry, with two spaces as shown.
        assertEquals("Host phone:  joined", row(hostList))
        Settings.Secure.putString(app.contentResolver, "bluetooth_name", "Guest phone")
        val join = Robolectric.buildActivity(ClientActivity::class.java,
            Intent(app, ClientActivity::class.java).setData(Uri.parse("www.oneplayer.com/p/chat14"))).setup()
        val client = join.get()
        client.findViewById<View>(R.id.client_chat).performClick()
        val clientList = client.findViewById<RecyclerView>(R.id.recyclerView_client_chat)
        assertEquals("Guest phone: is Joined", row(hostList))
        client.findViewById<EditText>(R.id.client_edit_text).setText("hello host")
        client.findViewById<View>(R.id.client_send_btn).performClick()
        assertEquals("own Guest phone|hello host", row(clientList))
        // Only the end is checked, since the host's row may begin with other visible fields.
        assertTrue(row(hostList).endsWith("Guest phone|hello host"))
        host.findViewById<EditText>(R.id.group_edit_text).setText("hi guest")
        host.findViewById<View>(R.id.group_send_btn).performClick()
        assertEquals("Host phone|hi guest", row(clientList))
        // an empty message is refused and nothing is sent
        client.findViewById<View>(R.id.client_send_btn).performClick()
        assertEquals("You cannot send empty message", ShadowToast.getTextOfLatestToast())
        // The refused message was not written, so Messages/chat14/msg still holds the host's last
        // message.
        assertEquals("hi guest", db("Messages/chat14/msg"))
        join.pause()
        // Pausing the guest screen posts an offline entry to the host's chat.
        assertEquals("Guest phone: is offline", row(hostList))
    }
}
