// Stand-in for Firebase Storage's StorageReference (not served here): a path into the in-process
// object store of Store.kt.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task

class StorageReference internal constructor(internal val path: String) {
    fun child(p: String) = StorageReference(listOf(path, p.trim('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /** Copies the bytes of uri (through the ContentResolver) into the store. */
    fun putFile(uri: Uri) = UploadTask(this, uri)

    /**
     * Fails with a plain Exception, not Firebase's StorageException.
     */
    fun delete(): Task<Void> = Store.task(null, if (Store.files.remove(path) == null) Store.missing() else null)

    /** http://127.0.0.1:<port>/<path>, served from the store by Store's HTTP server. */
    val downloadUrl: Task<Uri>
        get() = if (Store.files.containsKey(path)) Store.task(Uri.parse("http://127.0.0.1:${Store.port}/${Uri.encode(path, "/")}"), null)
        else Store.task(null, Store.missing())
}

/** Stand-in for Firebase Storage's StorageMetadata: only the reference of an upload. */
class StorageMetadata internal constructor(val reference: StorageReference?)
