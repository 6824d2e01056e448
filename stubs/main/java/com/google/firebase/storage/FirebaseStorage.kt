// Stand-in for Firebase Storage (not served here): an in-process object store (Store.kt), one per
// process, whose objects are served over loopback HTTP.
package com.google.firebase.storage

class FirebaseStorage private constructor() {
    fun getReference() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()
        @JvmStatic fun getInstance() = instance
    }
}
