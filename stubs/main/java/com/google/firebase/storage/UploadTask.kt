// Stand-in for Firebase Storage's UploadTask (not served here): copies a URI's bytes into the
// in-process store in 64 KiB steps posted to the main looper, so progress, cancel() and the
// listeners all run on the main thread.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.CancellationTokenSource
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.InputStream

fun interface OnProgressListener<T> {
    fun onProgress(snapshot: T)
}

/**
 * Firebase's UploadTask is itself a Task, with pause, resume and more listener kinds. This one is
 * not a Task and offers only cancel and these four add methods.
 */
class UploadTask internal constructor(private val ref: StorageReference, private val uri: Uri) {
    inner class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long) {
        val metadata: StorageMetadata? = StorageMetadata(ref)
    }

    private val canceler = CancellationTokenSource()
    private val source = TaskCompletionSource<TaskSnapshot>(canceler.token)
    private val progress = mutableListOf<OnProgressListener<TaskSnapshot>>()
    private val out = ByteArrayOutputStream()
    private var input: InputStream? = null
    private var total = -1L
    private var stopped = false

    init {
        Store.main.post(::step)
    }

    private fun step() {
        if (stopped) {
            input?.close()
            return
        }
        try {
            val i = input ?: open()
            val buf = ByteArray(1 shl 16)
            val n = i.read(buf)
            if (n < 0) {
                i.close()
                Store.files[ref.path] = out.toByteArray()
                source.trySetResult(TaskSnapshot(out.size().toLong(), out.size().toLong()))
                return
            }
            out.write(buf, 0, n)
            val s = TaskSnapshot(out.size().toLong(), total)
            progress.toList().forEach { it.onProgress(s) }
            Store.main.post(::step)
        } catch (e: Exception) {
            input?.close()
            source.trySetException(e)
        }
    }

    private fun open(): InputStream {
        val cr = (Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context).contentResolver
        val i = cr.openInputStream(uri) ?: throw FileNotFoundException("Cannot read $uri")
        input = i
        total = runCatching { cr.openAssetFileDescriptor(uri, "r")!!.use { it.length } }.getOrDefault(-1L)
        if (total < 0) total = i.available().toLong()
        return i
    }

    /** Stops the copy; the canceled listeners are called. */
    fun cancel(): Boolean {
        if (source.task.isComplete) return false
        stopped = true
        canceler.cancel()
        return true
    }

    fun addOnSuccessListener(l: OnSuccessListener<in TaskSnapshot>) = apply { source.task.addOnSuccessListener(l) }

    fun addOnFailureListener(l: OnFailureListener) = apply { source.task.addOnFailureListener(l) }

    fun addOnCanceledListener(l: OnCanceledListener) = apply { source.task.addOnCanceledListener(l) }

    fun addOnProgressListener(l: OnProgressListener<TaskSnapshot>) = apply { progress += l }
}
