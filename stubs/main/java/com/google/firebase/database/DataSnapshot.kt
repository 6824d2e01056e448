// Stand-in for Firebase Realtime Database's DataSnapshot (not served here): a value read from the
// in-process tree of FirebaseDatabase.kt.
package com.google.firebase.database

class DataSnapshot internal constructor(val value: Any?) {
    /** The value rebuilt as c (no-arg constructor, then its properties by name); null where nothing is stored. */
    fun <T> getValue(c: Class<T>): T? = value?.let { c.cast(Tree.conv(it, c)) }
}
