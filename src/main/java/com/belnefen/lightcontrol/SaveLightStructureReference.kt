/*
 * Wraps saveLightStructure as a Function1 that keeps the context, auth repository, handler and
 * account repository, so callers pass only a LightStructureConfig.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.devices.LightStructureConfig

internal class SaveLightStructureReference(
    private val context: Context,
    private val authRepository: DefaultAuthRepository,
    private val mainHandler: Handler,
    private val accountRepository: AccountRepository,
) : Function1<LightStructureConfig, Unit> {
    override fun invoke(config: LightStructureConfig) {
        // Each call passes the stored dependencies with the given config.
        saveLightStructure(context, authRepository, mainHandler, accountRepository, config)
    }
}
