package com.brimelix.oneplayer

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brimelix.oneplayer.exrtas.AppNotification
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Runs the main looper (and its fake clock) until [done] holds: the screens load on worker threads. */
internal fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

internal fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

internal fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun Activity.nextStarted(): Intent = shadowOf(this).nextStartedActivity!!

/** J1–J4: the start and the main screen, driven through MainActivity's own views. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun Activity.iconRes(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun j1_launcherOpensMainScreenAndChannelsExist() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        for (card in listOf(R.id.all_video_card, R.id.fav_card, R.id.list_card, R.id.create_video_group, R.id.create_linkable, R.id.open_byte))
            assertTrue(main.findViewById<View>(card).isShown)
        assertTrue(app is AppNotification)
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(nm.getNotificationChannel(AppNotification.CHANNEL_ID))
        assertNotNull(nm.getNotificationChannel(AppNotification.CHANNEL_ID_UPLOAD))
    }

    @Test
    fun j2_listGridToggleIsSavedAndReadOnNextStart() {
        val main = start()
        val rv = main.findViewById<RecyclerView>(R.id.recyclerView_videos)
        assertFalse(rv.layoutManager is GridLayoutManager)
        assertEquals(R.drawable.grid, main.iconRes(R.id.isList))
        main.click(R.id.isList)
        assertTrue(rv.layoutManager is GridLayoutManager)
        assertEquals(R.drawable.list, main.iconRes(R.id.isList))
        assertTrue(prefs("main_activity").getBoolean("isList", false))

        val again = start()
        assertTrue(again.findViewById<RecyclerView>(R.id.recyclerView_videos).layoutManager is GridLayoutManager)
        assertEquals(R.drawable.list, again.iconRes(R.id.isList))
    }

    @Test
    fun j2_linksOpenTheirScreens() {
        val main = start()
        main.click(R.id.tutorial)
        assertEquals(TutoActivity::class.java.name, main.nextStarted().component!!.className)
        main.click(R.id.settings)
        assertEquals(SettingActivity::class.java.name, main.nextStarted().component!!.className)
        main.click(R.id.create_video_group)
        assertEquals(ChooseActivity::class.java.name, main.nextStarted().component!!.className)
        main.click(R.id.feedBack)
        main.nextStarted().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://feedback.example/oneplayer.html", it.dataString)
        }
        main.click(R.id.main_status)
        main.nextStarted().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("market://search?q=pub:Sample Studio", it.dataString)
        }
    }

    @Test
    fun j2_pasteALinkSheetPastesThenOpensGroup() {
        val link = "https://www.watchparty.example/abc123xyz"
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("link", link))
        val main = start()
        main.click(R.id.create_linkable)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        val field = sheet.findViewById<TextInputEditText>(R.id.input_link)
        val done = sheet.findViewById<Button>(R.id.link_done)
        assertEquals("", field.text.toString())

        done.performClick()
        assertEquals(link, field.text.toString())
        assertEquals(main.getString(R.string.done), done.text.toString())

        done.performClick()
        val group = main.nextStarted()
        assertEquals(GroupActivity::class.java.name, group.component!!.className)
        assertEquals(Uri.parse(link), group.getParcelableExtra<Uri>("Uri"))
        assertEquals(9, group.getStringExtra("port")!!.length)
        assertTrue(group.getBooleanExtra("isLink", false))

        sheet.findViewById<Button>(R.id.link_clear).performClick()
        assertEquals("", field.text.toString())
        assertEquals(main.getString(R.string.past), done.text.toString())
    }

    @Test
    fun j2_openByteHostsLastPlayedAndListCardShowsList() {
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

        assertEquals(R.id.list_card, 2131361883)
        main.click(2131361883)
        assertEquals(View.GONE, main.findViewById<View>(R.id.scroll_main).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.scroll_rv).visibility)
    }
}
