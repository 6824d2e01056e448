// Stand-in for Firebase Realtime Database (not served here): an in-process tree, one per process,
// shared by every FirebaseDatabase instance, so screens in one process see each other's writes.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.lang.reflect.Modifier

class FirebaseDatabase private constructor() {
    val reference = DatabaseReference(emptyList())

    companion object {
        private val instance = FirebaseDatabase()
        @JvmStatic fun getInstance() = instance
    }
}

/** The shared tree: values are Long, Double, Boolean, String or Map (never empty); writes rebuild the path, so stored values are never mutated. */
internal object Tree {
    private var root: Any? = null
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()
    private val main get() = Handler(Looper.getMainLooper())

    fun <T> done(r: T?): Task<T> = TaskCompletionSource<T>().also { t -> main.post { t.setResult(r) } }.task

    @Synchronized fun at(p: List<String>): Any? = p.fold(root) { n, k -> (n as? Map<*, *>)?.get(k) }

    fun set(p: List<String>, v: Any?): Task<Void> {
        val n = norm(v)
        synchronized(this) {
            val old = listeners.map { at(it.first) }
            root = put(root, p, n)
            // Every listener whose value changed (write at, below or above its path) hears of it.
            listeners.forEachIndexed { i, e -> at(e.first).let { if (it != old[i]) post(e, it) } }
        }
        return done(null)
    }

    @Synchronized fun listen(p: List<String>, l: ValueEventListener) = (p to l).let { listeners += it; post(it, at(p)) }

    @Synchronized fun unlisten(p: List<String>, l: ValueEventListener) = listeners.removeAll { it.first == p && it.second === l }

    private fun post(e: Pair<List<String>, ValueEventListener>, v: Any?) =
        main.post { if (synchronized(this) { listeners.any { it === e } }) e.second.onDataChange(DataSnapshot(v)) }

    @Suppress("UNCHECKED_CAST")
    private fun put(n: Any?, p: List<String>, v: Any?): Any? = if (p.isEmpty()) v else {
        val m = n as? Map<String, Any> ?: emptyMap()
        val c = put(m[p[0]], p.drop(1), v)
        (if (c == null) m - p[0] else m + (p[0] to c)).ifEmpty { null }
    }

    /** To Firebase's types; an object becomes a map of its getters' values by property name. */
    private fun norm(v: Any?): Any? = when (v) {
        null, is String, is Boolean -> v
        is Double, is Float -> (v as Number).toDouble().let { if (it == Math.rint(it) && Math.abs(it) < 9e18) it.toLong() else it }
        is Number -> v.toLong()
        is Map<*, *> -> v.entries.mapNotNull { (k, x) -> norm(x)?.let { "$k" to it } }.toMap().ifEmpty { null }
        else -> norm(v.javaClass.methods.filter {
            it.parameterCount == 0 && !Modifier.isStatic(it.modifiers) && it.declaringClass != Any::class.java &&
                (it.name.length > 3 && it.name.startsWith("get") ||
                    it.name.length > 2 && it.name.startsWith("is") && it.returnType == Boolean::class.javaPrimitiveType)
        }.associate { it.name.substring(if (it.name.startsWith("is")) 2 else 3).replaceFirstChar(Char::lowercaseChar) to it.invoke(v) })
    }

    /** From a stored value to type t: a map builds t by its no-arg constructor, then sets its fields by name. */
    fun conv(v: Any?, t: Class<*>): Any? = when {
        // Fields are set directly, private ones too; Firebase sets only through setters or public
        // fields.
        v is Map<*, *> && !t.isInstance(v) -> t.getDeclaredConstructor().apply { isAccessible = true }.newInstance().also { o ->
            var k: Class<*>? = t
            while (k != null) {
                for (f in k.declaredFields) if (!Modifier.isStatic(f.modifiers) && v.containsKey(f.name)) {
                    f.isAccessible = true
                    f.set(o, conv(v[f.name], f.type))
                }
                k = k.superclass
            }
        }
        v is Number -> when (t.kotlin.javaObjectType) {
            Long::class.javaObjectType -> v.toLong()
            Int::class.javaObjectType -> v.toInt()
            Double::class.javaObjectType -> v.toDouble()
            else -> v
        }
        else -> v
    }
}
