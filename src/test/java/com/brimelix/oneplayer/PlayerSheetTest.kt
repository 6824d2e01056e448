/*
 * Tests ActivityPlayer's options sheet, its touch gestures and hardware keys, and
 * Extensions.saveToGallery. launch opens the player with a one-item Uri list and a title, then
 * waits until the shared static PlayerClass.player is playing. The tests then read and drive that
 * player directly. Timers are checked by moving the main looper's fake clock with idle(ms), so a
 * one-minute sleep timer runs in well under a second of real time. setUp clears Extensions.exlist
 * before every test.
 */
package com.brimelix.oneplayer

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Chronometer
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerSheetTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        TestMedia.setUp()
        Extensions.exlist.clear()
    }

    @After fun tearDown() = TestMedia.releasePlayers()

    /**
     * Defaults to 300 ms of fake time; larger steps fast-forward the sleep timer.
     */
    private fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls up to 301 times, sleeping 10 ms of real time and idling 20 ms of fake time each round.
     * It returns silently even if the condition never held, so the assertion after each call does
     * the checking.
     */
    private fun until(c: () -> Boolean) { for (i in 0..300) { if (c()) return; Thread.sleep(10); idle(20) } }

    private fun launch(uri: Uri): ActivityPlayer = Robolectric.buildActivity(ActivityPlayer::class.java,
        Intent(app, ActivityPlayer::class.java).putParcelableArrayListExtra("uri", arrayListOf(uri)).putExtra("videoTitle", "Clip"))
        .setup().get().also { until { PlayerClass.player.isPlaying } }

    /**
     * Each call opens a new sheet from the additional button and returns it as the latest dialog,
     * which is why the tests reassign d before every section.
     */
    private fun sheet(act: ActivityPlayer): Dialog {
        act.findViewById<View>(R.id.additional).performClick()
        return ShadowDialog.getLatestDialog()
    }


    @Test fun speedNotchAndSleepTimer() {
        val act = launch(TestMedia.video("Movies", "clip.mp4"))
        val d = sheet(act)
        val label = d.findViewById<TextView>(R.id.text_progress)
        // The speed label and the player's speed move together: 1X, then 1.25X after one plus.
        // Seekbar progress 11 gives 5X, minus gives 4X, and tapping the label resets to 1X.
        assertEquals("1X", label.text.toString())
        d.findViewById<View>(R.id.progress_add).performClick()
        assertEquals("1.25X", label.text.toString())
        assertEquals(1.25f, PlayerClass.player.playbackParameters.speed)
        d.findViewById<SeekBar>(R.id.play_progress).progress = 11
        assertEquals("5X", label.text.toString())
        assertEquals(5f, PlayerClass.player.playbackParameters.speed)
        d.findViewById<View>(R.id.progress_remove).performClick()
        assertEquals("4X", label.text.toString())
        label.performClick()
        assertEquals("1X", label.text.toString())
        assertEquals(1f, PlayerClass.player.playbackParameters.speed)

        // The notch switch is stored under showNotch in the mediaControls preferences.
        d.findViewById<SwitchCompat>(R.id.show_notch).performClick()
        assertTrue(prefs("mediaControls").getBoolean("showNotch", false))

        // For picker value 6, the toast reports a one-minute timer, and the chronometer becomes
        // visible.
        d.findViewById<NumberPicker>(R.id.picker).value = 6
        d.findViewById<View>(R.id.timer_done).performClick()
        assertEquals("Pause in: 1 min", ShadowToast.getTextOfLatestToast())
        val chrono = act.findViewById<Chronometer>(R.id.chronometer)
        assertEquals(View.VISIBLE, chrono.visibility)
        // After 58 fake seconds, playback is still on; three more seconds pass the minute, and the
        // player pauses and the chronometer hides.
        repeat(58) { idle(1000) }
        assertTrue(PlayerClass.player.playWhenReady)
        repeat(3) { idle(1000) }
        assertFalse(PlayerClass.player.playWhenReady)
        assertEquals(View.GONE, chrono.visibility)
    }

    @Test fun repeatTimesAbLoopAndTimerCancel() {
        val v = TestMedia.video("Movies", "clip.mp4", 1)
        val act = launch(v)
        var d = sheet(act)
        val times = d.findViewById<EditText>(R.id.repeat_number)
        // The repeat field starts at 1, and plus and minus step it by one.
        assertEquals("1", times.text.toString())
        d.findViewById<View>(R.id.repeat_add).performClick()
        assertEquals("2", times.text.toString())
        d.findViewById<View>(R.id.repeat_remove).performClick()
        assertEquals("1", times.text.toString())
        // Done with an empty field leaves the sheet open. On an empty field, plus gives 1 and
        // minus leaves it empty.
        times.setText("")
        d.findViewById<View>(R.id.repeat_done).performClick()
        assertTrue(d.isShowing)
        // + and - on an emptied field count from zero.
        d.findViewById<View>(R.id.repeat_add).performClick()
        assertEquals("1", times.text.toString())
        times.setText("")
        d.findViewById<View>(R.id.repeat_remove).performClick()
        assertEquals("", times.text.toString())
        // Zero is refused with a toast, and repeatTimes stays 0.
        times.setText("0")
        d.findViewById<View>(R.id.repeat_done).performClick()
        assertEquals("Enter a valid number", ShadowToast.getTextOfLatestToast())
        assertEquals(0, PlayerClass.repeatTimes)

        d = sheet(act)
        d.findViewById<EditText>(R.id.repeat_number).setText("2")
        // A count of 2 turns the player's own repeat mode off; the activity counts the repeats in
        // PlayerClass.repeatTimes.
        d.findViewById<View>(R.id.repeat_done).performClick()
        assertEquals(2, PlayerClass.repeatTimes)
        assertEquals(Player.REPEAT_MODE_OFF, PlayerClass.player.repeatMode)
        // The first ending shows Repeated: 1 and the counter runs down to 0. No further toast
        // follows, and playback stops.
        until { ShadowToast.getTextOfLatestToast() == "Repeated: 1" }
        assertEquals("Repeated: 1", ShadowToast.getTextOfLatestToast())
        until { PlayerClass.repeatTimes == 0 }
        idle()
        assertEquals("Repeated: 1", ShadowToast.getTextOfLatestToast())
        assertFalse(PlayerClass.player.playWhenReady)

        // A-B loop: start >= end refused; a clip on repeat-one; long press ends it.
        d = sheet(act)
        // Seekbar progress is used as milliseconds here: start 600 with end 300 is refused with a
        // toast.
        d.findViewById<SeekBar>(R.id.startTime).progress = 600
        d.findViewById<SeekBar>(R.id.endTime).progress = 300
        d.findViewById<View>(R.id.fix_done).performClick()
        assertEquals("Invalid Time Selection: Start Time must be less", ShadowToast.getTextOfLatestToast())
        d.findViewById<SeekBar>(R.id.startTime).progress = 200
        d.findViewById<SeekBar>(R.id.endTime).progress = 800
        d.findViewById<View>(R.id.fix_done).performClick()
        val label = act.findViewById<TextView>(R.id.fixTimer)
        assertEquals(View.VISIBLE, label.visibility)
        // Both ends are under one second, so each is shown as 0:00. The current item is clipped to
        // 200 to 800 ms and repeats on its own.
        assertEquals("0:00->0:00", label.text.toString())
        val clip = PlayerClass.player.currentMediaItem!!.clippingProperties
        assertEquals(200L to 800L, clip.startPositionMs to clip.endPositionMs)
        assertEquals(Player.REPEAT_MODE_ONE, PlayerClass.player.repeatMode)
        idle()
        // A long press on the label drops the clip: the same Uri comes back with its end at
        // C.TIME_END_OF_SOURCE.
        label.performLongClick()
        assertEquals(View.GONE, label.visibility)
        val item = PlayerClass.player.currentMediaItem!!
        assertEquals(v, item.playbackProperties!!.uri)
        assertEquals(C.TIME_END_OF_SOURCE, item.clippingProperties.endPositionMs)

        // A long press on the chronometer cancels the sleep timer.
        PlayerClass.player.play()
        d = sheet(act)
        d.findViewById<NumberPicker>(R.id.picker).value = 6
        d.findViewById<View>(R.id.timer_done).performClick()
        val chrono = act.findViewById<Chronometer>(R.id.chronometer)
        // Cancelling right after setting the timer means that 62 fake seconds later, past the
        // minute, playback is still on.
        chrono.performLongClick()
        assertEquals("Timer is Stopped", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, chrono.visibility)
        repeat(62) { idle(1000) }
        assertTrue(PlayerClass.player.playWhenReady)
    }

    /**
     * The down time and event time are both [at]. Callers pass explicit times where gaps matter,
     * such as a double tap.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float, at: Long = SystemClock.uptimeMillis()) =
        v.dispatchTouchEvent(MotionEvent.obtain(at, at, action, x, y, 0))

    @Test fun gesturesAndKeys() {
        // The unplug broadcast is sticky and sent before launch. The check after launch shows that
        // its delivery when the receiver registers leaves playback on.
        app.sendStickyBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        // The stored brightness of 0.5 and a music volume of 5 are the start values the gestures
        // change.
        prefs("brightnessLevel").edit().putFloat("brightness", 0.5f).commit()
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        val act = launch(TestMedia.video("Movies", "clip.mp4", 10))
        assertTrue(PlayerClass.player.playWhenReady)
        PlayerClass.player.pause()
        PlayerClass.player.seekTo(0)
        idle()
        val pv = act.findViewById<PlayerView>(R.id.playerView)
        val w = pv.measuredWidth.toFloat()
        val text = act.findViewById<TextView>(R.id.progress_video_text)
        // A horizontal drag on the left quarter seeks: 60 px to the right shows 0:03 of 0:10, and
        // dragging back shows 0:00 again.
        touch(pv, MotionEvent.ACTION_DOWN, w / 4, 200f)
        touch(pv, MotionEvent.ACTION_MOVE, w / 4 + 60, 200f)
        assertEquals("0:03 / 0:10", text.text.toString())
        touch(pv, MotionEvent.ACTION_MOVE, w / 4, 200f)
        assertEquals("0:00 / 0:10", text.text.toString())
        touch(pv, MotionEvent.ACTION_UP, w / 4, 200f)

        // A double tap during playback seeks 5 s on and is no single tap: the controller stays hidden.
        PlayerClass.player.play()
        pv.hideController()
        val t = SystemClock.uptimeMillis()
        // Four events 50 ms apart on the left quarter form a double tap while playing. It seeks
        // from 0 to 5000 ms and is not taken as a single tap, so the controller stays hidden.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
            .forEachIndexed { i, action -> touch(pv, action, w / 4, 200f, t + 50L * i) }
        assertEquals(5000L, PlayerClass.player.currentPosition)
        assertFalse(pv.isControllerVisible)
        PlayerClass.player.pause()
        idle()

        val bar = act.findViewById<ProgressBar>(R.id.progressBar)
        val slider = act.findViewById<View>(R.id.sliderContainer)
        // A 50 px upward drag on the right quarter shows the volume slider and raises the bar from
        // 5 to 6; lifting the finger hides it.
        touch(pv, MotionEvent.ACTION_DOWN, w * 3 / 4, 300f)
        touch(pv, MotionEvent.ACTION_MOVE, w * 3 / 4, 250f)
        assertEquals(View.VISIBLE, slider.visibility)
        assertEquals(6, bar.progress)
        touch(pv, MotionEvent.ACTION_UP, w * 3 / 4, 250f)
        assertEquals(View.GONE, slider.visibility)

        // The same drag on the left quarter raises brightness from 0.5 to 0.55. The value is both
        // stored and applied to the window.
        touch(pv, MotionEvent.ACTION_DOWN, w / 4, 300f)
        touch(pv, MotionEvent.ACTION_MOVE, w / 4, 250f)
        touch(pv, MotionEvent.ACTION_UP, w / 4, 250f)
        assertEquals(0.55f, prefs("brightnessLevel").getFloat("brightness", 0f), 0.001f)
        assertEquals(0.55f, act.window.attributes.screenBrightness, 0.001f)

        // Volume keys move the same bar one step each, from 6 to 7 and back.
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(View.VISIBLE, slider.visibility)
        assertEquals(7, bar.progress)
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(6, bar.progress)
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))

        // The headset hook key starts the paused player.
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK))
        until { PlayerClass.player.isPlaying }
        assertTrue(PlayerClass.player.isPlaying)

        // A plain unplug broadcast arriving while playing pauses it.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        idle()
        assertFalse(PlayerClass.player.playWhenReady)
    }

    @Test fun saveToGalleryWritesPng() {
        // A 4 by 4 red bitmap is saved under the album name that the relative path is later
        // checked against.
        val bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        Extensions().saveToGallery(app, bmp, "one player")
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        var head = ByteArray(0)
        // The write may finish later, so the MediaStore is polled up to 301 times, 10 ms apart.
        // Each found row must have a PNG MIME type and DCIM/one player as its path.
        for (i in 0..300) {
            app.contentResolver.query(images, arrayOf("_id", "mime_type", "relative_path"), null, null, null)!!.use {
                if (it.moveToFirst()) {
                    assertEquals("image/png" to "DCIM/one player", it.getString(1) to it.getString(2))
                    // Reading can fail while the row is still being written; runCatching keeps the
                    // last bytes read, and the loop ends once more than eight bytes have been
                    // read.
                    head = runCatching { app.contentResolver.openInputStream(Uri.withAppendedPath(images, it.getString(0)))!!.use { s -> s.readBytes() } }.getOrDefault(head)
                }
            }
            if (head.size > 8) break
            Thread.sleep(10)
        }
        // The first four bytes must be the PNG file signature.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), head.copyOf(4))
    }
}
