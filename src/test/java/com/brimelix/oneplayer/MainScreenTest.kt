/*
 * Robolectric tests that drive MainActivity through its own views and check which screens and
 * intents it starts, what it reads from and writes to SharedPreferences, and what its video lists
 * show for videos indexed by TestMedia. Each test seeds preferences, the clipboard or media before
 * calling start(), because the activity reads them while it is created. Lists and cards load on
 * worker threads, so their assertions go through waitFor, which advances the main looper's fake
 * clock and real time in turn. The top-level helpers are internal so other test classes in the
 * package can reuse them; prefs is also used by PlayerSheetTest.
 */
package com.brimelix.oneplayer

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.format.Formatter
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brimelix.oneplayer.exrtas.AppNotification
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Runs the main looper (and its fake clock) until [done] holds: the screens load on worker threads. */
internal fun waitFor(what: String, done: () -> Boolean) {
    // The deadline is wall-clock time, not the looper's fake clock. Each round first advances the
    // fake clock by 50 ms so delayed and posted main-thread work runs, then checks the condition,
    // then sleeps 20 ms of real time so worker threads can finish. A condition that never holds
    // ends in an IllegalStateException naming [what] after about ten seconds.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/**
 * Opens a preference file by the same name the app uses, so a test can seed values before a screen
 * starts and read back what the screen stored.
 */
internal fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

/**
 * Clicks the view, then runs every main-looper task that is already due. Work the click posts with
 * a delay stays pending, because idle() does not move the fake clock.
 */
internal fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Takes the oldest started intent that no call has consumed yet, so repeated calls return starts
 * in the order they happened. The !! fails the test at once if nothing was started.
 */
internal fun Activity.nextStarted(): Intent = shadowOf(this).nextStartedActivity!!

/** The start and the main screen, driven through MainActivity's own views. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * TestMedia.releasePlayers runs after every test, whether it passed or failed.
     */
    @After
    fun tearDown() = TestMedia.releasePlayers()

    /**
     * setup() takes the activity through create, start and resume; the idle afterwards runs what
     * it posted while starting.
     */
    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Compares icons by the drawable resource they were loaded from, rather than by bitmap
     * contents.
     */
    private fun Activity.iconRes(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun launcherOpensMainScreenAndChannelsExist() {
        // The launch intent comes from the manifest, so this checks that MainActivity is the
        // launcher entry point.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        for (card in listOf(R.id.all_video_card, R.id.fav_card, R.id.list_card, R.id.create_video_group, R.id.create_linkable, R.id.open_byte))
            assertTrue(main.findViewById<View>(card).isShown)
        // The application object must be AppNotification; getNotificationChannel returns null for
        // a channel that was never created, so both checks fail if startup skipped creating them.
        assertTrue(app is AppNotification)
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(AppNotification.CHANNEL_ID))
        assertNotNull(nm.getNotificationChannel(AppNotification.CHANNEL_ID_UPLOAD))
    }

    @Test
    fun listGridToggleIsSavedAndReadOnNextStart() {
        val main = start()
        val rv = main.findViewById<RecyclerView>(R.id.recyclerView_videos)
        // With nothing stored, the list starts in linear layout and the toggle shows the grid
        // icon.
        assertFalse(rv.layoutManager is GridLayoutManager)
        assertEquals(R.drawable.grid, main.iconRes(R.id.isList))
        main.click(R.id.isList)
        assertTrue(rv.layoutManager is GridLayoutManager)
        assertEquals(R.drawable.list, main.iconRes(R.id.isList))
        // After switching to the grid, the stored isList flag is true; it is read back on the next
        // start.
        assertTrue(prefs("main_activity").getBoolean("isList", false))

        // A second activity within the same test reads the flag that the first one saved.
        val again = start()
        assertTrue(again.findViewById<RecyclerView>(R.id.recyclerView_videos).layoutManager is GridLayoutManager)
        assertEquals(R.drawable.list, again.iconRes(R.id.isList))
    }

    @Test
    fun linksOpenTheirScreens() {
        val main = start()
        // Each nextStarted() consumes one intent, so every click is checked against the screen it
        // started before the next click.
        main.click(R.id.tutorial)
        assertEquals(TutoActivity::class.java.name, main.nextStarted().component!!.className)
        main.click(R.id.settings)
        assertEquals(SettingActivity::class.java.name, main.nextStarted().component!!.className)
        main.click(R.id.create_video_group)
        assertEquals(ChooseActivity::class.java.name, main.nextStarted().component!!.className)
        // Feedback opens a web page through a plain ACTION_VIEW intent.
        main.click(R.id.feedBack)
        main.nextStarted().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://feedback.example/oneplayer.html", it.dataString)
        }
        // The status view opens a store search through ACTION_VIEW.
        main.click(R.id.main_status)
        main.nextStarted().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("market://search?q=pub:Sample Studio", it.dataString)
        }
    }

    @Test
    fun pasteALinkSheetPastesThenOpensGroup() {
        // The clipboard is set before start, so the sheet can paste from it.
        val link = "https://www.watchparty.example/abc123xyz"
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("link", link))
        val main = start()
        main.click(R.id.create_linkable)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        val field = sheet.findViewById<TextInputEditText>(R.id.input_link)
        val done = sheet.findViewById<Button>(R.id.link_done)
        // The field starts empty. The first tap on link_done fills it from the clipboard and
        // relabels the button R.string.done.
        assertEquals("", field.text.toString())

        done.performClick()
        assertEquals(link, field.text.toString())
        assertEquals(main.getString(R.string.done), done.text.toString())

        // The second tap, with the field filled, starts GroupActivity with the link as a Uri, a
        // nine-character port string and isLink set.
        done.performClick()
        val group = main.nextStarted()
        assertEquals(GroupActivity::class.java.name, group.component!!.className)
        assertEquals(Uri.parse(link), group.getParcelableExtra<Uri>("Uri"))
        assertEquals(9, group.getStringExtra("port")!!.length)
        assertTrue(group.getBooleanExtra("isLink", false))

        // Clearing empties the field and sets the button back to R.string.past, so the next tap
        // pastes again.
        sheet.findViewById<Button>(R.id.link_clear).performClick()
        assertEquals("", field.text.toString())
        assertEquals(main.getString(R.string.past), done.text.toString())
    }

    @Test
    fun openByteHostsLastPlayedAndListCardShowsList() {
        // open_byte reads last_uri from the last_play preferences and starts NsdHoster as host
        // with that video.
        TestMedia.setUp()
        val main = start()
        val last = TestMedia.video("Movies", "host.mp4").toString()
        prefs("last_play").edit().putString("last_uri", last).commit()
        main.click(R.id.open_byte)
        main.nextStarted().let {
            assertEquals(NsdHoster::class.java.name, it.component!!.className)
            assertEquals(Uri.parse(last), it.getParcelableExtra<Uri>("Uri"))
            assertTrue(it.getBooleanExtra("asHost", false))
        }

        // The click below passes a literal id. This assertion ties that literal to R.id.list_card,
        // so a changed id table fails here rather than on the click.
        assertEquals(R.id.list_card, 2131361883)
        main.click(2131361883)
        // The list card hides the main scroll view and shows the list scroll view.
        assertEquals(View.GONE, main.findViewById<View>(R.id.scroll_main).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.scroll_rv).visibility)
    }

    /** Two indexed videos; the media framework stand-in is told their durations, as a real one reads them from the files. */
    private fun twoFavourites(): List<Uri> {
        TestMedia.setUp()
        val uris = listOf(TestMedia.video("Movies", "alpha.mp4", 2), TestMedia.video("Movies", "beta.mp4", 65))
        uris.zip(listOf("2000", "65000")).forEach { (u, ms) ->
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, u), MediaMetadataRetriever.METADATA_KEY_DURATION, ms)
        }
        prefs("fav").edit().putString("uri", uris.joinToString(",")).commit()
        return uris
    }

    /**
     * Reads one TextView from each attached row and sorts the texts, so checks do not depend on
     * load order.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }.sorted()

    @Test
    fun favouritesCardListsStoredVideos() {
        twoFavourites()
        val main = start()
        main.click(R.id.fav_card)
        val rv = main.findViewById<RecyclerView>(R.id.recyclerView_videos)
        waitFor("both favourites listed") { rv.childCount == 2 }
        assertTrue(main.findViewById<View>(R.id.scroll_rv).isShown)
        assertEquals(main.getString(R.string.fav), main.findViewById<TextView>(R.id.all_vid_text).text.toString())
        assertEquals(listOf("alpha.mp4", "beta.mp4"), rv.texts(R.id.list_title))
        // Durations are shown as m:ss, so 2000 ms becomes 0:02 and 65000 ms becomes 1:05.
        assertEquals(listOf("0:02", "1:05"), rv.texts(R.id.list_duration))
        // The expected sizes are formatted the same way from the byte length of TestMedia.wav for
        // each video, then sorted like the row texts.
        val sizes = listOf(2, 65).map { Formatter.formatFileSize(app, TestMedia.wav(it).size.toLong()) }.sorted()
        assertEquals(sizes, rv.texts(R.id.list_size))
    }

    @Test
    fun favouritesInGridLayout() {
        twoFavourites()
        val main = start()
        // The layout is toggled before the favourites open, so they load straight into the grid;
        // grid rows show their duration in tv_duration.
        main.click(R.id.isList)
        main.click(R.id.fav_card)
        val rv = main.findViewById<RecyclerView>(R.id.recyclerView_videos)
        waitFor("both favourites in the grid") { rv.childCount == 2 }
        assertTrue(rv.layoutManager is GridLayoutManager)
        assertEquals(listOf("0:02", "1:05"), rv.texts(R.id.tv_duration))
    }

    @Test
    fun noFavouritesShowsAnimationAndHint() {
        // With no fav preference stored, the empty animation shows, a hint toast appears and no
        // rows are attached.
        val main = start()
        main.click(R.id.fav_card)
        assertTrue(main.findViewById<View>(R.id.main_empty_lottie).isShown)
        assertEquals("Long Click to add video in Favourite", ShadowToast.getTextOfLatestToast())
        assertEquals(0, main.findViewById<RecyclerView>(R.id.recyclerView_videos).childCount)
    }

    @Test
    fun lastPlayedCardResumesAtSavedPosition() {
        TestMedia.setUp()
        val uri = TestMedia.video("Movies", "clip.mp4", 70)
        // A stored last_position of 65000 ms is shown as 1:05 and passed on to the player as
        // lastPosition.
        prefs("last_play").edit().putString("last_uri", uri.toString()).putLong("last_position", 65000L).commit()
        val main = start()
        val card = main.findViewById<View>(R.id.last_play)
        waitFor("the last-played card") { card.isShown }
        assertEquals("clip.mp4", main.findViewById<TextView>(R.id.last_text).text.toString())
        assertEquals("1:05", main.findViewById<TextView>(R.id.last_time).text.toString())
        card.performClick()
        main.nextStarted().let {
            assertEquals(ActivityPlayer::class.java.name, it.component!!.className)
            assertEquals(listOf(uri), it.getParcelableArrayListExtra<Uri>("uri"))
            assertEquals(65000L, it.getLongExtra("lastPosition", -1))
            assertEquals("clip.mp4", it.getStringExtra("videoTitle"))
        }
    }

    @Test
    fun liveGroupShowsInsteadAndReopensIt() {
        TestMedia.setUp()
        val uri = TestMedia.video("Movies", "party.mp4")
        prefs("last_play").edit().putString("last_uri", TestMedia.video("Movies", "solo.mp4").toString()).commit()
        // With a last_upload entry present, the card shows the group video instead of last_play's
        // video. Tapping it reopens GroupActivity with the stored port and isOld set.
        prefs("last_upload").edit().putString("lastUri", uri.toString()).putString("port", "k3y9port1").commit()
        val main = start()
        val card = main.findViewById<View>(R.id.last_play)
        waitFor("the group card") { card.isShown }
        assertEquals("party.mp4", main.findViewById<TextView>(R.id.last_text).text.toString())
        assertEquals("Your previous video group is still alive.", main.findViewById<TextView>(R.id.last_time).text.toString())
        card.performClick()
        main.nextStarted().let {
            assertEquals(GroupActivity::class.java.name, it.component!!.className)
            assertEquals(uri, it.getParcelableExtra<Uri>("Uri"))
            assertEquals("k3y9port1", it.getStringExtra("port"))
            assertTrue(it.getBooleanExtra("isOld", false))
        }
    }

    @Test
    fun missingFavouriteIsDroppedFromListAndStore() {
        // Destructuring takes the first favourite as gone and the second as kept.
        val (gone, kept) = twoFavourites()
        // .../12 starts like the missing last entry .../1 and stays whole
        val twelve = (3..12).map { TestMedia.video("Clips", "v$it.mp4", 1) }.last()
        // The stored order puts the entry that is about to be missing last, after both surviving
        // entries.
        prefs("fav").edit().putString("uri", "$kept,$twelve,$gone").commit()
        // Deleting the row makes the stored Uri point at nothing, so loading it fails.
        app.contentResolver.delete(gone, null, null)
        val main = start()
        main.click(R.id.fav_card)
        val rv = main.findViewById<RecyclerView>(R.id.recyclerView_videos)
        // The toast comes first, then the list reloads with the two surviving rows. The store is
        // rewritten without the missing entry, with the other two in their old order.
        waitFor("the missing favourite dropped") { ShadowToast.getTextOfLatestToast() == "One item was deleted" }
        waitFor("the list reloaded") { rv.childCount == 2 }
        assertEquals(listOf("beta.mp4", "v12.mp4"), rv.texts(R.id.list_title))
        assertEquals("$kept,$twelve", prefs("fav").getString("uri", null))
    }

    @Test
    fun firstFavouriteMissingListsTheRestOnce() {
        val (gone, kept) = twoFavourites()
        // Here the missing entry is the first of the two stored ones.
        app.contentResolver.delete(gone, null, null)
        val main = start()
        main.click(R.id.fav_card)
        val rv = main.findViewById<RecyclerView>(R.id.recyclerView_videos)
        waitFor("the missing favourite dropped") { ShadowToast.getTextOfLatestToast() == "One item was deleted" }
        waitFor("the list reloaded") { rv.childCount == 1 }
        // A fixed settle of forty rounds, each moving the fake clock 50 ms and sleeping 25 ms,
        // gives any later load time to finish. The single-row check below would then catch rows
        // added twice.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(25) } // both loaders done
        assertEquals(listOf("beta.mp4"), rv.texts(R.id.list_title))
        assertEquals(kept.toString(), prefs("fav").getString("uri", null))
    }

    @Test
    fun deletedLastVideoHidesCardAndClearsIt() {
        TestMedia.setUp()
        val uri = TestMedia.video("Movies", "old.mp4")
        app.contentResolver.delete(uri, null, null)
        prefs("last_play").edit().putString("last_uri", uri.toString()).commit()
        val main = start()
        // A Uri that no longer resolves is replaced in last_play by the string no, and the card
        // stays hidden.
        waitFor("the stale entry cleared") { prefs("last_play").getString("last_uri", null) == "no" }
        assertFalse(main.findViewById<View>(R.id.last_play).isShown)
    }

    @Test
    fun tapWhileAVideoPlaysBringsThePlayerForward() {
        TestMedia.setUp()
        val uri = TestMedia.video("Movies", "clip.mp4")
        prefs("last_play").edit().putString("last_uri", uri.toString()).putLong("last_position", 65000L).commit()
        // The player is built and installed in PlayerClass.player before the main screen starts,
        // so the screen finds a video already playing.
        val player = SimpleExoPlayer.Builder(app).build()
        PlayerClass.player = player
        player.setMediaItem(MediaItem.fromUri(uri))
        player.repeatMode = Player.REPEAT_MODE_ALL // the host's audio output runs faster than real time: keep it playing
        player.prepare()
        player.play()
        val main = start()
        val card = main.findViewById<View>(R.id.last_play)
        // The card is tapped only once the player reports that it is playing.
        waitFor("the player playing") { player.isPlaying }
        waitFor("the card") { card.isShown }
        card.performClick()
        main.nextStarted().let {
            assertEquals(ActivityPlayer::class.java.name, it.component!!.className)
            // While playing, the intent asks ActivityPlayer to resume and carries no lastPosition,
            // even though one is stored.
            assertTrue(it.getBooleanExtra("isResume", false))
            assertFalse(it.hasExtra("lastPosition"))
        }
    }
}
