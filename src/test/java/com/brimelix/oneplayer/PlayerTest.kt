/*
 * Robolectric tests that open ActivityPlayer through intents and view clicks. They check the
 * shared PlayerClass.player, the Extensions next-strip list, SharedPreferences, notifications and
 * toasts. Each test starts from TestMedia.setUp with an emptied strip list, and tearDown releases
 * every player held in a companion, so none posts into the next test's main looper. The main
 * looper is paused, so the helpers advance it by hand and poll: launch waits for playback to
 * begin, and leave waits for the notification that appears once the player is left.
 */
package com.brimelix.oneplayer

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.session.MediaSession
import android.net.Uri
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brimelix.oneplayer.exrtas.NotificationReceiver
import com.google.android.exoplayer2.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * The Robolectric application, used to build intents and to reach system services and
     * preferences.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        TestMedia.setUp()
        // Extensions state lives outside any activity, so the list and index are reset here;
        // otherwise the strip assertions would see items left over from an earlier test.
        Extensions.exlist.clear()
        Extensions.exPosition = 0
    }

    @After fun tearDown() = TestMedia.releasePlayers()

    /**
     * Advances the paused main looper's clock by ms (300 by default) and runs every task that
     * falls due, including delayed posts.
     */
    private fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls at most 301 times. Each round sleeps 10 ms of real time for background threads, then
     * advances the looper 20 ms. It returns on the first true check; if the condition never holds
     * it simply falls through, and the next assertion reports the failure.
     */
    private fun until(c: () -> Boolean) { for (i in 0..300) { if (c()) return; Thread.sleep(10); idle(20) } }

    /**
     * setClass changes the caller's intent in place; setup runs create, start and resume before
     * the wait for playback.
     */
    private fun launch(intent: Intent): ActivityPlayer =
        Robolectric.buildActivity(ActivityPlayer::class.java, intent.setClass(app, ActivityPlayer::class.java)).setup().get().also { until { PlayerClass.player.isPlaying } }

    /**
     * Builds the extras of a queue launch: the URIs in order under "uri" and the title under
     * "videoTitle".
     */
    private fun list(title: String?, vararg uris: Uri) =
        Intent().putParcelableArrayListExtra("uri", arrayListOf(*uris)).putExtra("videoTitle", title)

    // Leaves the player and waits for the pause thread's notification and its 500 ms switch.
    private fun leave(controller: ActivityController<ActivityPlayer>): NotificationManager {
        val nm = app.getSystemService(NotificationManager::class.java)
        // Clears any notification with id 1 from earlier, so the poll below cannot stop on an old
        // one.
        nm.cancelAll()
        controller.pause()
        // This loop sleeps without advancing the looper, because the notification is posted from
        // another thread.
        for (i in 0..300) { if (shadowOf(nm).getNotification(1) != null) break; Thread.sleep(10) }
        // 700 ms of looper time passes the 500 ms delay with room to spare.
        idle(700)
        return nm
    }

    /**
     * Gives the resource id the drawable was inflated from; it only works for drawables set from a
     * resource.
     */
    private fun icon(v: ImageView) = shadowOf(v.drawable).createdFromResId

    @Test fun listTapPlaysQueueAndNextStripPlaysTappedVideo() {
        val a = TestMedia.video("Movies", "alpha.mp4", 30, 100)
        val b = TestMedia.video("Movies", "beta.mp4", 30, 200)
        val act = launch(list("alpha.mp4", a, b))
        // Short clips play faster than real time here, so the queue may already be on its second item.
        val current = if (PlayerClass.player.currentMediaItem!!.playbackProperties!!.uri == a) "alpha.mp4" else "beta.mp4"
        assertEquals(current, act.findViewById<TextView>(R.id.controller_name).text.toString())
        assertEquals(2, PlayerClass.player.mediaItemCount)
        assertTrue(PlayerClass.player.isPlaying)

        // The strip list fills after launch, so the test waits for both entries.
        until { Extensions.exlist.size == 2 }
        val strip = act.findViewById<RecyclerView>(R.id.next_recycler)
        // A RecyclerView binds no view holders until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition returns null.
        strip.measure(0, 0); strip.layout(0, 0, 1000, 400)
        assertEquals(listOf("beta.mp4", "alpha.mp4"), Extensions.exlist.map { it.title })
        val second = strip.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("alpha.mp4", second.findViewById<TextView>(R.id.next_name_rv).text.toString())
        second.findViewById<View>(R.id.next_item).performClick()
        until { PlayerClass.player.isPlaying }
        assertEquals("alpha.mp4", act.findViewById<TextView>(R.id.controller_name).text.toString())
        assertEquals(1, PlayerClass.player.mediaItemCount)
        assertEquals(a, PlayerClass.player.currentMediaItem!!.playbackProperties!!.uri)
        assertTrue(PlayerClass.player.isPlaying)
    }

    @Test fun openWithAndShareIntents() {
        val v = TestMedia.video("Download", "clip.mkv")
        // This is the same path TestMedia.video writes to, so the file URI points at the indexed
        // video; each launch must still report v as the current URI.
        val file = File(app.getExternalFilesDir(null), "Download/clip.mkv")
        for (intent in listOf(
            Intent(Intent.ACTION_VIEW, v),
            Intent(Intent.ACTION_VIEW, Uri.fromFile(file)),
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, v),
        )) {
            val act = launch(intent)
            assertEquals("clip.mkv", act.findViewById<TextView>(R.id.controller_name).text.toString())
            assertEquals(v, PlayerClass.player.currentMediaItem!!.playbackProperties!!.uri)
            assertTrue(PlayerClass.player.isPlaying)
            // Released between launches so each intent's playback is checked separately.
            PlayerClass.player.release()
        }
        // A launch without any video says so and closes.
        val act = Robolectric.buildActivity(ActivityPlayer::class.java, Intent(app, ActivityPlayer::class.java).putExtra("videoTitle", "x")).setup().get()
        assertEquals("Error!", ShadowToast.getTextOfLatestToast())
        assertTrue(act.isFinishing)
    }

    @Test fun controls() {
        val v = TestMedia.video("Movies", "clip.mp4")
        // ${v}0 is another video: a URI that is a prefix of a favourite is none itself
        app.getSharedPreferences("fav", Context.MODE_PRIVATE).edit().putString("uri", "content://old,${v}0").commit()
        // The stored favourites already hold other entries, so the checks below show whether a
        // toggle keeps them.
        var act = launch(list("Clip", v))
        val looper = act.findViewById<ImageView>(R.id.looper)
        // Stored default is repeat-all; off -> all -> one -> off
        for ((mode, res) in listOf(Player.REPEAT_MODE_ONE to R.drawable.repeat_one, Player.REPEAT_MODE_OFF to R.drawable.loop, Player.REPEAT_MODE_ALL to R.drawable.loop2, Player.REPEAT_MODE_ONE to R.drawable.repeat_one)) {
            looper.performClick()
            assertEquals(mode, PlayerClass.player.repeatMode)
            assertEquals(res, icon(looper))
        }
        assertEquals(Player.REPEAT_MODE_ONE, app.getSharedPreferences("mediaControls", Context.MODE_PRIVATE).getInt("repeatable", -1))

        val aspect = act.findViewById<TextView>(R.id.aspect_ratio)
        // Each click shows the next mode's label: Fill, then Zoom, then Fit.
        assertEquals(listOf("Fill", "Zoom", "Fit"), (1..3).map { aspect.performClick(); aspect.text.toString() })

        val audio = app.getSystemService(AudioManager::class.java)
        // Volume 6 is set so the test can tell whether unmuting brings back the earlier level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
        act.findViewById<View>(R.id.muter).performClick()
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        act.findViewById<View>(R.id.muter).performClick()
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        val fav = act.findViewById<ImageView>(R.id.isFav)
        val favs = app.getSharedPreferences("fav", Context.MODE_PRIVATE)
        // Adding puts v at the front of the list; removing deletes only the exact entry and leaves
        // the longer ${v}0 in place.
        assertEquals(R.drawable.favorite, icon(fav))
        fav.performClick()
        assertEquals("$v,content://old,${v}0", favs.getString("uri", ""))
        assertEquals(R.drawable.favourite_filled, icon(fav))
        fav.performClick()
        assertEquals("content://old,${v}0", favs.getString("uri", ""))

        act.findViewById<View>(R.id.rotation).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, act.requestedOrientation)

        act.findViewById<View>(R.id.flip_to_back).performClick()
        assertEquals("Background Play: Enabled", ShadowToast.getTextOfLatestToast())
        assertTrue(act.backgroundMode)

        // The feature must be reported as present, or the pip button would not enter
        // picture-in-picture; idle lets the mode change take effect.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        act.findViewById<View>(R.id.pip).performClick()
        idle(100)
        assertTrue(act.isInPictureInPictureMode)

        act.findViewById<View>(R.id.back).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)

        // The repeat mode comes back on the next start.
        PlayerClass.player.release()
        // The new launch reads the repeat mode from the "mediaControls" preferences.
        act = launch(list("Clip", v))
        assertEquals(Player.REPEAT_MODE_ONE, PlayerClass.player.repeatMode)
        assertEquals(R.drawable.repeat_one, icon(act.findViewById(R.id.looper)))
        // unmuting a player opened silent gives sound
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        act.findViewById<View>(R.id.muter).performClick()
        // Only "above zero" is checked, because nothing was saved from before the mute here.
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0)
    }

    @Test fun notificationActionsAndMediaSession() {
        val v = TestMedia.video("Movies", "clip.mp4", 3)
        val controller = Robolectric.buildActivity(ActivityPlayer::class.java, list("clip.mp4", v).setClass(app, ActivityPlayer::class.java)).setup()
        val act = controller.get()
        idle()
        // Starting the activity also starts the PlayerClass service.
        assertEquals(PlayerClass::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Play/pause through the media session reach the shared player.
        val session = ActivityPlayer::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(act) as MediaSessionCompat
        fun field(o: Any, n: String): Any = o.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(o)!!
        // Reaches the MediaSession.Callback through two nested private mCallback fields, starting
        // from the framework session.
        val callback = field(field(session.mediaSession as MediaSession, "mCallback"), "mCallback") as MediaSession.Callback
        callback.onPause()
        assertFalse(PlayerClass.player.playWhenReady)
        callback.onPlay()
        assertTrue(PlayerClass.player.playWhenReady)
        idle()

        val nm = leave(controller)
        var n = shadowOf(nm).getNotification(1)
        assertEquals("clip.mp4", n.extras.getString("android.title"))
        assertEquals(listOf("Cancel", "Play", "Loop", "pip"), n.actions.map { it.title.toString() })
        assertEquals(R.drawable.play_noti, n.actions[1].icon)
        // Background play is off, so leaving the player pauses it.
        assertFalse(PlayerClass.player.playWhenReady)

        // Action 1 is the play button and action 2 the loop toggle.
        n.actions[1].actionIntent.send(); idle()
        assertTrue(PlayerClass.player.playWhenReady)
        val mode = PlayerClass.player.repeatMode
        n.actions[2].actionIntent.send(); idle()
        // The loop action posts a new notification, so it is fetched again before its icon is
        // checked.
        n = shadowOf(nm).getNotification(1)
        // The loop action switches between off and all. For example, if the mode was one, it
        // becomes off and shows the loop icon.
        assertEquals(if (mode == Player.REPEAT_MODE_OFF) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF, PlayerClass.player.repeatMode)
        assertEquals(if (mode == Player.REPEAT_MODE_OFF) R.drawable.loop2 else R.drawable.loop, n.actions[2].icon)

        n.contentIntent.send(); idle()
        val resume = shadowOf(app).nextStartedActivity
        assertEquals(ActivityPlayer::class.java.name, resume.component!!.className)
        // The content intent reopens the player with isResume set.
        assertTrue(resume.getBooleanExtra("isResume", false))

        n.deleteIntent.send(); idle()
        // The delete intent removes the notification and finishes the activity.
        assertNull(shadowOf(nm).getNotification(1))
        assertTrue(act.isFinishing)
    }

    @Test fun newListOnOpenPlayerBackgroundPlayAndPipAction() {
        val a = TestMedia.video("Movies", "alpha.mp4", 30)
        val b = TestMedia.video("Movies", "beta.mp4", 30)
        val controller = Robolectric.buildActivity(ActivityPlayer::class.java, list("alpha.mp4", a).setClass(app, ActivityPlayer::class.java)).setup()
        val act = controller.get()
        // A new list sent to the open player replaces its queue rather than adding to it.
        controller.newIntent(list("beta.mp4", b))
        until { PlayerClass.player.isPlaying }
        assertEquals("beta.mp4", act.findViewById<TextView>(R.id.controller_name).text.toString())
        assertEquals(1, PlayerClass.player.mediaItemCount)
        assertEquals(b, PlayerClass.player.currentMediaItem!!.playbackProperties!!.uri)

        // With background play on, leaving the player keeps it playing.
        act.findViewById<View>(R.id.flip_to_back).performClick()
        leave(controller)
        // Background play was turned on just before, so the player still wants to play after
        // leaving.
        assertTrue(PlayerClass.player.playWhenReady)

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // The receiver's "pip" action starts ActivityPlayer with isPip set.
        app.sendBroadcast(Intent(app, NotificationReceiver::class.java).setAction("pip")); idle()
        val pip = shadowOf(app).nextStartedActivity
        assertTrue(pip.getBooleanExtra("isPip", false))
        // Robolectric does not pass a started activity's intent to the running one, so the test
        // forwards it by hand.
        controller.newIntent(pip); idle(100)
        assertTrue(act.isInPictureInPictureMode)
        assertEquals(1, PlayerClass.player.mediaItemCount)
    }
}
