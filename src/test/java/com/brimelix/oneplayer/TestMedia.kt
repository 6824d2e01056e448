package com.brimelix.oneplayer

import android.Manifest
import android.net.Uri
import com.brimelix.oneplayer.host.MediaStoreProvider
import com.brimelix.oneplayer.nsd.NsdPlayerClassClient
import com.brimelix.oneplayer.nsd.NsdPlayerClassHost
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Test helper: storage granted, a fresh MediaStore stand-in, and small media files that ExoPlayer
 * can really play (16-bit mono PCM WAV, any extension: the extractors sniff the content).
 */
object TestMedia {
    /**
     * Replaced by each setUp, so every test starts with an empty store.
     */
    lateinit var store: MediaStoreProvider

    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        store = MediaStoreProvider.install()
    }

    /**
     * Releases every player the app keeps in a companion: a running one would post to the main
     * looper, which the next test shares. Called from each @After of a test class that opens one.
     */
    fun releasePlayers() {
        // runCatching lets the remaining players still be released if reading or releasing this
        // one throws.
        runCatching { PlayerClass.player.release() }
        runCatching { PlayerClassClient.player.release() }
        PlayerClassGroup.player?.release()
        NsdPlayerClassClient.exoplayer?.release()
        runCatching { NsdPlayerClassHost.player.release() }
    }

    /** Writes folder/name with [seconds] of silence and indexes it; returns its MediaStore URI. */
    fun video(folder: String, name: String, seconds: Int = 2, dateAdded: Long = System.currentTimeMillis() / 1000): Uri {
        val file = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "$folder/$name")
        file.parentFile!!.mkdirs()
        file.writeBytes(wav(seconds))
        // Duration is in milliseconds: 2 seconds gives 2000.
        return store.addVideo(file, seconds * 1000L, dateAdded)
    }

    fun wav(seconds: Int, rate: Int = 8000): ByteArray {
        // 16-bit mono is 2 bytes per sample: 8000 Hz for 2 s gives 32000 data bytes, 32044 with
        // the 44-byte header.
        val data = rate * 2 * seconds
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size counts everything after its own 8 bytes: 36 + data.
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray())
            // fmt chunk of 16 bytes: PCM (1), mono (1), sample rate, byte rate rate*2, block align
            // 2, 16 bits.
            putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data)
        }.array()
    }
}
