/*
 * Publishes the open owner's growth snapshot through a StateFlow and caches each owner's raw
 * payload in separate SharedPreferences. open loads that cache, and accept parses, persists and
 * publishes a new payload. acceptRead drops a fetched payload whose revision, taken earlier from
 * readRevision, no longer matches because a mutation called accept in between. mutate runs such
 * mutations one at a time under a mutex.
 */
package com.belnefen.lightcontrol.data.account

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class GrowthStore(
    private val context: Context,
) {
    private val mutationMutex = Mutex()
    private val mutable = MutableStateFlow(GrowthSnapshot())
    /**
     * Kept in memory only, so every owner starts at revision 0 in each new store instance.
     */
    private val revisions = mutableMapOf<String, Long>()
    val state: StateFlow<GrowthSnapshot> = mutable.asStateFlow()

    suspend fun mutate(block: suspend () -> Unit) {
        mutationMutex.withLock { block() }
    }

    fun readRevision(owner: String): Long = revisions[owner] ?: 0L

    private fun prefs(owner: String): SharedPreferences {
        // Hashing the owner gives each one a fixed-length hex file name.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(owner.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return context.getSharedPreferences(
            "belnefen_growth_$digest",
            Context.MODE_PRIVATE,
        )
    }

    fun open(owner: String) {
        mutable.value = if (owner.isBlank()) GrowthSnapshot() else runCatching {
            val cached = prefs(owner).getString("points", null)
                ?: error("none")
            GrowthSnapshot.read(owner, JSONObject(cached), cached = true)
        }.getOrDefault(GrowthSnapshot(owner = owner))
    }

    fun acceptRead(owner: String, points: JSONObject, revision: Long): Boolean =
        if (readRevision(owner) != revision) false else accept(owner, points, mutation = false)

    fun accept(owner: String, points: JSONObject, mutation: Boolean = true): Boolean {
        if (owner.isBlank()) return false
        // Parsed before any write, so a payload that read rejects leaves the revision and the
        // cache unchanged.
        val snapshot = GrowthSnapshot.read(owner, points)
        if (mutation) revisions[owner] = readRevision(owner) + 1
        prefs(owner).edit().putString("points", points.toString()).commit()
        // Data for an owner who isn't open is stored for a later open but not published.
        if (mutable.value.owner == owner) {
            mutable.value = snapshot
        }
        return true
    }
}
