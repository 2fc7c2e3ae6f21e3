package com.belnefen.lightcontrol.ydp

import kotlinx.coroutines.CompletableDeferred

/**
 * 挂起直到 completion 完成。
 */
internal suspend fun awaitCompletion(completion: CompletableDeferred<Unit>) = completion.await()
