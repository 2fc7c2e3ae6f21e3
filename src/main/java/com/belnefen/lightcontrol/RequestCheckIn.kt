package com.belnefen.lightcontrol

import com.belnefen.lightcontrol.auth.AccountSessionAction
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.network.ApiResult

/** Performs the daily check-in with the session token of the given action. */
suspend fun requestCheckIn(
    accountRepository: AccountRepository,
    action: AccountSessionAction
): ApiResult<String> = accountRepository.checkIn(action.token)
