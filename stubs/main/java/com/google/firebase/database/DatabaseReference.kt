// Stand-in for Firebase Realtime Database's DatabaseReference (not served here): a path into the
// in-process tree of FirebaseDatabase.kt.
package com.google.firebase.database

import com.google.android.gms.tasks.Task

class DatabaseReference internal constructor(private val path: List<String>) {
    /**
     * No key check here; Firebase rejects . # $ [ ] in keys.
     */
    fun child(p: String) = DatabaseReference(path + p.split('/').filter { it.isNotEmpty() })

    fun setValue(value: Any?): Task<Void> = Tree.set(path, value)

    fun removeValue(): Task<Void> = Tree.set(path, null)

    fun get(): Task<DataSnapshot> = Tree.done(DataSnapshot(Tree.at(path)))

    /** The listener hears the current value at once (posted to the main thread), then every change. */
    fun addValueEventListener(l: ValueEventListener): ValueEventListener = l.also { Tree.listen(path, it) }

    fun removeEventListener(l: ValueEventListener) {
        Tree.unlisten(path, l)
    }
}
