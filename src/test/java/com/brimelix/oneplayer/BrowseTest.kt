/*
 * Drives AllVideoActivity in Robolectric on a 360×800 dp screen, over a media store that TestMedia
 * fills with three videos. The tests cover each tab's list, the sort sheet, the list/grid button,
 * favourites, folders, and the selection bar with play, share and delete. Lists fill
 * asynchronously, so assertions go through settle, which alternates main-looper idling with short
 * real sleeps until the rows match. Rows are read from attached RecyclerView children, so only
 * rows on screen count. Preferences are read through prefs with the same file and key names the
 * app uses.
 */
package com.brimelix.oneplayer

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brimelix.oneplayer.exrtas.ListAdapter
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class BrowseTest {
    private lateinit var a: Uri
    private lateinit var b: Uri
    private lateinit var c: Uri
    private val app = RuntimeEnvironment.getApplication()

    // Three videos in two folders; each of the six sort orders gives a different sequence.
    @Before
    fun setUp() {
        TestMedia.setUp()
        // ListAdapter keeps selections in static collections that outlive any activity, so they
        // are emptied here to stop one test inheriting another's picks.
        ListAdapter.selectedPositions.clear(); ListAdapter.selectedUri.clear()
        a = TestMedia.video("Trips", "a.mp4", 2, 100)
        b = TestMedia.video("Clips", "b.mp4", 3, 300)
        c = TestMedia.video("Trips", "c.mp4", 1, 200)
    }

    @After
    fun tearDown() = TestMedia.releasePlayers()

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that time.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun settle(cond: () -> Boolean) {
        // A real-time cap of one minute. After it, assertRows still asserts, so a timeout fails
        // and shows the actual rows.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) { idle(); if (cond()) return; Thread.sleep(20) }
    }

    private fun open(): AllVideoActivity = Robolectric.buildActivity(AllVideoActivity::class.java).setup().get()

    /**
     * This is the tag FragmentPagerAdapter gives the fragment at position n. The call throws if
     * that page was never created.
     */
    private fun page(act: AllVideoActivity, n: Int): View =
        act.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:$n")!!.requireView()

    private fun rv(act: AllVideoActivity, n: Int = 0): RecyclerView = page(act, n).findViewById(R.id.recyclerView_videos)

    /**
     * i indexes attached children, not adapter positions.
     */
    private fun row(act: AllVideoActivity, i: Int, n: Int = 0): View = rv(act, n).getChildAt(i)

    private fun rows(act: AllVideoActivity, n: Int = 0, id: Int = R.id.list_title): List<String> {
        val r = rv(act, n)
        return (0 until r.childCount).map { r.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    /**
     * Waits first, then asserts once more, so the failure message shows the rows as they really
     * are.
     */
    private fun assertRows(act: AllVideoActivity, expected: List<String>, n: Int = 0, id: Int = R.id.list_title) {
        settle { rows(act, n, id) == expected }
        assertEquals(expected, rows(act, n, id))
    }

    private fun tab(act: AllVideoActivity, n: Int) {
        act.findViewById<TabLayout>(R.id.tabs).getTabAt(n)!!.view.performClick()
        // Gives the pager time to switch pages and the fragment time to load its list.
        idle(500)
    }

    private fun touch(v: View, long: Boolean = false) {
        val t = SystemClock.uptimeMillis()
        // Sends a down event and an up event at (1,1). With long, 1000 ms of looper time between
        // them passes the long-press timeout. The idle afterwards lets the click and selection
        // handlers run.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        if (long) idle(1000)
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle(1000)
    }

    private fun bar(act: AllVideoActivity) = act.findViewById<View>(R.id.fab_all).visibility

    private fun sort(act: AllVideoActivity, vararg taps: Int) {
        page(act, 0).findViewById<View>(R.id.sortOrder).performClick()
        // The sort button opens a dialog, and the taps go to whichever dialog opened last.
        val sheet = ShadowDialog.getLatestDialog()
        for (id in taps) sheet.findViewById<View>(id).performClick()
    }

    /**
     * Counts the rows a query on the uri returns: 1 while the video is indexed, 0 once it is
     * deleted.
     */
    private fun indexed(uri: Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count }

    @Test
    fun allTabListsVideosNewestFirst() {
        val d = TestMedia.video("Clips", "d.mp4", 4, 400)
        // d is the newest video, but its size is cleared, and the expected rows leave it out. A
        // video with no size is not listed.
        TestMedia.store.update(d, ContentValues().apply { putNull(MediaStore.Video.Media.SIZE) }, null, null)
        val act = open()
        assertRows(act, listOf("b.mp4", "c.mp4", "a.mp4"))
        assertEquals(listOf("0:03", "0:01", "0:02"), rows(act, 0, R.id.list_duration))
        // Expected sizes go through the platform Formatter, so they match the app's
        // locale-dependent text.
        assertEquals(listOf(48044L, 16044L, 32044L).map { android.text.format.Formatter.formatFileSize(app, it) },
            rows(act, 0, R.id.list_size))
    }

    @Test
    fun sortSheetReordersSavesAndRestores() {
        val act = open()
        assertRows(act, listOf("b.mp4", "c.mp4", "a.mp4"))
        // Each sheet button is paired with the expected order, written as the first letters of the
        // file names.
        val orders = listOf(R.id.a_z to "abc", R.id.z_a to "cba", R.id.oldest to "acb",
            R.id.largest to "bac", R.id.smallest to "cab", R.id.latest to "bca")
        for ((i, o) in orders.withIndex()) {
            sort(act, o.first, R.id.apply)
            assertRows(act, o.second.map { "$it.mp4" })
            // The preference stores an index per order: a_z 0, z_a 1, oldest 3, largest 4,
            // smallest 5, latest 2.
            assertEquals(listOf(0, 1, 3, 4, 5, 2)[i], prefs("main_activity").getInt("selection", -1))
        }
        sort(act, R.id.smallest, R.id.apply)
        assertRows(act, listOf("c.mp4", "a.mp4", "b.mp4"))
        // Restore reorders at once without apply, returns to newest first and saves index 2.
        sort(act, R.id.restore)
        assertRows(act, listOf("b.mp4", "c.mp4", "a.mp4"))
        assertEquals(2, prefs("main_activity").getInt("selection", -1))
        sort(act, R.id.smallest, R.id.apply)
        // A newly opened activity reads the saved order from the preference.
        assertRows(open(), listOf("c.mp4", "a.mp4", "b.mp4"))
    }

    @Test
    fun listGridButtonSwitchesLayoutAndIsSaved() {
        val act = open()
        val button = page(act, 0).findViewById<View>(R.id.isList)
        button.performClick(); idle(500)
        assertTrue(rv(act).layoutManager is GridLayoutManager)
        // A grid layout goes with isList true. The name is kept as the app stores it.
        assertTrue(prefs("main_activity").getBoolean("isList", false))
        // Grid cells show tv_duration and no list_title, so the grid's order is checked by
        // duration.
        assertRows(act, listOf("0:03", "0:01", "0:02"), 0, R.id.tv_duration)
        val again = open()
        assertTrue(rv(again).layoutManager is GridLayoutManager)
        page(again, 0).findViewById<View>(R.id.isList).performClick(); idle(500)
        assertFalse(rv(again).layoutManager is GridLayoutManager)
        assertFalse(prefs("main_activity").getBoolean("isList", true))
    }

    @Test
    fun favouritesTabListsStoredAndDropsGoneOnes() {
        val gone = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "999")
        // Favourites are stored as one comma-joined string of URIs. Id 999 is not in the store.
        prefs("fav").edit().putString("uri", "$a,$gone,$c").commit()
        val act = open()
        tab(act, 1)
        assertRows(act, listOf("a.mp4", "c.mp4"), 1)
        assertEquals("One item was deleted", ShadowToast.getTextOfLatestToast())
        // Pruning rewrites the preference with the gone entry removed and the remaining order
        // kept.
        assertEquals("$a,$c", prefs("fav").getString("uri", null))
    }

    // Favourites are whole URIs: .../1 is none because .../12 is one, and dropping .../1 keeps the
    // entries beside it whole, from the grid and when the favourites tab prunes a gone one.
    @Test
    fun favouritesMatchWholeUris() {
        // These are v4 to v12 at indexes 0 to 8, so v10 is more[6] and v12 is more[8].
        val more = (4..12).map { TestMedia.video("Clips", "v$it.mp4", 1, 400L + it) }
        val v10 = more[6]; val v12 = more[8]
        prefs("fav").edit().putString("uri", "$v12").commit()
        // Grid mode with saved order 3 (oldest first) puts a at row 0, as the favourite written at
        // 364 confirms.
        prefs("main_activity").edit().putBoolean("isList", true).putInt("selection", 3).commit()
        val act = open()
        settle { rv(act).childCount > 0 }
        val tapFav = { row(act, 0).performLongClick(); row(act, 0).findViewById<View>(R.id.grid_fav).performClick() }
        tapFav()
        assertEquals("Added to favourite", ShadowToast.getTextOfLatestToast())
        // A new favourite is placed in front of the existing ones.
        assertEquals("$a,$v12", prefs("fav").getString("uri", null))
        prefs("fav").edit().putString("uri", "$v10,$a,$v12").commit()
        tapFav()
        // Removing a from the middle leaves v10 and v12 whole.
        assertEquals("$v10,$v12", prefs("fav").getString("uri", null))
        app.contentResolver.delete(a, null, null)
        prefs("fav").edit().putString("uri", "$c,$v12,$a").commit()
        prefs("main_activity").edit().putBoolean("isList", false).commit()
        val again = open()
        tab(again, 1)
        assertRows(again, listOf("c.mp4", "v12.mp4"), 1)
        // The pruned preference can be written after the rows show, so the test waits for it.
        settle { prefs("fav").getString("uri", null) == "$c,$v12" }
        assertEquals("$c,$v12", prefs("fav").getString("uri", null))
    }

    @Test
    fun foldersTabDrillsDownAndBack() {
        val act = open()
        tab(act, 2)
        // Folders appear by name, so row 1 is Trips.
        assertRows(act, listOf("Clips", "Trips"), 2, R.id.folder_name)
        row(act, 1, 2).performClick()
        // The folder's videos, newest first.
        assertRows(act, listOf("c.mp4", "a.mp4"), 2)
        val title = page(act, 2).findViewById<TextView>(R.id.all_vid_text)
        assertEquals("Trips", title.text.toString())
        page(act, 2).findViewById<View>(R.id.isList).performClick()
        assertRows(act, listOf("0:01", "0:02"), 2, R.id.tv_duration)
        // The grid choice inside a folder uses the same isList preference as the all tab.
        assertTrue(prefs("main_activity").getBoolean("isList", false))
        // Tapping the folder title goes back to the folder list and restores the "Folders" title.
        title.performClick()
        assertRows(act, listOf("Clips", "Trips"), 2, R.id.folder_name)
        assertEquals("Folders", title.text.toString())
    }

    @Test
    fun longPressSelectsAndPlayOpensSelected() {
        val act = open()
        assertRows(act, listOf("b.mp4", "c.mp4", "a.mp4"))
        touch(row(act, 0), long = true)
        // Selection marks a row with a background. An unselected row has none (see 422).
        assertTrue(row(act, 0).background != null)
        assertEquals(View.VISIBLE, bar(act))
        touch(row(act, 2), long = true)
        act.findViewById<View>(R.id.fab_play).performClick()
        val play = shadowOf(act).nextStartedActivity
        assertEquals(ActivityPlayer::class.java.name, play.component!!.className)
        // The player intent carries only the selected URIs, in its "uri" extra.
        assertEquals(listOf(b, a), play.getParcelableArrayListExtra<Uri>("uri"))
        val player = Robolectric.buildActivity(ActivityPlayer::class.java, play).setup().get()
        idle(500)
        val strip = player.findViewById<RecyclerView>(R.id.next_recycler)
        // The player's next-up strip lists the same two videos as the extra.
        assertEquals(listOf("b.mp4", "a.mp4"), (0 until strip.childCount).map { strip.getChildAt(it).findViewById<TextView>(R.id.next_name_rv).text.toString() })
        // the title follows the playing item (the player may already be on the next one)
        assertTrue(player.findViewById<TextView>(R.id.controller_name).text.toString() in listOf("b.mp4", "a.mp4"))
    }

    @Test
    fun tapUnselectsAndBackClearsSelectionBeforeLeaving() {
        val act = open()
        assertRows(act, listOf("b.mp4", "c.mp4", "a.mp4"))
        touch(row(act, 0), long = true)
        // While a selection is active, a short tap selects a row and a second tap unselects it.
        touch(row(act, 1))
        touch(row(act, 0))
        assertNull(row(act, 0).background)
        assertEquals(View.VISIBLE, bar(act))
        touch(row(act, 1))
        // The bar hides when the last selected row is unselected.
        assertEquals(View.GONE, bar(act))
        touch(row(act, 2), long = true)
        // The first back press clears the selection and stays on the screen. Only the next one
        // leaves for MainActivity.
        act.onBackPressed(); idle(500)
        assertEquals(View.GONE, bar(act))
        assertNull(row(act, 2).background)
        assertNull(shadowOf(act).nextStartedActivity)
        act.onBackPressed()
        assertEquals(MainActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test
    fun shareSendsSelectedAndDeleteRemovesThem() {
        val act = open()
        assertRows(act, listOf("b.mp4", "c.mp4", "a.mp4"))
        touch(row(act, 1), long = true)
        touch(row(act, 2))
        act.findViewById<View>(R.id.fab_share).performClick()
        // Sharing starts a chooser, and the send intent sits inside it as EXTRA_INTENT.
        val send = shadowOf(act).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertEquals(listOf(c, a), send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
        act.findViewById<View>(R.id.fab_delete).performClick()
        assertRows(act, listOf("b.mp4"))
        // Delete removes c and a from the media store as well as from the list. Only b remains
        // indexed.
        assertEquals(listOf(0, 0, 1), listOf(c, a, b).map { indexed(it) })
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast())
    }
}
