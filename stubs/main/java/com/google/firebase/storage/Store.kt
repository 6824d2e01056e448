// Part of the stand-in for Firebase Storage (not served here): the in-process object store and a
// tiny loopback HTTP server (GET, with Range -> 206) serving its bytes at downloadUrl, so an HTTP
// data source can stream a stored video.
package com.google.firebase.storage

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

internal object Store {
    val files = ConcurrentHashMap<String, ByteArray>()
    val main get() = Handler(Looper.getMainLooper())

    /** A task completed on the main thread with r, or failed with e. */
    fun <T> task(r: T?, e: Exception?): Task<T> =
        TaskCompletionSource<T>().also { t -> main.post { if (e == null) t.setResult(r) else t.setException(e) } }.task

    fun missing() = Exception("Object does not exist at location.")

    val port: Int by lazy {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { while (true) server.accept().let { s -> thread(isDaemon = true) { runCatching { serve(s) } } } }
        server.localPort
    }

    private fun serve(s: Socket): Unit = s.use {
        val r = s.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val path = Uri.decode(r.readLine()?.split(' ')?.getOrNull(1)?.removePrefix("/") ?: return)
        var range: MatchResult? = null
        while (true) {
            val l = r.readLine()
            if (l.isNullOrEmpty()) break
            if (l.startsWith("range:", true)) range = Regex("bytes=(\\d+)-(\\d*)").find(l)
        }
        val data = files[path]
        val a = range?.groupValues?.get(1)?.toLong() ?: 0L
        val b = minOf(range?.groupValues?.get(2)?.toLongOrNull() ?: Long.MAX_VALUE, (data?.size ?: 0) - 1L)
        val o = s.getOutputStream()
        val head = when {
            data == null -> "404 Not Found\r\nContent-Length: 0"
            range != null && a > b -> "416 Range Not Satisfiable\r\nContent-Range: bytes */${data.size}\r\nContent-Length: 0"
            range != null -> "206 Partial Content\r\nContent-Range: bytes $a-$b/${data.size}\r\nContent-Length: ${b - a + 1}"
            else -> "200 OK\r\nContent-Length: ${data.size}"
        }
        o.write("HTTP/1.1 $head\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n".toByteArray())
        if (data != null && a <= b) o.write(data, a.toInt(), (b - a + 1).toInt())
        o.flush()
    }
}
