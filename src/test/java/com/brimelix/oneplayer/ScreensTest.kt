/*
 * Robolectric tests of the tutorial pager, of the feedback screen reached from settings, and of
 * the settings switches. Each test clicks through the screens and checks the views, the Firebase
 * Realtime Database, toasts, dialogs and SharedPreferences.
 */
package com.brimelix.oneplayer

import android.os.Looper
import android.view.View
import android.widget.ViewAnimator
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Tutorial, feedback and settings. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * With the default 0 this only runs tasks that are already due; the clock does not move.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun tutorialShowsThreePagesThenCloses() {
        val tuto = Robolectric.buildActivity(TutoActivity::class.java).setup().get()
        val pages = tuto.findViewById<ViewAnimator>(R.id.animator)
        assertEquals(3, pages.childCount)
        assertEquals(0, pages.displayedChild)
        // Each page sets its own status bar colour; the first page uses tuto_video.
        assertEquals(tuto.getColor(R.color.tuto_video), tuto.window.statusBarColor)
        for ((page, color) in listOf(1 to R.color.tuto_online, 2 to R.color.tuto_host)) {
            tuto.click(R.id.tut_next)
            // 300 ms of looper time lets the page change and its colour update run.
            idle(300)
            assertEquals(page, pages.displayedChild)
            assertEquals(tuto.getColor(color), tuto.window.statusBarColor)
            assertFalse(tuto.isFinishing)
        }
        // A tap on the last page closes the tutorial and stays on page 2.
        tuto.click(R.id.tut_next)
        assertTrue(tuto.isFinishing)
        assertEquals(2, pages.displayedChild)
    }

    @Suppress("UNCHECKED_CAST")
    private fun feedback(): Map<String, Any?> {
        // get returns a Task that completes on the main looper, so idle must run before the result
        // is read. An absent node has a null value, which becomes an empty map.
        val task = FirebaseDatabase.getInstance().reference.child("Feedback").get()
        idle()
        return task.result!!.value as Map<String, Any?>? ?: emptyMap()
    }

    @Test
    fun feedbackFromSettingsRefusesEmptyAndStoresTextUnderTime() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click(R.id.settings)
        val settings = Robolectric.buildActivity(SettingActivity::class.java, main.nextStarted()).setup().get()
        settings.click(R.id.setting_feedback)
        val open = settings.nextStarted()
        assertEquals(Feedback::class.java.name, open.component!!.className)
        val screen = Robolectric.buildActivity(Feedback::class.java, open).setup().get()
        // The entries present beforehand are saved, so the checks only look at what this submit
        // adds.
        val before = feedback()
        screen.click(R.id.submit)
        // An empty suggestion shows a toast and writes nothing.
        assertEquals("Empty!", ShadowToast.getTextOfLatestToast())
        assertEquals(before, feedback())

        screen.findViewById<TextInputEditText>(R.id.suggestion).setText("Please add subtitles")
        val from = System.currentTimeMillis()
        screen.click(R.id.submit)
        val to = System.currentTimeMillis()
        // Removing the earlier keys leaves only the new entries.
        val added = feedback() - before.keys
        assertEquals(1, added.size)
        // The new key is the submit time in milliseconds, so it must fall between the two clock
        // readings.
        assertTrue(added.keys.single().toLong() in from..to)
        assertEquals("Please add subtitles", added.values.single())

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Submitted!", shadowOf(dialog).title.toString())
        // The screen closes only after the dialog is dismissed.
        assertFalse(screen.isFinishing)
        dialog.dismiss()
        idle()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun settingsSwitchesShowAndWriteWhatTheScreensRead() {
        // showNotch is stored as true first, so the switch must show the saved value.
        prefs("mediaControls").edit().putBoolean("showNotch", true).commit()
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val grid = settings.findViewById<SwitchCompat>(R.id.setting_grid)
        val notch = settings.findViewById<SwitchCompat>(R.id.setting_notch)
        // With no stored isList, the grid switch starts off.
        assertFalse(grid.isChecked)
        assertTrue(notch.isChecked)
        settings.click(R.id.setting_grid)
        settings.click(R.id.setting_notch)
        // One click on each switch stores isList as true and showNotch as false.
        assertTrue(prefs("main_activity").getBoolean("isList", false))
        assertFalse(prefs("mediaControls").getBoolean("showNotch", true))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity reads isList at start and lays the videos out in a grid.
        assertTrue(main.findViewById<RecyclerView>(R.id.recyclerView_videos).layoutManager is GridLayoutManager)
        main.click(R.id.isList)
        // The list button in MainActivity writes the value back, so a new settings screen shows
        // the grid switch off.
        assertFalse(Robolectric.buildActivity(SettingActivity::class.java).setup().get().findViewById<SwitchCompat>(R.id.setting_grid).isChecked)
    }
}
