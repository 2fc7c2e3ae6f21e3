/*
 * Measures and clears rebuildable audio cache under a program directory. inventory scans the root
 * and four subfolders one level deep, without following links. Only SampleAudioCache files
 * matching the sample or download-part name patterns are reclaimable, and every other regular file
 * counts as protected. All counter changes and scans hold the object's monitor, and clear is
 * refused while any handle from beginTask is still open.
 */
package com.belnefen.lightcontrol.studio

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption

/** 统计并清理可重建的音乐缓存，只删除 SampleAudioCache 中符合命名规则的文件。 */
object StudioCacheControl {
    /**
     * Reclaimable files to delete, plus the summed size of every other regular file scanned.
     */
    private data class Inventory(val reclaimable: List<File>, val protectedBytes: Long)

    /**
     * Count of open task handles, guarded by this object's monitor.
     */
    private var activeTasks: Int = 0

    @Synchronized
    fun beginTask(): Closeable {
        activeTasks += 1
        return object : Closeable {
            /**
             * Makes close idempotent, so a second close never decrements twice.
             */
            private var closed = false
            override fun close() {
                synchronized(StudioCacheControl) {
                    if (!closed) {
                        closed = true
                        activeTasks -= 1
                    }
                }
            }
        }
    }

    private fun inventory(root: File): Inventory {
        // A missing root reports zero usage instead of failing.
        if (!Files.exists(root.toPath(), LinkOption.NOFOLLOW_LINKS)) return Inventory(emptyList(), 0L)
        require(Files.isDirectory(root.toPath(), LinkOption.NOFOLLOW_LINKS)) { "节目目录暂时不可读取" }
        val reclaimable = mutableListOf<File>()
        var protectedBytes = 0L
        listOf(
            root,
            File(root, "Media"),
            File(root, "Trash"),
            File(root, "Imports"),
            File(root, "SampleAudioCache"),
        ).forEach { directory ->
            if (!Files.exists(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) return@forEach
            // An existing entry that is not a real directory, such as a link, aborts the scan
            // rather than being skipped.
            require(Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) { "缓存目录包含无法确认的路径，已保留原文件" }
            directory.listFiles()?.forEach { file ->
                if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return@forEach
                // Matches sample-<64 lowercase hex>.audio, or download-<id>.part where validUuid
                // accepts the id.
                val ownedCache = directory.name == "SampleAudioCache" &&
                    (file.name.matches(Regex("sample-[a-f0-9]{64}\\.audio")) ||
                        (file.extension == "part" && file.nameWithoutExtension.startsWith("download-") &&
                            validUuid(file.nameWithoutExtension.removePrefix("download-"))))
                if (ownedCache) reclaimable += file else protectedBytes += file.length()
            } ?: error("无法读取缓存目录")
        }
        return Inventory(reclaimable, protectedBytes)
    }

    @Synchronized
    fun usage(root: File): StudioCacheUsage {
        val inventory = inventory(root)
        return StudioCacheUsage(inventory.reclaimable.sumOf { it.length() }, inventory.protectedBytes, activeTasks)
    }

    @Synchronized
    @Throws(IOException::class)
    fun clear(root: File): StudioCacheUsage {
        check(activeTasks == 0) { "音乐正在准备、导入或下载，请结束后再清理。" }
        val inventory = inventory(root)
        inventory.reclaimable.forEach { file ->
            check(Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) { "缓存文件已改变，请重新计算后重试" }
            Files.delete(file.toPath())
        }
        // Rescans so the caller gets the sizes left after deletion.
        return usage(root)
    }
}
