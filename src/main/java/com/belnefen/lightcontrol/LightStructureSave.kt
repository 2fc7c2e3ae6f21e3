package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.devices.LightStructureConfig
import com.belnefen.lightcontrol.devices.LightStructureStore
import com.belnefen.lightcontrol.network.ApiResult
import kotlin.concurrent.thread

/**
 * Saves a light's structure: first on the phone, marked pending for the signed-in account (the
 * store refuses an invalid structure), then to the account's record of that light, whose id and
 * serial are the light's address as the device reports name them. The account's answer clears the
 * pending mark, unless the account changed meanwhile.
 */
internal fun saveLightStructure(
    context: Context,
    authRepository: DefaultAuthRepository,
    mainHandler: Handler,
    accountRepository: AccountRepository,
    config: LightStructureConfig,
) {
    val action = authRepository.beginAccountAction()
    val owner = action?.session?.userId.orEmpty()
    val store = LightStructureStore(context)
    store.save(config, owner)
    if (action == null) return
    thread(name = "BelnefenLightStructureSave") {
        val result = accountRepository.updateDeviceStructure(config.address, config.payload(config.address), action.token)
        mainHandler.post {
            if (result is ApiResult.Success && authRepository.isSameAccountSession(action)) store.acknowledge(config, owner)
        }
    }
}
