/*
 * Holds 32-byte share keys by id under one lock; current hands out the highest id for sealing, and
 * key bytes are copied on install and on every lookup so callers never alter stored keys.
 */
package com.belnefen.lightcontrol.studio

import java.util.SortedMap

class StudioShareKeys {
    private val keys = sortedMapOf<Long, ByteArray>()
    @Synchronized fun install(id: Long, key: ByteArray) { require(id in 1..0xffffffffL && key.size == 32); keys[id] = key.copyOf() }
    @Synchronized fun contains(id: Long) = keys.containsKey(id)
    @Synchronized fun resolve(id: Long): ByteArray =
        keys[id]?.copyOf() ?: throw StudioShareException("这个节目使用了更新的密钥，请联网后重新打开。")
    @Synchronized fun current(): Pair<Long, ByteArray> =
        (keys.lastKeyOrNull() ?: throw StudioShareException("暂时无法读取节目密钥，请稍后重试。")).let { it to keys.getValue(it).copyOf() }
    private fun SortedMap<Long, ByteArray>.lastKeyOrNull(): Long? = if (isEmpty()) null else lastKey()
}
