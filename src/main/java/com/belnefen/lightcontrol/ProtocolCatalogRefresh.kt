/*
 * Brings the cached protocol catalog up to date in one suspend call and reports the outcome both
 * as a status string and as a returned summary. It sends the catalog revision and each protocol's
 * checksum to the sync repository on the IO dispatcher. The reply is parsed, and any change is
 * merged over the snapshot read at the start. Memory and the status are only updated after the
 * store accepts the merged catalog. Each failed summary carries a null catalog; the no-change case
 * returns the cached one.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.data.protocol.ProtocolSyncRepository
import com.belnefen.lightcontrol.data.protocol.ProtocolUpdateErrors
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.protocol.LightProtocolCatalog
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogMerge
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogParser
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Syncs the cached protocol catalog with the protocol service: it sends the catalog revision and
 * each protocol's checksum, merges what changed over the cache and stores the result.
 */
internal suspend fun syncProtocolCatalog(
    protocolSyncRepository: ProtocolSyncRepository,
    protocolCatalogStore: LightProtocolCatalogStore,
    cachedProtocolCatalog: MutableState<LightProtocolCatalog>,
    protocolManifestStatus: MutableState<String>,
): ProtocolCatalogApplySummary {
    val cached = cachedProtocolCatalog.value
    protocolManifestStatus.value = "正在同步协议目录"
    // The revision travels under the key "catalog" next to the per-protocol checksums; being added
    // last, it replaces any checksum entry with that same key.
    val have = cached.protocolChecksums + ("catalog" to cached.revision)
    // Only the repository call moves to IO; the status and catalog writes around it run in the
    // caller's context.
    val summary = when (val result = withContext(Dispatchers.IO) { protocolSyncRepository.sync(have) }) {
        is ApiResult.Failure -> ProtocolCatalogApplySummary(ProtocolUpdateErrors.message(result), null, ProtocolCatalogApplyOutcome.Failed)
        is ApiResult.Success -> {
            val fetched = LightProtocolCatalogParser.fetchResultFromProtocolSync(result.value)
            when {
                // A reply that does not parse counts as a failure and leaves both the cache and
                // the store untouched.
                fetched == null ->
                    ProtocolCatalogApplySummary("协议服务返回格式异常，请稍后重试", null, ProtocolCatalogApplyOutcome.Failed)
                // Nothing is written to the store when the service reports no change; the summary
                // carries the cached catalog itself.
                fetched.noChange ->
                    ProtocolCatalogApplySummary("协议目录已是最新", cached, ProtocolCatalogApplyOutcome.AlreadyCurrent)
                else -> {
                    val merged = LightProtocolCatalogMerge.mergeCatalogLayers(cached, fetched.catalog, allowTombstoneRevival = true)
                    // The in-memory catalog changes only after a successful save, so memory and
                    // store never diverge; a failed save keeps the old catalog in both.
                    if (protocolCatalogStore.save(merged)) {
                        cachedProtocolCatalog.value = merged
                        ProtocolCatalogApplySummary("协议目录已更新到 ${merged.revision}", merged, ProtocolCatalogApplyOutcome.CatalogApplied)
                    } else {
                        ProtocolCatalogApplySummary("协议目录保存失败，请重试", null, ProtocolCatalogApplyOutcome.Failed)
                    }
                }
            }
        }
    }
    // Every branch ends here, replacing the "syncing" text with the summary's own message.
    protocolManifestStatus.value = summary.statusText
    return summary
}
