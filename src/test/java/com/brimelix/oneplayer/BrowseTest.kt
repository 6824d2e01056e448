package com.brimelix.oneplayer

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brimelix.oneplayer.exrtas.ListAdapter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private lateinit var a: Uri
    private lateinit var b: Uri
    private lateinit var c: Uri

    // Three videos, two folders; every sort order gives a different sequence.
    @Before
    fun setUp() {
        TestMedia.setUp()
        ListAdapter.selectedPositions.clear(); ListAdapter.selectedUri.clear()
        a = TestMedia.video("Trips", "a.mp4", 2, 100)
        b = TestMedia.video("Clips", "b.mp4", 3, 300)
        c = TestMedia.video("Trips", "c.mp4", 1, 200)
    }

    private fun settle(cond: () -> Boolean = { true }) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun open(): AllVideoActivity {
        val act = Robolectric.buildActivity(AllVideoActivity::class.java).setup().get()
        settle()
        return act
    }

    private fun page(act: AllVideoActivity, n: Int): View =
        act.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.view_pager}:$n")!!.requireView()

    private fun rv(act: AllVideoActivity, n: Int = 0): RecyclerView = page(act, n).findViewById(R.id.recyclerView_videos)

    private fun rows(act: AllVideoActivity, n: Int = 0, id: Int = R.id.list_title): List<String> {
        val r = rv(act, n)
        return (0 until r.childCount).map { r.getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    private fun awaitRows(act: AllVideoActivity, count: Int, n: Int = 0): List<String> {
        settle { rows(act, n).size == count }
        return rows(act, n)
    }

    @Test
    fun allTabListsVideosNewestFirst() {
        val act = open()
        assertEquals(listOf("b.mp4", "c.mp4", "a.mp4"), awaitRows(act, 3))
        assertEquals(listOf("0:03", "0:01", "0:02"), rows(act, 0, R.id.list_duration))
    }
}
