/*
 * End-to-end tests of the local-network group feature inside one Robolectric process. A joiner
 * screen (NSDClienter) and a host screen (NsdHoster) are opened through ChooseActivity's cards,
 * discover each other under the names set through deviceName, and exchange a video file and
 * playback commands over sockets on background threads. The name is changed before each screen is
 * built, so the two ends register under different names. The tests read the static players
 * NsdPlayerClassHost.player and NsdPlayerClassClient.exoplayer directly to check that the joiner
 * follows the host. Every screen opened through fromChooser is tracked and destroyed in tearDown
 * if still open.
 */
package com.brimelix.oneplayer

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brimelix.oneplayer.nsd.NsdPlayerClassClient
import com.brimelix.oneplayer.nsd.NsdPlayerClassHost
import com.google.android.exoplayer2.Player
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class NsdTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestMedia.setUp()

    /** Screens opened from the chooser; those still open are closed after each test (the joiner's port with them). */
    private val opened = ArrayList<ActivityController<*>>()

    @After
    fun tearDown() {
        // Screens that a test has already closed itself are skipped, so each is destroyed only
        // once.
        opened.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        TestMedia.releasePlayers()
    }

    /**
     * Moves the fake clock 20 ms and runs everything that becomes due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Socket work runs on background threads: idle the main looper until [ok] holds. */
    private fun waitFor(what: String, ok: () -> Boolean) {
        // The condition is checked before any idling, so one that already holds returns without
        // moving the clock. Otherwise the loop sleeps 10 ms of real time, so socket threads can
        // progress, then idles, for up to twenty seconds.
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10); idle()
        }
    }

    /**
     * Writes the bluetooth_name secure setting; the joiner shows this value as its device name.
     */
    private fun deviceName(name: String) = Settings.Secure.putString(app.contentResolver, "bluetooth_name", name)

    /** Opens ChooseActivity, taps [card] and builds the screen it starts. */
    private fun <T : Activity> fromChooser(card: Int, cls: Class<T>): ActivityController<T> {
        // A fresh chooser is built for each screen. The target screen is built from the exact
        // intent the card started, so its extras carry over.
        val chooser = Robolectric.buildActivity(ChooseActivity::class.java).setup().get()
        chooser.findViewById<View>(card).performClick()
        val started = shadowOf(chooser).nextStartedActivity
        assertEquals(cls.name, started.component!!.className)
        return Robolectric.buildActivity(cls, started).setup().also { opened.add(it) }
    }

    /**
     * Returns null while no dialog is showing, so waits keep polling instead of failing.
     */
    private fun sheetList(id: Int): RecyclerView? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById(id)

    /**
     * Rows of the joiner list use nsd_list_title; every other sheet list uses list_title.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { (rv.getChildAt(it).findViewById<TextView>(
        if (rv.id == R.id.nsd_client_list) R.id.nsd_list_title else R.id.list_title)).text.toString() }

    /** Waits for [title] in the open sheet's list [id] and taps it. */
    private fun tap(id: Int, title: String) {
        // Waits until the title appears among the attached rows, then clicks the child at the same
        // index, since rows() lists children in order.
        waitFor("'$title' in the sheet") { sheetList(id)?.let { title in rows(it) } == true }
        val rv = sheetList(id)!!
        rv.getChildAt(rows(rv).indexOf(title)).performClick()
    }

    /** Playback runs far faster than real time here, so "has played" is latched. */
    private fun played(p: Player) = AtomicBoolean().also { f ->
        p.addListener(object : Player.EventListener {
            override fun onPlayWhenReadyChanged(play: Boolean, reason: Int) { if (play) f.set(true) }
        })
    }

    /**
     * The fixed file in the joiner's cache directory that the received video is written to.
     */
    private fun received(joiner: Activity) = File(joiner.cacheDir, "yourVideoName.mp4")

    @Test
    fun hostSendsVideoToJoiningDeviceWhichPlaysAndFollows() {
        TestMedia.video("Movies", "beach.mp4", 20, 2000)
        val second = TestMedia.video("Movies", "party.mp4", 2, 1000)
        // The joining device registers under its own name and waits
        deviceName("Ann's phone")
        val joining = fromChooser(R.id.choose_card_local_join, NSDClienter::class.java)
        val joiner = joining.get()
        idle()
        // The joiner shows the name it was registered with and keeps its waiting layout visible.
        assertEquals("Ann's phone", joiner.findViewById<TextView>(R.id.nsd_client_device_name).text.toString())
        assertEquals(View.VISIBLE, joiner.findViewById<View>(R.id.nsd_main_linear).visibility)

        // The host picks a video, sees the device and taps it
        deviceName("Bob's phone")
        val host = fromChooser(R.id.choose_card_local, NsdHoster::class.java).get()
        tap(R.id.bottom_recycler_view, "beach.mp4")
        // Picking a video makes the host show that a device is available; both toasts are checked
        // with showedToast, which looks at every toast shown, not just the last.
        assertTrue(ShadowToast.showedToast("New Device Available"))
        // The host is moved to 7 s before sending, so the rewind step below has a position to
        // send.
        NsdPlayerClassHost.player.seekTo(7000)
        assertTrue(ShadowToast.showedToast(host.getString(R.string.devices_not_found_toast)))
        tap(R.id.nsd_client_list, "Ann's phone")
        waitFor("File Sending Complete") { ShadowToast.showedToast("File Sending Complete") }

        // The joiner stored exactly the sent bytes and shows its player with that file
        waitFor("joiner's player") { joiner.findViewById<View>(R.id.nsd_client_video_container).visibility == View.VISIBLE }
        // The received file must equal the bytes of the host's source video exactly, with the
        // progress bar at 100 and the waiting layout gone.
        assertArrayEquals(TestMedia.wav(20), received(joiner).readBytes())
        assertEquals(100, joiner.findViewById<ProgressBar>(R.id.client_receive).progress)
        assertEquals(View.GONE, joiner.findViewById<View>(R.id.nsd_main_linear).visibility)
        val joined = NsdPlayerClassClient.exoplayer!!
        assertEquals(received(joiner).absolutePath, joined.currentMediaItem!!.playbackProperties!!.uri.path)

        // host's rewind sends its position: the joiner seeks there and pauses
        host.findViewById<View>(R.id.nsd_host_rev).performClick()
        waitFor("joiner at 7 s") { !joined.playWhenReady && joined.currentPosition == 7000L }
        // host's forward: the joiner plays and answers, and the host's player follows
        val played = listOf(joined, NsdPlayerClassHost.player).map { played(it) }
        host.findViewById<View>(R.id.nsd_host_forward).performClick()
        waitFor("both playing") { played.all { it.get() } }
        // a seek on the host is sent too
        NsdPlayerClassHost.player.seekTo(4000)
        waitFor("joiner at 4 s") { !joined.playWhenReady && joined.currentPosition == 4000L }

        // another video later goes to every connected device behind the waiting sheet
        host.findViewById<View>(R.id.group_dialog).performClick()
        tap(R.id.bottom_recycler_view, "party.mp4")
        val relax: Dialog = host.relaxDialog!!
        assertTrue(relax.isShowing)
        // The wait ends when the file has the second video's full length and the waiting sheet has
        // closed. The host player now holds the second Uri.
        waitFor("second file") { received(joiner).length() == TestMedia.wav(2).size.toLong() && !relax.isShowing }
        assertArrayEquals(TestMedia.wav(2), received(joiner).readBytes())
        assertEquals(second, NsdPlayerClassHost.player.currentMediaItem!!.playbackProperties!!.uri)
        // closing the joining screen releases its player
        joining.pause().stop().destroy()
        idle()
        assertEquals(Player.STATE_IDLE, joined.playbackState)
        assertEquals(null, NsdPlayerClassClient.exoplayer)
    }

    @Test
    fun hostFromPlayerInviteStartsWithItsVideoAndClosingUnregisters() {
        val video = TestMedia.video("Clips", "cat.mp4", 2)
        deviceName("Cleo's tablet")
        val joining = fromChooser(R.id.choose_card_local_join, NSDClienter::class.java)
        deviceName("Dan's phone")
        // the player's invite sheet: "use local network"
        val player = Robolectric.buildActivity(ActivityPlayer::class.java, Intent(Intent.ACTION_VIEW, video)).setup().get()
        player.findViewById<View>(R.id.invite).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.use_local).performClick()
        val hosting = Robolectric.buildActivity(NsdHoster::class.java, shadowOf(player).nextStartedActivity).setup()
        waitFor("devices sheet with Cleo") { sheetList(R.id.nsd_client_list)?.let { "Cleo's tablet" in rows(it) } == true }
        val hostPlayer = NsdPlayerClassHost.player
        assertEquals(video, hostPlayer.currentMediaItem!!.playbackProperties!!.uri)
        waitFor("host player ready") { hostPlayer.playbackState == Player.STATE_READY }

        // closing the joining screen unregisters it: the host's list loses it
        joining.pause().stop().destroy()
        waitFor("Cleo gone from the sheet") { sheetList(R.id.nsd_client_list)?.let { rows(it).isEmpty() } == true }
        // closing the host stops discovery and releases its player
        hosting.pause().stop().destroy()
        idle()
        assertEquals(Player.STATE_IDLE, hostPlayer.playbackState)
        ShadowToast.reset()
        deviceName("Eve's phone")
        fromChooser(R.id.choose_card_local_join, NSDClienter::class.java)
        idle()
        assertEquals(0, ShadowToast.shownToastCount())

        // a host opened later from the chooser starts afresh: picking a video opens the devices sheet
        deviceName("Dan's phone")
        val again = fromChooser(R.id.choose_card_local, NsdHoster::class.java).get()
        // Dismissing the chooser sheet without a pick shows a hint, and the available-devices
        // button shows the same hint until a video is chosen.
        ShadowDialog.getLatestDialog().dismiss()
        idle()
        assertEquals("Please select a video first", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        again.findViewById<View>(R.id.nsd_available_devices).performClick()
        assertEquals("Please select a video first", ShadowToast.getTextOfLatestToast())
        // Once a video is picked, the devices sheet opens and lists the joiner opened after the
        // first host closed.
        tap(R.id.bottom_recycler_view, "cat.mp4")
        waitFor("devices sheet with Eve") { sheetList(R.id.nsd_client_list)?.let { "Eve's phone" in rows(it) } == true }
    }

    @Test
    fun hostSendingToAJoinerThatHasClosedSaysSo() {
        TestMedia.video("Movies", "beach.mp4", 2, 2000)
        TestMedia.video("Movies", "party.mp4", 2, 1000)
        deviceName("Ann's phone")
        val joining = fromChooser(R.id.choose_card_local_join, NSDClienter::class.java)
        deviceName("Bob's phone")
        val host = fromChooser(R.id.choose_card_local, NsdHoster::class.java).get()
        tap(R.id.bottom_recycler_view, "beach.mp4")
        tap(R.id.nsd_client_list, "Ann's phone")
        waitFor("File Sending Complete") { ShadowToast.showedToast("File Sending Complete") }

        // the joiner leaves; the next video can't reach it: the waiting sheet closes and the host says why
        joining.pause().stop().destroy()
        ShadowToast.reset()
        host.findViewById<View>(R.id.group_dialog).performClick()
        tap(R.id.bottom_recycler_view, "party.mp4")
        val relax: Dialog = host.relaxDialog!!
        // The waiting sheet closes, no completion toast appears, and the latest toast carries the
        // connection refusal text.
        waitFor("waiting sheet closed") { !relax.isShowing }
        waitFor("a toast") { ShadowToast.shownToastCount() > 0 }
        assertFalse(ShadowToast.showedToast("File Sending Complete"))
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun chooserListLoadsOnceStorageIsGranted() {
        TestMedia.video("Movies", "beach.mp4", 2)
        // Storage is denied, so the host screen asks for it when it opens, with request code 12.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val host = fromChooser(R.id.choose_card_local, NsdHoster::class.java).get()
        val asked = shadowOf(host).lastRequestedPermission
        assertEquals(12, asked.requestCode)
        // the user grants storage in the prompt
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Robolectric records the request but never answers it, so the test delivers the grant
        // result itself; only then does the video list fill.
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor("beach.mp4 in the chooser") { sheetList(R.id.bottom_recycler_view)?.let { "beach.mp4" in rows(it) } == true }
    }

    @Test
    fun unmutingAScreenOpenedSilentGivesSound() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Each screen is opened while the music stream is at zero. Tapping that screen's mute
        // button raises the volume above zero; the volume is reset before the second screen is
        // checked.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        val joiner = fromChooser(R.id.choose_card_local_join, NSDClienter::class.java).get()
        val host = fromChooser(R.id.choose_card_local, NsdHoster::class.java).get()
        joiner.findViewById<View>(R.id.nsd_client_muter).performClick()
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        host.findViewById<View>(R.id.nsd_host_muter).performClick()
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0)
    }
}
